/*
 * Callback that handles work given a ThreadContext.
 */
package com.velronia.commons.support;

import com.velronia.commons.util.ThreadContext;

public interface TaskHandler {

	public void handle(ThreadContext vh);

}
