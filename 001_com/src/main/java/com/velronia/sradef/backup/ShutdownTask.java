/*
 * Runnable that pauses, prints a message, and shuts down the ServerController. It then waits five
 * seconds plus the given delay in milliseconds when positive, and exits the JVM with status 0.
 */
package com.velronia.sradef.backup;

import com.velronia.sradef.ServerController;

import unnamed.StringDecoder;

class ShutdownTask implements Runnable{
	final ShutdownManager manager;
	private final int delay;
	
	ShutdownTask( ShutdownManager manager, int delay) {
		this.manager = manager;
		this.delay = delay;
	}
	
	@Override
	public void run() {
		// Interrupts are swallowed, so an interrupted pause ends early but the sequence still
		// reaches System.exit.
		try {Thread.sleep( 500 ); } catch( InterruptedException e ){}
		System.out.println(StringDecoder.decode(""));
		ServerController.getInstance().shutdown();
		try {Thread.sleep( 5000 ); } catch( InterruptedException e ){}
		if( delay> 0 ){
			try {Thread.sleep(delay); } catch( InterruptedException e ){}
		}
		System.exit(0);
	}
}
