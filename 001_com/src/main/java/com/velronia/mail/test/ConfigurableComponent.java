package com.velronia.mail.test;

import java.util.Properties;

import com.velronia.logging.Logger2;

public class ConfigurableComponent {

	public ConfigurableComponent() {
		Logger2.log(20000, this, unnamed.D.k(""));
	}

	/*
	 * Default implementation does nothing.
	 */
	public void configure(Properties properties) {}

}
