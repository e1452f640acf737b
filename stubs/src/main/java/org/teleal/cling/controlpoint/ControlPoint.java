/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.message.header.UpnpHeader;

/**
 * A class here, where Cling's ControlPoint is an interface.
 */
public class ControlPoint {

    private final org.jupnp.controlpoint.ControlPoint delegate;

    public ControlPoint(org.jupnp.controlpoint.ControlPoint delegate) {
        this.delegate = delegate;
    }

    public void search() {
        delegate.search();
    }

    public void search(UpnpHeader header) {
        delegate.search(header.toJupnp());
    }
}
