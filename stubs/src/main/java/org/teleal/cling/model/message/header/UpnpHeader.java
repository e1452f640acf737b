/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.model.message.header;

/**
 * Not generic and holds no value, unlike Cling's UpnpHeader.
 */
public abstract class UpnpHeader {

    public abstract org.jupnp.model.message.header.UpnpHeader<?> toJupnp();
}
