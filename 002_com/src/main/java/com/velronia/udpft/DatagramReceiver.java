/*
 * Runs a background UDP receive loop on a port and passes each datagram, with its socket, to the
 * PacketHandler. start can first launch a command processor on the same port; it then binds the
 * socket and starts the thread. Each pass of the loop blocks on receive, so close() ends it by
 * closing the socket, which makes receive throw. start must come before close, since the socket is
 * null until then.
 */
package com.velronia.udpft;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives UDP datagrams on a port and passes them to a handler.
 */
public class DatagramReceiver {
	protected int port;
	protected DatagramSocket socket = null;
	protected boolean running;
	protected Thread thread;
	protected PacketHandler handler;
	protected UftCommand command;
	protected int maxPacketLength = 65488; // Size of the receive buffer

	public DatagramReceiver(int port, PacketHandler handler){
		this.port = port;
		this.handler = handler;
	}
	
	private void receiveLoop(){
		LoggingFW.log(20000,this,unnamed.StringDecoder.decode("")+port);
		while(running){
			
			// A fresh buffer for each datagram keeps data already given to the handler from being
			// overwritten by the next receive.
			byte[] buffer = new byte[maxPacketLength];
			
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			
			// Receive a datagram
			try {
				// Blocks until a datagram arrives; a datagram longer than maxPacketLength is cut
				// to the buffer size.
				socket.receive(packet);
				handler.handlePacket(socket, packet);
			} catch (IOException e) {
				LoggingFW.log(20000,this,unnamed.StringDecoder.decode("")+port+unnamed.StringDecoder.decode("")+e.getMessage());
				// Any receive failure, including the one that closing the socket causes, ends the
				// loop and its thread.
				running=false;
			}
		}
	}
	
	/**
	 * Closes the socket.
	 */
	public void close(){
		socket.close();
		if(command != null){
			// Also shut down the command processor
			command.stop();
		}
	}
	
	public void start(boolean commandProcessor) throws IOException{
		FileLocator.getInstance();
		if(commandProcessor){
			command = new UftCommand(handler.createHandler());
			// The command processor is started before the datagram socket is bound.
			command.startOnPort(port);
		}
		socket = new DatagramSocket(port);
		
		
		Runnable runnable = new Runnable() {
		    
			@Override
			public void run() { 
		    	Thread.currentThread().setName(unnamed.StringDecoder.decode("")+port);
		    	receiveLoop(); 
		    }
		};
		
		// Set before the thread starts so the loop's first check sees true.
		running = true;
		thread = new Thread(runnable);
		thread.start();
	}

}
