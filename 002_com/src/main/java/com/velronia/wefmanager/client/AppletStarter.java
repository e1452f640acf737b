/*
 * Runs on the Swing event thread through the applet's init. It takes the base URL from the applet
 * code base when that URL's protocol matches a prefix, and otherwise uses a fixed address. It
 * stores the session token and a timestamp host name in the applet's parameters. It then builds,
 * initializes, adds and connects the main client panel, in that order.
 */
package com.velronia.wefmanager.client;

import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

class AppletStarter implements Runnable {
	private final Container container;
	final SynaManApplet applet;
	
	AppletStarter ( SynaManApplet applet, Container gui ){
		this.applet = applet;
		this.container = gui;
	}
	

	public void run(){
		URL baseUrl;
		try {
			if ( (baseUrl = this.applet.getCodeBase()) != null
					&& baseUrl.getProtocol().toLowerCase().startsWith( StringDecoder.decode(""))){
				this.applet.parameters.setBaseUrl(baseUrl);
			}else{
				// Otherwise fall back to a fixed server address
				this.applet.parameters.setBaseUrl(new URL(StringDecoder.decode("")));
			}
			
		} catch (MalformedURLException e) {
		}
		
		// A missing or blank token is only reported on the console and is still stored as given,
		// even when null.
		String sToken = this.applet.getParameter( StringDecoder.decode(""));
		if ( sToken == null || sToken.trim().length() == 0 ){
			System.out.println ( StringDecoder.decode("") );
		}

		this.applet.parameters.setSessionToken( sToken);
		// The current time in milliseconds, as text, serves as the host name.
		this.applet.parameters.setHostName(System.currentTimeMillis() + "");
		this.applet.mainPanel = new SynaManClientPanel ( this.container,false );
		this.applet.mainPanel.initialize( this.applet.parameters, false );
		
		
		applet.add(this.applet.mainPanel);
		
		this.applet.mainPanel.connectToServer();
		
	}
}
