/*
 * Shows a message and then restarts the servlet container from a new thread, so handle can return
 * while the restart is still pending.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.BootLoader;
import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

public class RestartHttpServer extends RequestHelper {

	@Override
	public boolean handle() {
		
		String s = StringDecoder.decode("");
		displayError(StringDecoder.decode(""), s);
		
	    Runnable r = new Runnable() {
	        @Override
	        public void run() {
	        	
	        	try { 
	        		
	        		// The 500 ms pause lets handle return and the message go out before
	        		// restartTomcat runs.
	        		Thread.sleep(500); 
	        		
	        	} catch (InterruptedException ignored) {}

	        	BootLoader.getInstance().restartTomcat();

	        	try { 
	        		
	        		// After the restart call, the thread sleeps 50 seconds and then ends; an
	        		// interrupt cuts either pause short.
	        		Thread.sleep(50000);
	        		
	        	} catch (InterruptedException ignored) {}
	        	
	        } 
	    };

	    new Thread(r).start();
		
		
		return true;
	}

}
