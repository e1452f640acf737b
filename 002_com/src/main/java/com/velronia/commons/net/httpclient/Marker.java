/*
 * An empty interface: it declares no methods, only a type.
 */
package com.velronia.commons.net.httpclient;

public interface Marker {
	
}
