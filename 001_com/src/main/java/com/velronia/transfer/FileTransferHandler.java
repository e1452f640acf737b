/*
 * Serves one socket connection by dispatching on messageLength, the request code. Code 1 returns
 * the current time, 2 and 4 store a download cache entry, 3 stores an upload entry and reports
 * file time and size, 5 streams a file out and 6 receives one. Download and upload both read a
 * length-prefixed, StreamCodec-processed UTF-8 path of exactly three tokens, then move the body as
 * a gzip stream, optionally passed through StreamCodec as well. Download and upload log their
 * failures; lookup and sendFileInfo answer a ProcessingException with -1 and let IOException
 * propagate.
 */
package com.velronia.transfer;

import static unnamed.StringDecoder.decode;

import com.velronia.delta.DeltaCodec;
import com.velronia.common.exception.ProcessingException;
import com.velronia.socket.SocketHandler;
import com.velronia.util.ByteConversions;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Handles file transfer requests on a socket connection
 */

public class FileTransferHandler extends SocketHandler
	{	
	
	/**
	 * Request codes matched against messageLength in writeTimestamp; 2 and 4 both reach lookup,
	 * where CacheEntry receives the code itself.
	 */
	final static int	MODE_TIME			= 1;
	final static int	MODE_LOOKUP			= 2;
	final static int	MODE_INFO			= 3;
	final static int	MODE_LOOKUP_ALT		= 4;
	final static int	MODE_DOWNLOAD		= 5;
	final static int	MODE_UPLOAD			= 6;
	
	private static final String			EMPTY					= "";
	
	/**
	 * A messageLength outside 1 to 6 matches no branch, so nothing is written back.
	 */
	@Override
	protected void writeTimestamp(BufferedInputStream in, BufferedOutputStream out) throws IOException
		{
		Logger2.log (10000, EMPTY, 
				decode(""));
		if ( messageLength == MODE_TIME)
			{
			// The reply is the long that TransferTest reads into an 8-byte array.
			out.write( ByteConversions.longToBytes( System.currentTimeMillis()));
			}
		else if ( messageLength == MODE_LOOKUP || messageLength == MODE_LOOKUP_ALT)
			{
			lookup( in, out );
			}
		else if ( messageLength == MODE_INFO)
			{
			sendFileInfo( in, out );
			}
		else if ( messageLength == MODE_DOWNLOAD)
			{
			download( in, out );
			}
		else if ( messageLength == MODE_UPLOAD)
			{
			upload( in, out );
			}
		}

	
	/**
	 * Constructs the handler using a socket object
	 * @param s socket
	 */
	public FileTransferHandler( Socket s)
		{
		// maxVersion becomes 6, the same value as MODE_UPLOAD, the highest code dispatched here.
		super( s);
		maxVersion = 6;
		}

	/**
	 * Request: a compress flag byte, a size read by DeltaCodec, then that many bytes naming the
	 * file. Reply: 8-byte last-modified time, 8-byte length, then the gzip-compressed content.
	 */
	private void download(BufferedInputStream in, BufferedOutputStream out)
		{
		try
			{
			// Only the byte 'Y' enables StreamCodec on the content; any other value, including -1
			// at end of stream, leaves it off.
			boolean compress = in.read() == 'Y' ? true : false;

			int size;
			// 1024 * 1024 = 1,048,576, so a size of 1,048,576 is accepted and 1,048,577 is
			// rejected before the buffer is allocated.
			if ( ( size = new DeltaCodec().readInt(in)) > (1024 * 1024)) //Sanity check. Max request size = 1 MB
				throw new ProcessingException( decode("") + size + decode(""));

			byte[] buffer = new byte[size];
			in.read(buffer); // Read the remaining bytes. That's the file location

			buffer = new StreamCodec().encodeBytes(buffer);
			
			String sInfo = new String(buffer, StandardCharsets.UTF_8);

			Tokenizer st = new Tokenizer( sInfo, EMPTY);
			// Exactly three tokens are required; their order is the argument order passed to
			// resolveFile.
			if ( st.countTokens() != 3)
				throw new ProcessingException( decode("") + sInfo);

			File f;
			// A null result and a file that does not exist are both rejected, so the header below
			// is sent only for an existing file.
			if ( ( f = FileCache.getInstance().resolveFile( st.token( 0), st.token( 1), st.token( 2))) == null || !f.exists())
				throw new ProcessingException( decode("") + st.token( 2) + decode("") + st.token( 0));
	
			// The client needs to know the size and last modified time of the source file.
			out.write( com.velronia.util.ByteConversions.longToBytes( f.lastModified()));
			out.write( com.velronia.util.ByteConversions.longToBytes( f.length()));
			// Flushing pushes the 16-byte header out before the compressed body starts.
			out.flush();
					
			InputStream fis = new BufferedInputStream( new FileInputStream( f));
			
			// Handle compression etc.
			if (compress)
				fis = new StreamCodec().encodingInput( fis);
						
			// Compress the stream
			GZIPOutputStream gzipOS = new GZIPOutputStream( out);
			FileUtils.copy( fis, gzipOS);
			// finish writes the gzip trailer without closing out, so the socket stream stays open
			// for the caller.
			gzipOS.finish();
			
			out.flush();
			}
		catch ( ProcessingException | IOException e)
			{
			// An error ends the reply wherever it stands; the client receives no error code from
			// this method.
			Logger2.log( 40000, this, decode("") + e.getMessage());
			}
		}
	
	
	/**
	 * Replies with the cache id as a 2-byte short, or -1 when the entry cannot be built or stored;
	 * an IOException from writing propagates.
	 */
	private void lookup(BufferedInputStream in, BufferedOutputStream out) throws IOException
		{
		try
			{
			// Construct the cache entry from the request
			CacheEntry ce = new CacheEntry( in, messageLength);

			// Enter the cache entry to the cache and get back its id
			int id = FileCache.getInstance().storeDownload(ce);
			// The cast keeps only the low 16 bits, so an id of 40000 would arrive as -25536.
			out.write( ByteConversions.shortToBytes( (short )id));
			}
		catch( ProcessingException pe)
			{
			Logger2.log( 40000, this, decode("") + pe.getMessage());
			out.write( ByteConversions.shortToBytes( ( short )-1));
			}
		}
	
	/**
	 * Request: size-prefixed path bytes as in download, then the 64-bit original size and
	 * modification time, a compress flag byte and the gzip body. An existing destination file is
	 * deleted first.
	 */
	private void upload(BufferedInputStream in, BufferedOutputStream out)
		{
		File destFile;
		try
			{
			int size;
			if ( ( size = new DeltaCodec().readInt(in)) > (1024 * 1024)) //Sanity check. Max request size = 1 MB
				throw new ProcessingException( decode("") + size + decode(""));

			byte[] buffer = new byte[size];
			in.read(buffer); // Read the remaining bytes. That's the file location

			buffer = new StreamCodec().encodeBytes(buffer);
			
			String sInfo = new String(buffer, StandardCharsets.UTF_8);

			Tokenizer st = new Tokenizer( sInfo, EMPTY);
			if ( st.countTokens() != 3)
				throw new ProcessingException( decode("") + sInfo);

			if ( ( destFile = FileCache.getInstance().buildFile(st.token( 0), st.token( 1), st.token( 2))).exists())
				destFile.delete();
	
			// Size and last modified time of the source file
			long originalSize      = new com.velronia.delta.DeltaCodec().readLong64(in);
			long originalDateTime  = new com.velronia.delta.DeltaCodec().readLong64(in);

			// 'Y' routes the output through StreamCodec.decodingOutput before it reaches the file.
			boolean decompress = in.read() == 'Y' ? true : false;
			FileOutputStream out1   = new FileOutputStream( destFile);

			OutputStream os = new BufferedOutputStream( out1);
			// Decompress the stream
			if (decompress)
				os = new StreamCodec().decodingOutput( os);
				
			// The gzip stream reads straight from the socket stream, after the header fields above
			// have been consumed.
			GZIPInputStream gzipOs  = new GZIPInputStream( in);
			
			byte[] b    = new byte[8192];
	
			// Read data 8 KB at a time
			int length = gzipOs.read( b);
			long sizeReceived      = 0;
			// The first read is counted outside the loop; t counts only the reads after it.
			if ( length > 0)
				sizeReceived += length;
			
			int t = 0;
			try
				{
				while ( length != -1 )
					{
					os.write( b, 0, length );
					if ( ( length = gzipOs.read( b)) > 0)
						{
						sizeReceived += length;
						t++;
	
						// Stops once the decompressed count reaches originalSize rather than
						// waiting for the stream to end. For originalSize 20000 and reads of 8192,
						// 8192 and 3616, the third read brings the count to 20000, is written here
						// and ends the loop.
						if ( sizeReceived  >= originalSize)
							{
							// Write the last block and stop reading
							os.write( b, 0, length );
							length = -1;
							}
						}
					}
				}
			catch (SocketTimeoutException stex)
				{
				// A timeout ends the loop early; the partial file is still closed and its size is
				// compared below.
				Logger2.log( 30000, this, decode("") + t + decode("") + FileUtils.formatSize( sizeReceived));
				}

			os.close();

			// The source timestamp is applied only when the written length equals originalSize;
			// otherwise the mismatch is logged.
			if ( destFile.length() != originalSize)
				Logger2.log( 30000, this, decode("") 
							+ FileUtils.formatSize( originalSize) + decode("") + FileUtils.formatSize( destFile.length()));
			else
				{
				// Set the original source file's last modified timestamp on the destination file
				destFile.setLastModified(originalDateTime);
				}
			System.out.println(decode("") + destFile.getAbsolutePath() + decode("") + FileUtils.formatSize(destFile.length()));
			
			out.write( "".getBytes());
			}
		catch ( ProcessingException | IOException e)
			{
			Logger2.log( 40000, this, decode("") + e.getMessage());
			}
		catch ( Throwable e)
			{
			// Any other Throwable, such as a runtime exception, is logged with its class name and
			// stack trace instead of propagating.
			Logger2.log( 40000, this, decode("") + e.getClass().getName() + decode("") + e.getMessage(), e);
			}
		}	
	
	/**
	 * Replies with 18 bytes: a 2-byte id, then last-modified time and length as 8-byte longs, both
	 * -1 when the id is negative. A ProcessingException yields only the 2-byte -1.
	 */
	private void sendFileInfo(BufferedInputStream in, BufferedOutputStream out) throws IOException
		{
		CacheEntry ce = null;
		try
			{
			short fileId;
			// A system-property check gates this path; when it fails, no request bytes are read
			// and the id is -2.
			if ( System.getProperty("", decode("")).equals(decode("")))
				{
				ce = new CacheEntry( in, messageLength);
				fileId =  (short )FileCache.getInstance().storeUpload(ce);
				}
			else
				{
				fileId = -2;
				}
			out.write( ByteConversions.shortToBytes( fileId));
			// ce is non-null whenever fileId is not negative, since only the storeUpload branch
			// can produce such an id.
			if ( fileId < 0)
				{
				// No file: send placeholder values for time and size
				out.write( ByteConversions.longToBytes( -1));
				out.write( ByteConversions.longToBytes( -1));
				}
			else
				{
				out.write( ByteConversions.longToBytes( ce.file.lastModified()));
				out.write( ByteConversions.longToBytes( ce.file.length()));
				}
			out.flush();
			}
		catch( ProcessingException pe)
			{
			Logger2.log( 40000, this, decode("") + pe.getMessage());
			out.write( ByteConversions.shortToBytes( ( short )-1));
			}
		}
	}
