package com.velronia.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A token is taken once, and not once it is older than ten minutes. createToken stops at HashUtil's hidden digest
 * name, so the tokens are stored as it stores them.
 */
public class TokenStoreTest {

	@Test
	public void tokenIsTakenOnceAndNotAfterItExpired() {
		TokenStore store = TokenStore.getInstance();
		store.tokens.put("fresh", new TokenStore.CacheEntry());
		assertTrue(store.useToken("fresh"));
		assertFalse(store.useToken("fresh"));

		TokenStore.CacheEntry old = new TokenStore.CacheEntry();
		old.created -= 11 * 60 * 1000L;
		store.tokens.put("old", old);
		assertFalse(store.useToken("old"));
	}
}
