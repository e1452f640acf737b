/*
 * Hands out ICAP clients for a server, port and service, caching each options response under a key
 * built from those values plus a maximum age. URL-based calls parse the text into server, port and
 * service, then defer to getOrCreate. getOrCreate reuses a cached response while it is fresh and
 * otherwise fetches one through a temporary client. The shared instance comes from
 * IcapClientFactoryHolder.
 */
package com.velronia.icapclient;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.icapclient.dto.ICAPCachedResponse;
import com.velronia.icapclient.dto.ICAPServiceInformation;
import com.velronia.icapclient.impl.ICAPClientImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.StringDecoder;

public final class IcapClientFactory {

  private static final int DEFAULT_CACHE_MAX_AGE;
  private static final String DEFAULT_SERVICE;
  /**
   * A concurrent map, because the one factory instance may be used by several threads at once.
   */
  private Map<ICAPServiceInformation, ICAPCachedResponse> cache = new ConcurrentHashMap<>();
  
  public IcapClient getClient(String serviceUrl) throws MalformedURLException {
    return getClientForUrl(serviceUrl, DEFAULT_CACHE_MAX_AGE);
  }
  
  
  public IcapClient getClient(String server, int port, String service) {
    return getOrCreate(server, port, service, DEFAULT_CACHE_MAX_AGE);
  }

  /**
   * Package-private, so code outside this package obtains the factory only through getInstance.
   */
  IcapClientFactory() {
  }

 
  public IcapClient getClientForUrl(String serviceUrl, int cacheMaxAge) throws MalformedURLException {
    if (serviceUrl == null || serviceUrl.trim().isEmpty()) {
      throw new MalformedURLException(StringDecoder.decode(""));
    }
    serviceUrl = serviceUrl.trim();
    // The first colon ends the scheme. Text without a colon, or not starting with the expected
    // prefix (compared in lower case), is rejected.
    int indexOfReqMod = serviceUrl.indexOf(':');
    if (indexOfReqMod < 0 || !serviceUrl.toLowerCase().startsWith(StringDecoder.decode(""))) {
      throw new MalformedURLException(StringDecoder.decode(""));
    }
    serviceUrl = serviceUrl.substring(indexOfReqMod + 1).trim();

    while (!serviceUrl.isEmpty() && serviceUrl.startsWith("")) {
      serviceUrl = serviceUrl.substring(1);
    }

    // Get the service
    String service = DEFAULT_SERVICE;
    // A slash at index 0 is not treated as the service separator. For example, "host:1345/scan"
    // gives service "scan" and leaves "host:1345".
    int startOfService = serviceUrl.indexOf('/');
    if (startOfService > 0) {
      service = serviceUrl.substring(startOfService + 1).trim();
      serviceUrl = serviceUrl.substring(0, startOfService).trim();
    }
    String server = serviceUrl.trim();
    // This default applies when no colon follows the host. A non-numeric port makes parseInt throw
    // NumberFormatException, not MalformedURLException.
    int port = 1344;
    int portIndex = serviceUrl.indexOf(':');
    if (portIndex > 0) {
      server = serviceUrl.substring(0, portIndex).trim();
      port = Integer.parseInt(serviceUrl.substring(portIndex + 1).trim());
    }

    return getOrCreate(server, port, service, cacheMaxAge);
  }

  public static IcapClientFactory getInstance() {
    return IcapClientFactoryHolder.INSTANCE;
  }
  
  
  public IcapClient getOrCreate(String server, int port, String service, int cacheMaxAge) {
    // Lookup to see if the request has been stored in cache

    ICAPServiceInformation key = new ICAPServiceInformation(server, port,
        service, cacheMaxAge);

    ICAPCachedResponse icapResponse = cache.get(key);

    // The response is refetched if there is no entry, no timestamp, or it is older than the
    // maximum age. With the default of 43200 seconds, an entry 43201 seconds old is refetched.
    if (icapResponse == null || icapResponse.getTimestamp() == null
        || Instant.now().getEpochSecond() - icapResponse.getTimestamp().getEpochSecond() > key.getCacheMaxAgeInSeconds()) {

      try {
        ICAPClientImpl icapClient = new ICAPClientImpl(key, icapResponse);
        icapResponse = icapClient.getOptions();
        cache.put(key, icapResponse);
        LoggingFW.log(10000, "", StringDecoder.decode("") + key);
      } catch (IOException e) {
        // On failure the cache is left unchanged, and the stale or null response is still wrapped
        // and returned below.
        LoggingFW.log(10000, "",
            StringDecoder.decode("") + e.getMessage(), e);
      }
    } else {

      String age = "";
      if (icapResponse.getTimestamp() != null) {
        Long ageInSeconds = key.getCacheMaxAgeInSeconds() + (Instant.now().getEpochSecond() - icapResponse.getTimestamp().getEpochSecond());
        age = StringDecoder.decode("") + ageInSeconds + StringDecoder.decode("");
      }
      LoggingFW.log(10000, "",
          StringDecoder.decode("") + age +
          StringDecoder.decode("") + key);
    }
    return new ICAPClientImpl(key, icapResponse);
  }

  static {
    // 12 * 60 * 60 = 43200 seconds, which is twelve hours.
    DEFAULT_CACHE_MAX_AGE = 12 * 60 * 60;
    DEFAULT_SERVICE = "";
  }

}
