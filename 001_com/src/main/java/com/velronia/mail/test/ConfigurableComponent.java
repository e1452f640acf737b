/*
 * A base component that logs at level 20000 when it is constructed; its configure method ignores
 * the properties unless a subclass overrides it.
 */
package com.velronia.mail.test;

import java.util.Properties;

import com.velronia.commons.util.logging.LoggingFW;

public class ConfigurableComponent {

	public ConfigurableComponent() {
		LoggingFW.log(20000, this, unnamed.D.k(""));
	}

	/*
	 * Default implementation does nothing.
	 */
	public void configure(Properties properties) {}

}
