/*
 * Lazily created singleton through which other code reaches the EmbeddedTomcatLauncher and its
 * Tomcat Context. Both fields start null and hold whatever the setters last stored. So getServer
 * and getContext return null until setServer and setContext have run.
 */
package com.velronia.server;

import org.apache.catalina.Context;

/**
 * Holds a reference to the server and Tomcat's context.
 */
public class ServerHolder {

	private EmbeddedTomcatLauncher server;
	private Context context;

	private static ServerHolder instance  = null;

	public static ServerHolder getInstance(){
		if(instance == null){
			instance = new ServerHolder();
		}
		return instance;
	}
	
	public EmbeddedTomcatLauncher getServer() {
		return server;
	}
	public Context getContext() {
		return context;
	}


	private ServerHolder() {
		super();
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public void setServer(EmbeddedTomcatLauncher server) {
		this.server = server;
	}
	
	
}
