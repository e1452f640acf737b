/*
 * Progress callback that receives a single long count on each update.
 */
package com.velronia.commons.progress;

public interface ProgressListener2 {

	public void update(long n);

}
