/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.model.meta;

/**
 * A wrapper, not a Device subclass as in Cling; only getDisplayString is passed on.
 */
public class RemoteDevice {

    private final org.jupnp.model.meta.RemoteDevice delegate;

    public RemoteDevice(org.jupnp.model.meta.RemoteDevice delegate) {
        this.delegate = delegate;
    }

    public String getDisplayString() {
        return delegate.getDisplayString();
    }
}
