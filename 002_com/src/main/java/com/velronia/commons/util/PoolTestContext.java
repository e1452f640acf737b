/*
 * Context holding a submission time and the PoolTest that created it.
 */
package com.velronia.commons.util;

class PoolTestContext extends ThreadContext {
	long startTime;
	final PoolTest owner;
	PoolTestContext(PoolTest owner) {
		super();
		this.owner = owner;
	}
}
