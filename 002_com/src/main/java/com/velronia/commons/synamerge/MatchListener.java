/*
 * Declares a single callback, onMatch, that receives three int arguments.
 */
package com.velronia.commons.synamerge;

public interface MatchListener {
	void onMatch(int i, int j, int k);
}
