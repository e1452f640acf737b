/*
 * Immutable address of an ICAP service plus its cache lifetime, with value equality so it can key
 * a map.
 */
package com.velronia.icapclient.dto;

import java.util.Objects;

/**
 * Where an ICAP service is: the key of the client factory's cache
 */
public class ICAPServiceInformation {

	private final String hostName;
	private final int servicePort;
	private final String serviceName;
	private final int cacheMaxAgeInSeconds;

	public ICAPServiceInformation(final String hostName, final int servicePort, final String serviceName, final int cacheMaxAgeInSeconds) {
		this.hostName = hostName;
		this.servicePort = servicePort;
		this.serviceName = serviceName;
		this.cacheMaxAgeInSeconds = cacheMaxAgeInSeconds;
	}

	public String getHostName() {
		return hostName;
	}

	public int getServicePort() {
		return servicePort;
	}

	/**
	 * Both service name getters return the same name, one per mode.
	 */
	public String getServiceNameReqMode() {
		return serviceName;
	}

	public String getServiceNameRespMode() {
		return serviceName;
	}

	/**
	 * Widens the stored int to long.
	 */
	public long getCacheMaxAgeInSeconds() {
		return cacheMaxAgeInSeconds;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof ICAPServiceInformation))
			return false;
		final ICAPServiceInformation that = (ICAPServiceInformation) other;
		// Max age is part of equality, so the same host, port and service with a different max age
		// is a different key.
		return servicePort == that.servicePort && cacheMaxAgeInSeconds == that.cacheMaxAgeInSeconds
				&& Objects.equals(hostName, that.hostName) && Objects.equals(serviceName, that.serviceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostName, servicePort, serviceName, cacheMaxAgeInSeconds);
	}

	@Override
	public String toString() {
		// Omits the max age, so two unequal keys can print alike.
		return hostName + ":" + servicePort + "/" + serviceName;
	}
}
