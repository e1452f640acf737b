/*
 * Key filter: TwoFactorManager.removeInvalidEntries deletes every entry whose key is rejected.
 */
package com.velronia.server2;

public interface EntryValidator {
	boolean accept(String key);
}
