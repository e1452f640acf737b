/*
 * Finds UPnP devices and asks a gateway to forward a TCP port, through a lazily created singleton.
 * discover() starts a Cling service with this object as its registry listener, so only
 * local-device and shutdown events are printed to standard out. mapPort() starts a separate
 * service whose listener is a PortMappingFailureListener holding the requested mapping. Both calls
 * overwrite the shared upnpService field, so shutdown() and the shutdown hook reach only the most
 * recently created service.
 */
package com.velronia.upnp;

import com.velronia.commons.util.FileUtil2;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.message.header.STAllHeader;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

import unnamed.StringDecoder;

public class UpnpPortMapper implements RegistryListener {

  private UpnpService upnpService = null;

  /**
   * Remote-device callbacks are deliberately empty, so discovered remote devices produce no
   * output.
   */
  @Override
  public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
  }

  @Override
  public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
  }

  @Override
  public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
  }

  @Override
  public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
  }

  @Override
  public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
  }

  @Override
  public void localDeviceAdded(Registry registry, LocalDevice device) {
    System.out.println(StringDecoder.decode("") + device.getDisplayString());
  }

  @Override
  public void localDeviceRemoved(Registry registry, LocalDevice device) {
    System.out.println(StringDecoder.decode("") + device.getDisplayString());
  }

  @Override
  public void beforeShutdown(Registry registry) {
    // Prints how many devices the registry still holds just before it shuts down.
    System.out.println(StringDecoder.decode("") + registry.getDevices().size());
  }

  @Override
  public void afterShutdown() {
    System.out.println(StringDecoder.decode(""));
  }

  public void discover() {
    upnpService = new UpnpServiceImpl(this);
    // STAllHeader asks every device type on the network to answer the search.
    upnpService.getControlPoint().search(new STAllHeader());
  }

  public void mapPort(String ipAddr, int port, String description) {
    // The same port number is forwarded to ipAddr, for TCP only.
    PortMapping desiredMapping = new PortMapping(port, ipAddr, PortMapping.Protocol.TCP, description);
    // Registry events for this service go to the failure listener, not to this object, so the
    // callbacks above stay silent for it.
    upnpService = new UpnpServiceImpl(new PortMappingFailureListener(desiredMapping));
    upnpService.getControlPoint().search();
  }

  // --------------------------------------------------------------------------------------------
  // Constructor, this is singleton. Use getInstance() to get an instance of this class
  // --------------------------------------------------------------------------------------------

  private UpnpPortMapper() {
    // Runs once per process, because getInstance() constructs the instance only while the field is
    // still null.
    registerShutdownHook();
  }

  // --------------------------------------------------------------------------------------------
  // Singleton
  // --------------------------------------------------------------------------------------------

  private static UpnpPortMapper instance = null;

  public static UpnpPortMapper getInstance() {
    if (instance == null) {
      instance = new UpnpPortMapper();
    }
    return instance;
  }

  // --------------------------------------------------------------------
  // Register shutdown hook
  // --------------------------------------------------------------------

  private void registerShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        // Covers a process that exits before discover() or mapPort() was ever called.
        if (upnpService == null) return;
        upnpService.shutdown();
      }
    });
  }

  // --------------------------------------------------------------------
  // Destroy
  // --------------------------------------------------------------------

  public void shutdown() {
    if (upnpService != null) {
      upnpService.shutdown();
    }
  }

  public static void main(String args[]) {

    // System.exit below runs the registered hook, which shuts the mapping service down, so the
    // pause is all the time the search gets to reach a gateway.
    UpnpPortMapper.getInstance().mapPort("", 4565, StringDecoder.decode(""));
    FileUtil2.sleep(20000);
    System.exit(0);
  }

}
