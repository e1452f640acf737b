/*
 * Shares one embedded server and its Tomcat context through a singleton created on the first
 * getInstance call. Both start as null until set, and getServletContext returns null while no
 * context is set, otherwise taking the servlet context from the context.
 */
package com.velronia.server;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;

public class ServerContextHolder {
	private static ServerContextHolder instance = null;
	
	private EmbeddedServer server;
	private Context context;

	public EmbeddedServer getServer() {
		return server;
	}

	public Context getContext() {
		return context;
	}

	public ServletContext getServletContext() {
		return context == null ? null : context.getServletContext();
	}
	
	public void setServer(EmbeddedServer value){
		server = value; 
	}

	public void setContext(Context value){
		context = value;
	}

   public static ServerContextHolder getInstance(){
      if (instance  == null){
         instance = new ServerContextHolder();
      }
		return instance;
   }
   
	private ServerContextHolder(){
   	// Nothing to do
	}
}
