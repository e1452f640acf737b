/*
 * Seven ordered counting levels followed by a DEFAULT level.
 */
package com.velronia.sradef.servlet.flow;

/**
 * The levels at which {@link com.velronia.util.NameBlocklist} counts the requests of a subject.
 */
public enum BlockLevel {
	FIRST, SECOND, THIRD, FOURTH, FIFTH, SIXTH, SEVENTH, DEFAULT
}
