/*
 * Copies bytes between a socket and local streams: sendFile pumps a file into the socket's output,
 * and receiveTo pumps the socket's input into a caller's stream until end of stream. Both loop
 * over a byte buffer sized from a socket buffer size held in bufferSize. receiveTo always resets
 * that field to the receive size, while sendFile keeps whatever value is already set. IOExceptions
 * are printed, not rethrown.
 */
package com.velronia.transfer;

import com.velronia.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.TwoWayCrypt;

/**
 * Facilitates streaming stream directly over a socket.
 * 
 *
 */
public class SocketStreamer
{
	private InputStream input;

	private Socket socket;
	private BufferedOutputStream output;
	private int bufferSize;

	/**
	 * Constructs a streamer based on the specified socket.
	 * 
	 * @param socket
	 *            Socket
	 */
	public SocketStreamer(Socket socket)
	{
		this.socket = socket;
		this.input = null;
		this.output = null;
		this.bufferSize = 0;
	}

	/**
	 * Sends the specified file.
	 * 
	 * @param file
	 *            File
	 */
	public void sendFile(File file)
	{
		try
		{
			// Zero only until a send or receive sets it; later sends reuse the stored size, even
			// one taken from the receive buffer.
			if (bufferSize == 0)
			{
				bufferSize = socket.getSendBufferSize();
				System.out.println(TwoWayCrypt.decrypt("") + bufferSize);
			}

			System.out.println(TwoWayCrypt.decrypt("") + FileUtils.formatSize(file.length()));
			FileInputStream fileIn = new FileInputStream(file);

			BufferedInputStream bIn = new BufferedInputStream(fileIn);

			BufferedOutputStream bOut = new BufferedOutputStream(socket.getOutputStream());

			byte[] buffer = new byte[bufferSize];
			int bytesRead = 0;
			int totalRead = 0;

			// read returns -1 at end of file, which ends the loop.
			while ((bytesRead = bIn.read(buffer)) > 0)
			{
				totalRead += bytesRead;
				bOut.write(buffer, 0, bytesRead);
			}

			// Closing this flushes pending bytes and closes the socket's output stream, which per
			// Socket also closes the socket.
			bOut.close();
			fileIn.close();
			bIn.close();
			
			System.out.println( TwoWayCrypt.decrypt("") + totalRead );

		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Stream data received from the {@link #socket} and stores it to the {@link #output} stream.
	 * 
	 * @param output
	 *            OutputStream
	 */
	public void receiveTo(OutputStream output)
	{
		try
		{
			this.input = socket.getInputStream();
			// Overwrites any size set earlier by sendFile.
			this.bufferSize = socket.getReceiveBufferSize();
			System.out.println(TwoWayCrypt.decrypt("") + bufferSize);

			this.output = new BufferedOutputStream(output);

			byte[] buffer = new byte[bufferSize];
			int bytesRead = 0;
			int totalRead = 0;

			do
			{
				bytesRead = input.read(buffer);

				// -1 means the peer closed its side; zero-length reads keep looping.
				if (bytesRead >= 0)
				{
					totalRead += bytesRead;
					this.output.write(buffer, 0, bytesRead);
				}

			}
			while (bytesRead >= 0);

			// Closing the wrapper also closes the caller's stream.
			this.output.close();
			this.input.close();

			System.out.println(TwoWayCrypt.decrypt("") + totalRead + TwoWayCrypt.decrypt(""));
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

}
