/*
 * getValue returns the ordinal, so NONE is 0, ACTIVE 1 and EXPIRED 2, and reordering the constants
 * changes these numbers.
 */
package com.velronia.commons.security;

/**
 * The two-factor state of an administrator, as TicketQueue.getUserStatus reports it: no remembered login, a
 * remembered login still valid, or one that has expired.
 */
public enum SessionPolicy {
	NONE, ACTIVE, EXPIRED;

	public int getValue() {
		return ordinal();
	}
}
