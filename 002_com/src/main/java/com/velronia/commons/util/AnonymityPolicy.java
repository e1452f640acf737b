package com.velronia.commons.util;

/**
 * A simple interface that helps in detecting when the running application allows an anonymous instance to run.
 * Some application, like online apps or web based apps may impose it and others like desktop apps, may not. 
 */
public interface AnonymityPolicy {
	/**
	 * Returns true if the app allows anonymous instance. False otherwise. 
	 * @return
	 */
	boolean isAnonymousAllowed();
}
