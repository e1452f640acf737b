/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.support.igd;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

/** Adds the port mappings on each Internet gateway device found, through jUPnP's own listener. */
public class PortMappingListener implements RegistryListener {

    private final org.jupnp.support.igd.PortMappingListener delegate;

    public PortMappingListener(PortMapping portMapping) {
        this(new PortMapping[] { portMapping });
    }

    public PortMappingListener(PortMapping[] portMappings) {
        org.jupnp.support.model.PortMapping[] mappings = new org.jupnp.support.model.PortMapping[portMappings.length];
        for (int i = 0; i < mappings.length; i++) {
            mappings[i] = portMappings[i].toJupnp();
        }
        delegate = new org.jupnp.support.igd.PortMappingListener(mappings) {
            @Override
            protected void handleFailureMessage(String s) {
                PortMappingListener.this.handleFailureMessage(s);
            }
        };
    }

    /**
     * Does nothing by default, unlike Cling, which logs the failure as a warning.
     */
    protected void handleFailureMessage(String s) {
    }

    @Override
    public org.jupnp.registry.RegistryListener toJupnp() {
        return delegate;
    }

    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
    }

    /**
     * Empty, unlike Cling, where a newly found gateway gets the port mappings; here only the jUPnP
     * listener returned by toJupnp adds them.
     */
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }

    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }

    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    }

    public void beforeShutdown(Registry registry) {
    }

    public void afterShutdown() {
    }
}
