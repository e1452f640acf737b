package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.socket.SocketHandler;
import com.velronia.commons.synamerge.DeltaEncoder;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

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

import unnamed.StringDecoder;

/**
 * Handles a file transfer connection.
 * 
 */
public class FileTransferHandler extends SocketHandler {
	final static int TIME_MODE = 1;
	final static int CHECK_MODE = 2;
	final static int INFO_MODE = 3;
	final static int LENGTH_MODE = 4;
	final static int SEND_FILE_MODE = 5;
	final static int RECEIVE_FILE_MODE = 6;
	private static final String emptyString = "";

	/**
	 * Sends the contents of the file onto the remote socket. Requires a valid identifier for a file and the name
	 * of the local directory.
	 * 
	 * @param fis
	 * @param bos
	 */
	private void sendFileTo(BufferedInputStream fis, BufferedOutputStream bos) {
		try {
			boolean areWeEncrypting = fis.read() == 'Y' ? true : false;
			
			// Read the length of the data that follows.
			int length = new DeltaEncoder().readInt(fis);
			
			if (length > 1024 * 1024) {
				throw new VelroniaException(StringDecoder.decode("")+length+StringDecoder.decode(""));
			}
			
			byte[] arr = new byte[length];
			fis.read(arr);
			
			// Decrypt the byte array
			byte[] arr1 = new CodecHelper().encodeBytes(arr);
			
			String dirToCopy = new String(arr1, StandardCharsets.UTF_8);
			Tokenizer tkz = new Tokenizer (dirToCopy, "");
			if (tkz.countTokens() != 3) {
				throw new VelroniaException(StringDecoder.decode("")+dirToCopy);
			}
			
			File file = FileLocator.getInstance().resolveFile(tkz.getToken(0), tkz.getToken(1), tkz.getToken(2));
			if (file == null || file.exists() == false) {
				throw new VelroniaException(StringDecoder.decode("")+tkz.getToken(2)+StringDecoder.decode("")+tkz.getToken(0));
			}

			// Write the timestamp and length
			bos.write(ByteConverter.toBytes(file.lastModified()));
			bos.write(ByteConverter.toBytes(file.length()));
			bos.flush();
			
			// Send the file.
			BufferedInputStream is1 = new BufferedInputStream(new FileInputStream(file));

			
			InputStream is = areWeEncrypting ?  new CodecHelper().encodeStream(is1) : is1;
			
			// Construct a Gzip stream to minimize network traffic
			GZIPOutputStream gzip = new GZIPOutputStream(bos);
			FileUtil2.copyStream(is, gzip); 
			
			gzip.finish();
			bos.flush();
		} catch (VelroniaException | IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		} 		
	}
	
	
	/**
	 * Receives the contents of a file from a remote socket. Requires a valid identifier for a file and the name
	 * of the local directory.
	 * 
	 * @param bis
	 * @param bos
	 */
	private void receiveFile(BufferedInputStream bis, BufferedOutputStream bos) {
		try {
			// Read the length of the data that follows.
			int length = new DeltaEncoder().readInt(bis);
			
			if (length > 1024 * 1024) {
				throw new VelroniaException(StringDecoder.decode("")+length+StringDecoder.decode(""));
			}
			
			byte[] arr = new byte[length];
			bis.read(arr);
			
			// Decrypt the byte array
			byte[] arr1 = new CodecHelper().encodeBytes(arr);
			String dirToCopy = new String(arr1, StandardCharsets.UTF_8);
			Tokenizer tkz = new Tokenizer (dirToCopy, "");
			if (tkz.countTokens() != 3) {
				throw new VelroniaException(StringDecoder.decode("")+dirToCopy);
			}
			
			// Get hold of the file
			File fl = FileLocator.getInstance().locateFileByName(tkz.getToken(0), tkz.getToken(1), tkz.getToken(2));
			if ( fl.exists()) {
				// Delete the file first.
				fl.delete();
			}
			
			long expectedLength = new DeltaEncoder().readLong(bis);
			long lastModified = new DeltaEncoder().readLong(bis);
			
			// Prepare to read the file
			boolean areWeDecrypting = bis.read() == 'Y' ? true : false;
			FileOutputStream fos = new FileOutputStream(fl);
			BufferedOutputStream bos2 = new BufferedOutputStream(fos);
			OutputStream os = areWeDecrypting ? new CodecHelper().encodeOutput(bos2) : bos2;
			
			// Construct a Gzip stream to decompress.
			GZIPInputStream gzip = new GZIPInputStream(bis);

			
			byte[] buf  = new byte[8*1024];
			int read;
			read = gzip.read(buf);
			long bytesReceived = 0;
			if (read > 0) {
				bytesReceived += read;
			}
			long loopCount = 0;
			/**
			 * Read the file and write with minimal interpretation
			 */
			try {
				while (read != -1) {
					os.write(buf, 0, read);
					
					// Keep reading next buffer
					read = gzip.read(buf);
					if (read > 0) {
						bytesReceived += read;
						loopCount++;
						
						// We have read the entire file, so write the residual bytes and then get out
						if (bytesReceived >= expectedLength) {
							os.write(buf, 0, read);
							read = -1;
						}
					}
				}
			} catch (SocketTimeoutException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("")+loopCount+StringDecoder.decode("")+FileUtil2.formatSize(bytesReceived));
			}
			os.close();
			
			// Set the timestamp
			if (fl.length() != expectedLength) {
				LoggingFW.log(30000, this, StringDecoder.decode("")+FileUtil2.formatSize(expectedLength)+StringDecoder.decode("")+FileUtil2.formatSize(fl.length()));
			} else {
				fl.setLastModified(lastModified);
			}
			
			System.out.println(StringDecoder.decode("")+fl.getAbsolutePath()+StringDecoder.decode("")+FileUtil2.formatSize(fl.length()));

			// Inform the client that the file was received
			bos.write(emptyString.getBytes());
			
		} catch (VelroniaException | IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getClass().getName()+""+e.getMessage(), e);
		}	
	}
	
	
	/**
	 * Stores the entry read from the client and sends its index back
	 */
	private void sendSize (BufferedInputStream bis, BufferedOutputStream bos) throws IOException {
		try {
			FileInfo entry = new FileInfo(bis, messageLength);
			int index = FileLocator.getInstance().save(entry);
			bos.write(ByteConverter.toBytes((short) index));
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			bos.write(ByteConverter.toBytes((short)-1));
		}
	}
	
	/**
	 * Handles the request according to the mode
	 * @throws IOException 
	 */
	@Override
	protected void writeTimestamp (BufferedInputStream bis, BufferedOutputStream bos) throws IOException {
		LoggingFW.log(10000, emptyString, StringDecoder.decode(""));
		
		if (messageLength == TIME_MODE) {
			bos.write(ByteConverter.toBytes(System.currentTimeMillis()));
			return;
		} else if (messageLength == CHECK_MODE || messageLength == LENGTH_MODE) {
			sendSize(bis, bos);
			return;
		} else if (messageLength == INFO_MODE) {
			sendInfo (bis, bos);
			return;
		} else if (messageLength == SEND_FILE_MODE) {
			sendFileTo (bis, bos);
			return;
		} else if (messageLength == RECEIVE_FILE_MODE) {
			receiveFile (bis, bos);
			return;
		}
	}

	/**
	 * Prepares information for the given file index
	 * @throws IOException 
	 */
	private void sendInfo(BufferedInputStream bis, BufferedOutputStream bos) throws IOException {
		try {
			FileInfo entry = null;
			short index;
			
			// Only answer when the system property has the expected value
			if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")) == false) {
				index = -2;
			} else {
				entry = new FileInfo(bis, messageLength);
				index = (short) FileLocator.getInstance().put(entry);
			} 
			bos.write(ByteConverter.toBytes(index));
			if (index < 0) {
				// Invalid index. Return dummy
				bos.write(ByteConverter.toBytes(-1L));
				bos.write(ByteConverter.toBytes(-1L));
			} else {
				bos.write(ByteConverter.toBytes(entry.file.lastModified()));
				bos.write(ByteConverter.toBytes(entry.file.length()));
			}
			bos.flush();
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			bos.write(ByteConverter.toBytes((short)-1));
		}
	}
	
	
	
	/**
	 * Constructs a new object with the given socket
	 * @param _connection
	 */
	public FileTransferHandler(Socket _connection) {
		super(_connection);
		super.maxLength = RECEIVE_FILE_MODE;
	}
}
