/*
 * Supplies blank FileRecord instances whenever a FeedFactory create call is made.
 */
package com.velronia.storage;

public class DefaultFeedFactory implements FeedFactory {

	public DefaultFeedFactory() {
		super();
	}

	@Override
	public Persistable create() {
		return new FileRecord();
	}
}
