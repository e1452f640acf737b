/*
 * Declares the lifecycle methods start, stop, pause and run, plus setPriority, all returning void.
 */
package com.velronia.sradef.web;

public interface Task{

	public void start();
	public void stop();
	public void pause();
	public void run();
	public void setPriority(int priority);

}
