/*
 * Builds test data of exactly fileSize bytes, cut into blocks of blockSize. Each block's text
 * repeats its block number and its last byte is '_'. countPackets counts the blocks,
 * generatePayload assembles them in memory, and writePayloadFile writes that array to a file.
 */
package com.velronia.udpft;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class PayloadGenerator {

    public byte[] generatePayload(short blockSize, int fileSize) {

        // This is rounded-up division: 12 bytes in 5-byte blocks is 2 full blocks plus a
        // remainder, so 3 blocks.
        int blockCount = countPackets(blockSize, fileSize);

        // Write the packets to an output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        String body;
        for (int i = 1; i <= blockCount; i++) {

            // Repeat the block number until the text is longer than the block
            StringBuffer sb = new StringBuffer();
            // The do-while always appends at least once and stops only when the text is longer
            // than blockSize characters.
            do {
                sb.append(i).append(unnamed.StringDecoder.decode(""));
            } while (sb.length() <= blockSize);

            // The last block holds only the remainder
            int endLen = i == blockCount && fileSize % blockSize > 0 ?
                fileSize % blockSize : (int) blockSize;
            body = sb.toString();

            // copyOf cuts the text to the block's length, so the last block of 12 bytes in blocks
            // of 5 keeps 2 bytes.
            byte [] block = Arrays.copyOf(body.getBytes(), endLen);
            try {
                block [block.length - 1] = '_';
                baos.write(block);
            } catch (IOException e) {
                System.out.println(unnamed.StringDecoder.decode("") + e.getMessage());
            }
        }
        return (baos.toByteArray());
    }

    private int countPackets(short blockSize, int fileSize) {
        int fullSizePackets = fileSize / blockSize;
        int remainder = fileSize % blockSize;
        int blockCount = fullSizePackets + (remainder == 0 ? 0 : 1);
        return blockCount;
    }

    /**
     * The whole payload is built in memory before the single write. An IOException is printed, not
     * rethrown.
     */
    public void writePayloadFile(File file, short blockSize, int fileSize) {
        OutputStream os;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            os.write(generatePayload(blockSize, fileSize));
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
