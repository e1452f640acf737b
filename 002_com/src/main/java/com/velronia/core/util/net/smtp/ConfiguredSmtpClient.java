package com.velronia.core.util.net.smtp;

import com.velronia.commons.util.net.smtp.SmtpTransport;

/**
 * An SmtpTransport that carries the local name and the relay host it was configured with.
 */
public class ConfiguredSmtpClient extends SmtpTransport {

	private String localName;
	private String relayHost;

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public void setRelayHost(String relayHost) {
		this.relayHost = relayHost;
	}
}
