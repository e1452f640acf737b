package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import unnamed.StringDecoder;

/**
 * The <code>ZipContentLoader</code> is for storing contents of a zip file into
 * memory
 */
public final class ZipContentLoader
{
	private String			zipPath;

	/** Keyname -> Value pairs containing entry sizes */
	private Hashtable<String, Integer> entrySizes	= new Hashtable<String, Integer>();

	/** Key   -> Value pairs containing uncompressed data */
	private Hashtable<String, byte[]> entryData	= new Hashtable<String, byte[]>();
	
	/**
	 * Builds a one-line description of an entry for debug logging.
	 */
	private String describeEntry(ZipEntry e) 
	{
		StringBuffer sb = new StringBuffer();

		if (e.isDirectory())
		{
			sb.append(StringDecoder.decode(""));
		}
		else
		{
			sb.append(StringDecoder.decode(""));
		}

		if (e.getMethod() == ZipEntry.STORED)
		{
			sb.append(StringDecoder.decode(""));
		}
		else
		{
			sb.append(StringDecoder.decode(""));
		}

		sb.append(e.getName());
		sb.append(StringDecoder.decode(""));
		sb.append(e.getSize() + "");
		if (e.getMethod() == ZipEntry.DEFLATED)
		{
			sb.append("" + e.getCompressedSize());
		}

		return sb.toString();
	}

	public ZipContentLoader(String path)
	{
		this.zipPath = path;
		readEntries();
	}

	/**
	 * Return raw bytes associated with a file name that was in the original
	 * zipped archive. If the file does not exist, this method returns NULL
	 */
	public byte[] getEntryBytes(String entryName)
	{
		return entryData.get(entryName);
	}

	/**
	 * Store all entries' data into an internal data structure
	 */
	private void readEntries()
	{
		try
		{
			// Store size of all archive entries for later use - needed since
			// zip streams store uncompressed entries such that their size is
			// unknown until
			// they're read.
			ZipFile zf = new ZipFile(zipPath);
			for (Enumeration<? extends ZipEntry> zipEnum = zf.entries(); zipEnum.hasMoreElements();)
			{
				ZipEntry ze = (ZipEntry) zipEnum.nextElement();
				LoggingFW.log(10000, this, describeEntry(ze));

				// Record size
				entrySizes.put(ze.getName(), new Integer((int) ze.getSize()));
			}
			zf.close();

			// Next, traverse file
			ZipEntry zipEntry;
			FileInputStream in = new FileInputStream(zipPath);
			BufferedInputStream min = new BufferedInputStream(in);
			ZipInputStream zin = new ZipInputStream(min);

			while ((zipEntry = zin.getNextEntry()) != null)
			{
				if (zipEntry.isDirectory())
				{
					continue;			// Skip directory entries
				}
				LoggingFW.log(10000, this, StringDecoder.decode("") + zipEntry.getName() + StringDecoder.decode("") + StringDecoder.decode("") + zipEntry.getSize());

				// Get current entry's actual size or fetch it from memory
				int entrySize = (int) zipEntry.getSize();
				if (entrySize == -1)
				{
					entrySize = entrySizes.get(zipEntry.getName()).intValue();
				}

				// Create an entry buffer
				byte[] data = new byte[entrySize];

				// Read the entry's data into the entry buffer
				int numRead = 0;
				int currentOffset = 0;
				while (entrySize - currentOffset > 0 && (numRead = zin.read(data, currentOffset, entrySize - currentOffset)) != -1)
				{
					currentOffset += numRead;
				}

				// Store the data into internal hashtable
				entryData.put(zipEntry.getName(), data);
				LoggingFW.log(10000, this, zipEntry.getName() + StringDecoder.decode("") + currentOffset + StringDecoder.decode("") + entrySize + StringDecoder.decode("") + zipEntry.getCompressedSize());
			}
			zin.close();
		}
		catch (NullPointerException x)
		{
			System.out.println(StringDecoder.decode(""));
		}
		catch (FileNotFoundException x)
		{
			x.printStackTrace();
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Loads the zip file given as first argument and reports the size of the
	 * entry given as second argument.
	 * 
	 * @throws IOException
	 */
	public static void main(String[] vectors)
			throws IOException
	{
		if (vectors.length != 2)
		{
			System.err.println(StringDecoder.decode(""));
			System.exit(1);
		}

		ZipContentLoader zl = new ZipContentLoader(vectors[0]);
		byte[] ba = zl.getEntryBytes(vectors[1]);
		if (ba == null)
		{
			System.out.println(StringDecoder.decode("") + vectors[1] + StringDecoder.decode(""));
		}
		else
		{
			System.out.println(StringDecoder.decode("") + vectors[1] + StringDecoder.decode("") + ba.length + StringDecoder.decode(""));
		}
	}

} // class ZipContentLoader
