package com.velronia.icapclient;

/**
 * Holder class to create the instance of the singleton
 *
 */
class IcapClientFactoryHolder {

	static final IcapClientFactory INSTANCE = new IcapClientFactory();

	private IcapClientFactoryHolder() {
		// no external instances
	}
}
