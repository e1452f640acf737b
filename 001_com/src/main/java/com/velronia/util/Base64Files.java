package com.velronia.util;

import com.velronia.common.util.dns.codec.Codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import unnamed.StringDecoder;

/**
 * This class encodes and decodes arrays of bytes to/from Base64.
 * <p>
 * It also contains methods to encode and decode to/from files.
 */
public class Base64Files
{
	/**
	 * A lookup table to translate six bit ints to text characters
	 */
	private static char[] encodeTable = StringDecoder.decode("").toCharArray();
		
	/**
	 * A lookup table to translate ASCII codes back to six bit ints
	 */
	private static byte[] decodeTable;
	
	static
	{		
		/* initialize the decodeTable - this converts from ASCII codes to 0-63 */
		decodeTable = new byte[256];
		
		// start with all being invalid
		for (int i = 0; i < 256; i++)
		{
			decodeTable[i] = (byte)-1;
		}

		// translate A-Z
		for (int i = 'A'; i <= 'Z'; i++)
		{
			decodeTable[i] = (byte)(i + 0 - 'A');
		}
		
		// translate a-z
		for (int i = 'a'; i <= 'z'; i++)
		{
			decodeTable[i] = (byte)(i + 26 - 'a');
		}
		
		// translate 0-9
		for (int i = '0'; i <= '9'; i++)
		{
			decodeTable[i] = (byte)(i + 52 - '0');
		}
		
		// translate +
		decodeTable['+'] = (byte)62;
		
		// translate /
		decodeTable['/'] = (byte)63;
	}
	
	/**
	 * Encodes the source file chunk by chunk and writes every encoded chunk to its own numbered file
	 * 
	 * @param source File to be encoded and split
	 * @param output Base path of the output files
	 * @param chunk Chunk Size
	 * @return the number of chunks written
	 */
	public static long splitEncode (File source, File output, int chunk) throws IOException
	{
		// Calculate the number of blocks
		long len = source.length();
		long noOfBlocks = len / chunk;
		int rem = (int) (len % chunk);
		if ( rem > 0 ) 
		{
			noOfBlocks++;
		}
		
		InputStream is = new BufferedInputStream(new FileInputStream(source));
		for (int i = 1, offset = 0; i <= noOfBlocks; i++)
		{
			int blockSize = chunk;
			// only a partial last block is shorter than the chunk size
			if ( i == noOfBlocks && rem > 0 )
			{
				blockSize = rem;
			}
			byte[] original = new byte[blockSize];
			is.read(original, offset, blockSize);
			
			byte[] newArray = Codec.encodeBytes(original, true);
			
			// write it out to a file
			File target = new File(output.getAbsolutePath() + StringDecoder.decode("") + (i));
			FileUtils.writeBytes(target, newArray);
		}
		
		is.close();
		return noOfBlocks;
	}
	
	public static void main(String[] argv)
	{
		// Check if any argument passed
		boolean decode = false;
		if(argv.length == 0)
		{
			System.out.println(StringDecoder.decode(""));
			System.exit(0);
		}
		
		// Look for the decode flag
		for(int i = 0; i < argv.length; i++)
		{
			if(StringDecoder.decode("").equalsIgnoreCase(argv[i]))
			{
				decode = true;
			}
			
			else if (StringDecoder.decode("").equalsIgnoreCase(argv[i]))
			{
				decode = true;
			}
		}
		String path = argv[argv.length - 1];
		
		File file = new File(path);
		
		if (!file.exists())
		{
			System.out.println(StringDecoder.decode("") + path + StringDecoder.decode(""));
			System.exit(0);
		}
		
		if (decode)
		{
			writeBytes(file, Base64Files.decode(readChars(file)));
		} else
		{
			writeChars(file, Base64Files.encode(readBytes(file)));
		}
	}
		
	/**
	 * Reads the file and returns its content Base64 encoded, or an empty string if the file does not exist
	 *
	 * @param file
	 */
	public static String readBase64Text(File file)
	{
		if ( ! file.exists() )
		{
			return "";
		}
		
		char[] chars = Base64Files.encode(Base64Files.readBytes(file));
		return new String(chars);
	}
	
	/**
	 * Write the bytes back to a file
	 *
	 * @param file
	 * @param data
	 */
	private static void writeBytes(File file, byte[] data)
	{
		try
		{
			OutputStream outStream = new FileOutputStream(file);
			OutputStream os = new BufferedOutputStream(outStream);
			os.write(data);
			os.close();
		} catch( Exception e ) 
		{
			e.printStackTrace();
		}
	}
	
	private static char[] readChars(File file)
	{
		CharArrayWriter carrAl = new CharArrayWriter();
		
		try
		{
			Reader is = new BufferedReader(new FileReader(file));
			int read = 0;
			char[] chars = new char[16384];
			while( ( read = is.read(chars) ) != -1 )
			{
				if ( read <= 0 ) continue;
				carrAl.write(chars, 0, read);
			}
			is.close();
		} catch( Exception e ) 
		{
			e.printStackTrace();
		}
		return carrAl.toCharArray();
	}
		
