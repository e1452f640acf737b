/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;

public interface RegistryListener {

    void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device);

    void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex);

    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void remoteDeviceUpdated(Registry registry, RemoteDevice device);

    void remoteDeviceRemoved(Registry registry, RemoteDevice device);

    void localDeviceAdded(Registry registry, LocalDevice device);

    void localDeviceRemoved(Registry registry, LocalDevice device);

    void beforeShutdown(Registry registry);

    void afterShutdown();

    /** The jUPnP listener that passes jUPnP's events on to this one. */
    default org.jupnp.registry.RegistryListener toJupnp() {
        final RegistryListener target = this;
        // Every call builds a fresh adapter, and every event builds fresh Registry and device
        // wrappers whose equals is Object's, so wrappers from two events never match. Cling hands
        // listeners its one registry object instead.
        return new org.jupnp.registry.RegistryListener() {
            public void remoteDeviceDiscoveryStarted(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                target.remoteDeviceDiscoveryStarted(new Registry(r), new RemoteDevice(d));
            }
            public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d, Exception ex) {
                target.remoteDeviceDiscoveryFailed(new Registry(r), new RemoteDevice(d), ex);
            }
            public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                target.remoteDeviceAdded(new Registry(r), new RemoteDevice(d));
            }
            public void remoteDeviceUpdated(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                target.remoteDeviceUpdated(new Registry(r), new RemoteDevice(d));
            }
            public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                target.remoteDeviceRemoved(new Registry(r), new RemoteDevice(d));
            }
            public void localDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice d) {
                target.localDeviceAdded(new Registry(r), new LocalDevice(d));
            }
            public void localDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice d) {
                target.localDeviceRemoved(new Registry(r), new LocalDevice(d));
            }
            public void beforeShutdown(org.jupnp.registry.Registry r) {
                target.beforeShutdown(new Registry(r));
            }
            public void afterShutdown() {
                target.afterShutdown();
            }
        };
    }
}
