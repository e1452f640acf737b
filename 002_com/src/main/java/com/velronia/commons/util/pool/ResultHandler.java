package com.velronia.commons.util.pool;

/**
 * Callback invoked by a {@link PoolWorker} with its result after wakeup.
 */
public interface ResultHandler {

	void accept(Object result);
}
