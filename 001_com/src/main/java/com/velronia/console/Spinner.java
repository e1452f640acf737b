package com.velronia.console;

import unnamed.StringDecoder;

public class Spinner extends Thread {

    private char symbol = '*';
    private volatile boolean running = true;

    /**
     * Ask the spinner to stop spinning.
     */
    public void stopSpinning() {
        running = false;
    }

    /**
     * The thread loop method. Continuously prints the symbol until stopped.
     */
    @Override
    public void run() {
	    Thread t = Thread.currentThread();
	    int oldPriority = t.getPriority();
        t.setPriority(Thread.MAX_PRIORITY);
        try {
	        while (running) {
		        System.out.print(StringDecoder.decode("") + symbol);
		        // We want to wait here for a little while so we don't burn the CPU with 
		        // an infinite loop.
		        try {
			        Thread.sleep(10);
		        } catch (InterruptedException e) {
			        Thread.currentThread().interrupt();
			        break;
		        }
	        }
        } finally {
        	t.setPriority(oldPriority);
        }
    }

    /**
     * Create a new Spinner.
     */
    public Spinner(String prompt) {
        System.out.print(prompt);
    }
}
