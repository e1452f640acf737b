/*
 * Wraps SocketStreamer for a one-shot send and a blocking receive loop. sendFile connects, streams
 * one file and closes the socket; serve accepts connections one at a time and reads each into its
 * own ByteArrayOutputStream.
 */
package com.velronia.transfer;

import static unnamed.StringDecoder.decode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TransferEndpoint {

	public void sendFile( String serverName, int port, File file)
		{
		try
			{
			Socket clientSocket = new Socket( serverName, port);
			System.out.println(decode(""));
			SocketStreamer streamer = new com.velronia.transfer.SocketStreamer( clientSocket);
			streamer.sendFile( file);
			clientSocket.close();
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	
	public void serve( int port)
		{
		Socket clientSocket;
		ServerSocket serverSocket = null;

		// Simple file server to receive files
			try
				{
				serverSocket = new ServerSocket( port);
				System.out.println(decode("") + port +  decode(""));
				// Runs until accept or a transfer throws IOException; the finally block then
				// closes the server socket.
				while( true)
					{
					clientSocket = serverSocket.accept();
					System.out.println(decode("") + clientSocket.getInetAddress());
						
					// A fresh buffer per connection keeps each client's data separate.
					ByteArrayOutputStream	baos = new ByteArrayOutputStream();
					SocketStreamer streamer = new SocketStreamer( clientSocket);
					streamer.receiveTo( baos);
					clientSocket.close();
					}
				
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			finally
				{
				try
					{
					if ( serverSocket != null)
						serverSocket.close();
					}
				catch (IOException e)
					{
					e.printStackTrace();
					}
				}
		}
}
