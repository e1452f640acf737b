/* Thin layer for the UPnP 1.0 API (org.teleal.cling), which no package registry serves: the members that the
 * program calls, handing on to jUPnP (org.jupnp), which holds the same classes under its own names. */
package org.teleal.cling;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {

    private final org.jupnp.UpnpServiceImpl delegate = new org.jupnp.UpnpServiceImpl(new DefaultUpnpServiceConfiguration() {
        // jUPnP's default configuration leaves the HTTP client's settings unset outside OSGi
        @Override
        public StreamClient createStreamClient() {
            return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
        }
    });

    public UpnpServiceImpl(RegistryListener... listeners) {
        delegate.startup();
        for (RegistryListener listener : listeners) {
            delegate.getRegistry().addListener(listener.toJupnp());
        }
    }

    @Override
    public ControlPoint getControlPoint() {
        // Builds a new wrapper on every call, whereas Cling returns the one control point it
        // holds.
        return new ControlPoint(delegate.getControlPoint());
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }
}
