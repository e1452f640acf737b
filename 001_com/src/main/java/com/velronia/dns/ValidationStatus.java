package com.velronia.dns;

/**
 * The kind of a mail server's reply by its first digit: 2 (done), 4 (try again later), 5 (refused), or unknown.
 */
public enum ValidationStatus {
	TYPE_TWO, TYPE_FOUR, TYPE_FIVE, UNKNOWN
}
