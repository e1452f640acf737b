package com.velronia.wefmanager;

import com.velronia.ajaxfe.server.FileManager;
import com.velronia.wefmanager.server.FileServer;
import com.velronia.wefmanager.server2.UserFileManagerServer;

/**
 * The file manager's startup task, listed in the settings file beside the shutdown task
 * {@link Shutdown}: installs the file manager's back end and starts the transfer server.
 */
public class Startup implements Runnable {

	@Override
	public void run() {
		FileManager.getInstance().setServer(new UserFileManagerServer());
		FileServer.getInstance().start();
	}
}
