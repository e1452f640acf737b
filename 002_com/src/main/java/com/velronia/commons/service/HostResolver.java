package com.velronia.commons.service;

/**
 * Resolves a host name for LocalDnsResolver before the DNS is asked.
 */
public interface HostResolver {

	Object resolve(String host);
}
