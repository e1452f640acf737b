package com.velronia.sradef.backup;

/**
 * Decides whether the given address is accepted.
 */

public interface AccessPolicy {
	public boolean accept (String address);
}
