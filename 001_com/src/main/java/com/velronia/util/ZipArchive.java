package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import unnamed.SYS;

/**
 * Reads all entries of a ZIP file into memory; the content of an entry is returned by
 * the <code>readEntry()</code> method as a <code>byte []</code>.
 */
public final class ZipArchive {
    private String path;

    /**
     * Contents of the entries
     */
    private Hashtable<String,byte[]> contents = new Hashtable<String,byte[]>();

    /**
     * Privately maintained directory listing.  Necessary when reading data using a ZIP stream
     */
    private Hashtable<String,Integer> sizes = new Hashtable<String,Integer>();

    /**
     * Formats an entry to be written to something like a log
     * @param entry entry to describe
     * @return one-line description of the entry
     */
    private String describeEntry(ZipEntry entry) {
        StringBuffer newLine = new StringBuffer();
        if (entry.isDirectory()){
            newLine.append(SYS.decode("")); }
        else { newLine.append(SYS.decode("")); }

        if (entry.getMethod()== ZipEntry.STORED) { newLine.append(SYS.decode("")); } else { newLine.append(SYS.decode("")); }
        newLine.append(entry.getName());
        newLine.append(SYS.decode("")); newLine.append("" + entry.getSize());
        if (entry.getMethod()== ZipEntry.DEFLATED) { 
            newLine.append("" + entry.getCompressedSize()); 
        }
        return newLine.toString();
    }

    /**
     * Reads members inside the specified ZIP file. 
     * @param args path of the ZIP file and name of the entry
     * @throws IOException
     */
    public static void main(String [] args) throws IOException {
        if (args.length != 2) {
            System.err.println(SYS.decode(""));
            System.exit(1);
        }
        ZipArchive a = new ZipArchive(args[0]);
        byte [] pic = a.readEntry(args[1]);
        if (pic == null) {
            System.out.println(SYS.decode("") + args[1] + SYS.decode(""));
            return;
        }
        System.out.println(SYS.decode("") + args[1] + SYS.decode("") + pic.length + SYS.decode(""));
    }
    /**
     * Loads information about and content of the specified file
     */
    private void load() {
        try {
            ZipFile zFile = new ZipFile(path);
            Enumeration<?> files = zFile.entries();
            ZipEntry newFile;
            while (files.hasMoreElements())
            {
                newFile = (ZipEntry) files.nextElement();			
                LoggingFW.log(10000, this, describeEntry(newFile) );
                sizes.put(newFile.getName(), new Integer((int)newFile.getSize()));
            }
            zFile.close();

            // Create a stream that can starts from the beginning
            FileInputStream includedStream = new FileInputStream( path);
            BufferedInputStream br = new BufferedInputStream(includedStream);
            ZipInputStream zStream = new ZipInputStream(br);
            ZipEntry newEntry = null;
            while ((newEntry = zStream.getNextEntry())!=null)
            {
                if (newEntry.isDirectory()) continue;

                LoggingFW.log(10000, this, 
                        new StringBuilder(SYS.decode("") )
                            .append(newEntry.getName()).append(SYS.decode(""))
                                .append(SYS.decode("")).append(newEntry.getSize()).toString() );

                // Copy the file
                int size = (int) newEntry.getSize();
                if (size == -1) {
                    // size unknown in the stream; use the directory listing
                    size = sizes.get(newEntry.getName()).intValue();
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int cumlBytes = 0;
                while (size < 0 || size - cumlBytes > 0)
                {
                    int toRead = size < 0 ? chunk.length : Math.min(chunk.length, size - cumlBytes);
                    int readcount = zStream.read(chunk, 0, toRead);
                    if (readcount == -1)
                    {
                        // end of the entry
                        break;
                    }
                    data.write(chunk, 0, readcount);
                    cumlBytes += readcount;
                }
                byte[] buffer = data.toByteArray();
                // Save it
                this.contents.put(newEntry.getName(), buffer);
                LoggingFW.log(10000, this, 
                        new StringBuilder(newEntry.getName()).append(SYS.decode(""))
                            .append(cumlBytes).append(SYS.decode(""))
                                .append(size).append(SYS.decode("")).append(newEntry.getCompressedSize()).toString() );
            }
            zStream.close();
            return;
        }
        catch (java.lang.NullPointerException e)
        {
            System.out.println(SYS.decode(""));
            return;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Obtains a reference to the desired entry in the archive. The contents of the entry is loaded into memory in the form a 
     * byte array 
     * @param sFileName name of the desired entry
     * @return reference to a <code> byte [] </code> containing the entry data; <code>null</code> of the specified entry was not found
     */
    public byte [] readEntry(String sFileName)
    {
        return this.contents.get(sFileName);
    }

    /**
     * Creates a reference for the specified ZIP file
     * @param zipFile   full path to the desired ZIP file
     */
    public ZipArchive(String zipFile)
    {
        this.path = zipFile;
        load();
    }
}
