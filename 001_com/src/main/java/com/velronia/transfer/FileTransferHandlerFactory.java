/*
 * Creates one FileTransferHandler per socket, returned as the Stoppable the factory contract
 * requires.
 */
package com.velronia.transfer;

import com.velronia.x.cache.Stoppable;

import java.net.Socket;

public class FileTransferHandlerFactory implements com.velronia.common.cache.SocketHandlerFactory
	{

	@Override
	public Stoppable createHandler(Socket socket)
		{
		return new com.velronia.transfer.FileTransferHandler( socket);
		}
	

	}