	/**
	 * Write the characters to the file
	 * 
	 * @param file
	 * @param data
	 */
	private static void writeChars(File file, char[] data)
	{
		try
		{
			Writer os = new BufferedWriter(new FileWriter(file));
			os.write(data);
			os.close();
		} catch( Exception e ) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Encodes a byte array into base 64.
	 *
	 * @param data the bytes to encode
	 * @return a character array holding the base64 representation of the bytes
	 */
	public static char[] encode(byte[] data)
	{
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4)
		{
			boolean quad;
			quad = false;
			
			boolean triplet;
			triplet = false;

			int val = (0xFF & (int)data[i]);
			val <<= 8;
			if ((i + 1) < data.length)
			{
				val |= (0xFF & (int)data[i + 1]);
				triplet = true;
			}
			val <<= 8;
			if ((i + 2) < data.length)
			{
				val |= (0xFF & (int)data[i + 2]);
				quad = true;
			}
			
			out[index + 3] = encodeTable[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			
			out[index + 2] = encodeTable[(triplet ? (val & 0x3F) : 64)];
			val >>= 6;
			
			out[index + 1] = encodeTable[val & 0x3F];
			val >>= 6;
			
			out[index + 0] = encodeTable[val & 0x3F];
		}

		return out;
	}

	/**
	 * Reads file from the System and returns an array of bytes read
	 * @param file
	 * @return
	 */
	private static byte[] readBytes(File file)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			InputStream inStream = new FileInputStream(file);
			InputStream is = new BufferedInputStream(inStream);
			int read = 0;
			byte[] bytes = new byte[16384];
			while( ( read = is.read(bytes) ) != -1 )
			{
				if ( read <= 0 ) continue;
				baos.write(bytes, 0, read);
			}
			is.close();
		} catch( Exception e ) 
		{
			e.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	
	/**
	 * Read file into byte array and writes out the Encoded Version of the bytes 
	 * 
	 * @param source
	 * @param target
	 */
	public static void encodeFile(File source, File target)
	{
		byte[] bytes = readBytes(source);
		byte[] newBytes = Codec.encodeBytes(bytes, true);
		FileUtils.writeBytes(target, newBytes);
	}
	
	/**
	 * Read file into byte array and writes out the bytes as converted by the codec
	 * 
	 * @param source
	 * @param target
	 */
	public static void encodeFileTo(File source, File target)
	{
		byte[] bytes = readBytes(source);
		byte[] newBytes = Codec.encodeBytes(bytes);
		
		FileUtils.writeBytes(target, newBytes);
	}
	
	
	/**
	 * Decodes a byte array from base64 into a byte array. 
	 * 
	 * @param data the base64 encoded string to be brought back to byte format
	 * @return a byte array containing the byte no. representation of the base64 string
	 */
	public static byte[] decode(char[] data)
	{
		// create an array that's at most as large as the input...
		// it probably won't be that large since we skip invalid chars like whitespace
		int outputSize = data.length;
		
		// first pass
		// look for invalid characters and adjust our expected length down
		// if necessary
		int pos = 0;
		while (pos < data.length)
		{
			// is it an invalid character ?
			if ((data[pos] > 255) || (decodeTable[data[pos]] < 0))
			{
				outputSize -= 1;
			}
			
			// next one!
			pos += 1;
		}
		
		// determine how many actual output elts there should be
		int actualSize = (outputSize / 4) * 3;
		
		// handle 2 or 3 leftovers
		if ((outputSize % 4) == 3)
		{
			actualSize += 2;
		}
		if ((outputSize % 4) == 2)
		{
			actualSize += 1;
		}
		
		byte[] out = new byte[actualSize];
		int outputPos = 0;
		
		int cache = 0;
		int capacity = 0;
		
		// second pass
		pos = 0;
		while (pos < data.length)
		{
			byte currentByte = 0;
			if (data[pos] > 255)
			{
				currentByte = (byte)-1;
			}
			else
			{
				currentByte = decodeTable[(int)data[pos]];
			}
			
			if (currentByte < 0)
			{
				// skip invalid chars without error
			}
			else
			{
				cache = (cache << 6) | currentByte;
				capacity += 6;
				
				if (capacity >= 8)
				{
					capacity -= 8;
					
					out[outputPos++] = (byte) ((cache >> capacity) & 0xFF);
				}
			}
			
			// next one!
			pos += 1;
		}
		
		if (outputPos != out.length)
		{
			throw new Error(StringDecoder.decode("") + outputPos + StringDecoder.decode("") + out.length + StringDecoder.decode(""));
		}
		
		return out;
	}

	
}
