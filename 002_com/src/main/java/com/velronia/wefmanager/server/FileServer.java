/*
 * Lazily created singleton that runs a UDP file-transfer receiver. start reads the port,
 * defaulting to 21000, and starts a DatagramReceiver with a UdpTransferHandler. It then marks the
 * server started and registers UserFileResolver as the FileLocator storage. stop closes the
 * receiver only if start created one.
 */
package com.velronia.wefmanager.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.udpft.DatagramReceiver;
import com.velronia.udpft.FileLocator;
import com.velronia.udpft.UdpTransferHandler;

import java.io.IOException;

import unnamed.StringDecoder;

public class FileServer {

	private boolean started;
	private DatagramReceiver server;
	
	private static FileServer instance = null;
	
	// Singleton
	private FileServer() {}
	
	public void start() {

		try {
			int port = AppConfig.getInstance().getIntValue("", 21000);
			
			// A port of zero or below disables the server, leaving started false.
			if (port <=0) {
				return;
			}
			server = new DatagramReceiver(port, new UdpTransferHandler());
			server.start(true);
			
			started = true;
			
			FileLocator.getInstance().setStorage(new UserFileResolver());
			

		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ioe.getMessage());
			started = false;
		} catch(Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage());
		}

	}
	
	public boolean isStarted() {
		return started;
	}
	
	public static FileServer getInstance() {
		if (instance == null) {
			instance = new FileServer();
		}
		return instance;
	}


	public void stop() {
		if (server != null) {
			server.close();
		}
	}
}
