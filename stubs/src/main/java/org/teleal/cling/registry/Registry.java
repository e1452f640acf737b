/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.registry;

import java.util.Collection;

public class Registry {

    private final org.jupnp.registry.Registry delegate;

    public Registry(org.jupnp.registry.Registry delegate) {
        this.delegate = delegate;
    }

    /**
     * Unlike Cling, the elements are jUPnP's own device objects, not wrapped ones.
     */
    public Collection<?> getDevices() {
        return delegate.getDevices();
    }
}
