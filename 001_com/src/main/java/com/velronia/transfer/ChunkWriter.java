package com.velronia.transfer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Builds test data made of numbered chunks. Each chunk is of the same size
 * (this may not be the case with the last chunk)
 *
 */
public class ChunkWriter {

    public byte[] buildChunks(short chunkSize, int size) {
        int chunks = countChunks(chunkSize, size);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Loop through all chunks
        for (int i = 1; i <= chunks; i++) {

            StringBuffer sb = new StringBuffer();
            // Fill the chunk with its own number until it is full
            do {
                sb.append(i).append(unnamed.D.k(""));
            } while (sb.length() <= chunkSize);
            int max = (i == chunks  && size % chunkSize > 0 )
                    ? size % chunkSize : (int) chunkSize;

            byte[] b = Arrays.copyOf(sb.toString().getBytes(), max);

            try {
                b[b.length - 1] = (byte) '_';
                baos.write(b);
            } catch (IOException ex) {
                System.out.println(unnamed.D.k("") + ex.getMessage());
            }
        }
        return baos.toByteArray();
    }

    private int countChunks(short chunkSize, int size) {
        int remainder = size % chunkSize;
        int div = size / chunkSize;
        int nChunks = div + ((remainder == 0) ? 0 : 1);
        return nChunks;
    }

    public void writeChunks(File file, short chunkSize, int size) {
        try {
            OutputStream bw = new BufferedOutputStream(new FileOutputStream(file));
            bw.write(buildChunks(chunkSize, size));
            bw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
}
