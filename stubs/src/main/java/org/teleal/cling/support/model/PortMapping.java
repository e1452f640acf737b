/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.support.model;

public class PortMapping {

    public enum Protocol {
        UDP, TCP
    }

    private final org.jupnp.support.model.PortMapping delegate;

    public PortMapping(int port, String internalClient, Protocol protocol, String description) {
        delegate = new org.jupnp.support.model.PortMapping(port, internalClient,
                org.jupnp.support.model.PortMapping.Protocol.valueOf(protocol.name()), description);
    }

    /**
     * Cling's PortMapping has no such method; only this stub does.
     */
    public org.jupnp.support.model.PortMapping toJupnp() {
        return delegate;
    }
}
