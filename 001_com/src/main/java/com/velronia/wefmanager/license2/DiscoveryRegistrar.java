/*
 * Registers this server with a discovery host through an HTTP GET whenever the hang monitor runs
 * it as a probe. runCheck first drops expired sessions from SessionTracker, then builds the URL
 * from the discovery host, the configured domain and ID, and a port. The XML reply's result code
 * is only logged; nothing is retried or returned.
 */
package com.velronia.wefmanager.license2;

import com.velronia.core.error.ProcessingException;
import com.velronia.util.FileUtils;
import com.velronia.common.config.XmlConfig;
import com.velronia.logging.Logger2;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.actions.DiscoveryWizard;

import unnamed.StringDecoder;

public class DiscoveryRegistrar implements Probe {


	/**
	 * Set by the first getInstance call; the constructor adds the instance to the hang monitor.
	 */
	private static DiscoveryRegistrar INSTANCE = null;


	@Override
	public void runCheck(boolean defaultDone) {

		// When the default work is already done, neither the session cleanup nor the registration
		// runs.
		if(defaultDone) {
			return;
		}

		SessionTracker.getInstance().removeExpired();
		registerDiscovery();
	}


	public static DiscoveryRegistrar getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new DiscoveryRegistrar();
		}
		return INSTANCE;
	}


	/**
	 * Registers the discovery domain, discovery ID and HTTP port with the discovery host.
	 */
	private void registerDiscovery() {

		final String domain = Settings.getInstance().getValue("discoveryDomain", "");
		final String port = getHttpPort() + "";
		final String discID = Settings.getInstance().getValue("discoveryID", "");

		// A missing or blank domain or ID stops registration with a debug-level log, and no
		// request is sent.
		if(domain == null || domain.trim().length() == 0) {
			Logger2.log(10000, this, StringDecoder.k(""));
			return;
		}

		if(discID == null || discID.trim().length() == 0) {
			Logger2.log(10000, this, StringDecoder.k(""));
			return;
		}

		String ending = StringDecoder.k("");
		String port2 = port;

		
		// Both conditions must hold: with UseHttpsForDiscovery on but httpPortSSL unset (0), the
		// plain HTTP port and default scheme part stay in use.
		if(Settings.getInstance().getBoolean("UseHttpsForDiscovery") && Settings.getInstance().getInt("httpPortSSL", 0) > 0) {
			// If configured, use the SSL port for the discovery registration
			ending = StringDecoder.k("");
			port2 = Settings.getInstance().getInt("httpPortSSL", 0) + "";
		}
		
		String url = DiscoveryWizard.getDiscoveryHost(); 
		url += StringDecoder.k("") + ending + StringDecoder.k("") + domain + StringDecoder.k("")
		+ discID + StringDecoder.k("") + port2;

		try {
			String currentResponse_A = FileUtils.fetchUrl(url);

			XmlConfig cf = new XmlConfig(currentResponse_A);
			String code = cf.getText(StringDecoder.k(""));
			if(code.equals(StringDecoder.k(""))) {
				Logger2.log(10000, this, StringDecoder.k(""));
			} else {
				Logger2.log(30000, this, StringDecoder.k("") + cf.getText("message"));
			}
		} catch(ProcessingException px) {
			Logger2.log(40000, this, StringDecoder.k(""));
		}

	}


	@Override
	public String getName3() {
		return StringDecoder.k("");
	}


	/**
	 * Returns the larger of the two ports, each defaulting to -1: httpPort 8080 with httpPort2
	 * unset gives 8080, and with neither set the URL carries -1.
	 */
	private int getHttpPort() {
		int p1 = Settings.getInstance().getInt("httpPort", -1);
		int p2 = Settings.getInstance().getInt("httpPort2", -1);
		if(p1 > p2) {
			return p1;
		}
		return p2;
	}

	private DiscoveryRegistrar() {
		HangMonitor.getInstance().addProbe(this);
	}

}
