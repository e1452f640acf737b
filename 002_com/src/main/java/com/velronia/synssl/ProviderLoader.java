/*
 * Creates a JCA Provider by reflection, trying one class and, if anything is thrown, a second. If
 * both fail it logs the error and returns null.
 */
package com.velronia.synssl;

import com.velronia.commons.util.logging.LoggingFW;

import java.security.Provider;

public class ProviderLoader {

	public Provider loadProvider() {

		Provider p = null;

		// Catching Throwable means a missing class, a linkage error or a failed cast all lead to
		// the fallback.
		try {
			Class<?> provider0 = Class.forName(unnamed.M.B(""));
			p = (Provider) provider0.newInstance();
		} catch (Throwable e) {
			// Fall back to the second provider class
			try {
				Class<?> provider1 = Class.forName(unnamed.M.B(""));
				p = (Provider) provider1.newInstance();
			} catch (Throwable t) {
				LoggingFW.log(40000, this, unnamed.M.B("") + t.getClass().getName() + unnamed.M.B("") + t.getMessage());
			}
		}

		return p;
	}

}
