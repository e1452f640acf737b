/*
 * Callback with one no-argument method that returns nothing.
 */
package com.velronia.x.cache;

public interface Action {

	public void invoke();

}
