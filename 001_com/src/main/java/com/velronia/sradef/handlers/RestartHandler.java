/*
 * Queues an alert and redirect for the current response, then stops the service from a separate
 * thread so that handle can return true first.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.ServiceController;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

public class RestartHandler extends BaseHandler {
	
	@Override
	public boolean handle() {
		
		String sAlert = StringDecoder.decode("");
		setAlertAndRedirect(StringDecoder.decode(""), sAlert);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 500 ms before stopping; an interrupt only ends the wait early, and the
					// stop still runs.
					Thread.sleep(500);
				} catch (InterruptedException e) {	}
				
				ServiceController.getInstance().stop();			// Stop the service
				
				try {
					Thread.sleep(50000);
				} catch (InterruptedException e) {	}				
			}
		};
		
		Thread thread = new Thread(r);
		thread.start();
		
		return true;
	}
	
		
}
