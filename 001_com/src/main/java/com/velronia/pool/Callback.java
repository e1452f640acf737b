/*
 * One-method hook handed to pool workers through setListener, receiving a single object.
 */
package com.velronia.pool;

public interface Callback {

	public void handle(Object callbackObj);

}
