/*
 * Talks to a remote watchdog service over HTTP. Every public call turns its arguments into
 * name-value pairs and hands them to callQuietly, which builds the form body, posts it and wraps
 * the reply in an ApiResponse. call adds one rule on top: a refused answer becomes a
 * VelroniaException, so methods built on call return only on success, while those built on
 * callQuietly report a refusal as false. The report key from registerServer is what the later
 * key-based calls send. resolveHost, isFQDNKosher and createPingResponse never contact the
 * service.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the vendor's watchdog service, which registers a server, checks that it stays reachable and mails its
 * owner when it is not. The service is reached at the vendor URL; the setting (system property) "vendor.url" points
 * it elsewhere. Each call is a form POST to [url]/watchdog/[call], answered as read by ApiResponse.
 */
public class WatchdogClient {

	/**
	 * Only name() of a constant is sent, as the "type" field, so renaming a constant changes what
	 * the service receives.
	 */
	public enum WatchdogServerType {
		wst_SynaMan, wst_XeamsSmtp, wst_XeamsWeb
	}

	/** Registers the company and product; returns the report key (account id) the other calls take. */
	public String registerServer(String company, String product, String version, String email, long supportExpiry) throws VelroniaException {
		ApiResponse r = call("register", "company", company, "product", product, "version", version, "email", email,
				"expiry", supportExpiry + "");
		return r.getPayload();
	}

	/** Registers the server to watch (its host, address, port and URL) under the report key. */
	public boolean validateServer(String host, String server, int port, String url, WatchdogServerType type, String reportKey,
			boolean monitorOnly) throws VelroniaException {
		return call("validate", "host", host, "server", server, "port", port + "", "url", url, "type", type.name(),
				"key", reportKey, "monitorOnly", monitorOnly + "").isSuccess();
	}

	/**
	 * Uses call, so a refused key throws here, unlike verifyKey, which returns false.
	 */
	public boolean verifyServer(String reportKey) throws VelroniaException {
		return call("verify", "key", reportKey).isSuccess();
	}

	/** Checks the key, sending the company, version and last check time; false when the service no longer knows it. */
	public boolean verifyKey(String reportKey, String systemId, String version, long lastCheck) throws VelroniaException {
		return callQuietly("verify", "key", reportKey, "system", systemId, "version", version, "lastCheck", lastCheck + "").isSuccess();
	}

	public boolean deactivateKey(String reportKey) throws VelroniaException {
		return callQuietly("deactivate", "key", reportKey).isSuccess();
	}

	public String getVersion() throws VelroniaException {
		return call("version").getPayload();
	}

	public String resolveHost(String host) throws VelroniaException {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			throw new VelroniaException(host + " not resolved", e);
		}
	}

	/** True when the host name resolves: the service can only watch a server it can find. */
	public boolean isFQDNKosher(String host) {
		try {
			// The null and blank checks short-circuit, so no lookup is made for them, and the
			// lookup uses the trimmed name.
			return host != null && !host.trim().isEmpty() && resolveHost(host.trim()) != null;
		} catch (VelroniaException e) {
			return false;
		}
	}

	/**
	 * Asks the service to reach the server (at url, on port) as it will when watching it; the reason of a failure is
	 * appended to errorMessage.
	 */
	public boolean sendMail(StringBuffer errorMessage, String server, String url, int port, WatchdogServerType type) throws VelroniaException {
		ApiResponse r = callQuietly("livecheck", "server", server, "url", url, "port", port + "", "type", type.name());
		// The buffer is appended to and never cleared, so text already in it stays ahead of the
		// new reason.
		if (!r.isSuccess() && r.getMessage() != null) {
			errorMessage.append(r.getMessage());
		}
		return r.isSuccess();
	}

	/** Has the service mail a security code to the address; returns what the service answers (a count of mails sent). */
	public String confirmNotificationEmail(String address) throws VelroniaException {
		return call("confirm", "email", address).getPayload();
	}

	/** Has the service act as if the server were down, mailing its owner; the reason of a failure goes to errorMessage. */
	public boolean simulateFailure(String reportKey, String server, StringBuffer errorMessage) throws VelroniaException {
		// The livecheck goes first, with the server name also passed as the URL, port 0 and type
		// wst_SynaMan. Because of &&, "simulate" is sent only when that check succeeds; if it is
		// refused, this call throws.
		return sendMail(errorMessage, server, server, 0, WatchdogServerType.wst_SynaMan)
				&& call("simulate", "key", reportKey, "server", server).isSuccess();
	}

	/** The service's records of the checks of the servers registered under the key, one a line in the payload. */
	public List<FileRecord> getSummaryRecords(String reportKey) throws VelroniaException {
		List<FileRecord> records = new ArrayList<FileRecord>();
		String payload = call("summary", "key", reportKey).getPayload();
		// A null payload gives an empty list, and blank lines are skipped. One line that
		// FileRecord rejects aborts the whole list, and only its message is kept.
		for (String line : payload == null ? new String[0] : payload.split("\n")) {
			try {
				if (!line.trim().isEmpty()) {
					records.add(new FileRecord(line.trim()));
				}
			} catch (InvalidInputException e) {
				throw new VelroniaException(e.getMessage());
			}
		}
		return records;
	}

	/**
	 * The server's answer to a ping of the watchdog service, in the form the service's own answers take: success,
	 * with the time the server started as payload unless its stats are hidden.
	 */
	public String createPingResponse(boolean hideStats, long startTime) {
		// For example, hideStats false and startTime 1000 give a payload of "1000"; hideStats true
		// leaves the payload empty.
		return "<response><status>1</status><payload>" + (hideStats ? "" : startTime + "") + "</payload></response>";
	}

	/** A call whose failure is an answer; throws only when the service is not reached. */
	private ApiResponse callQuietly(String name, String... params) throws VelroniaException {
		// The base URL is read on every call, so a changed property applies to the next request.
		String base = System.getProperty("vendor.url", ResourceDirector.getInstance().getVendorUrlAndPath(true));
		StringBuilder form = new StringBuilder();
		try {
			// Values are read in pairs, and a trailing unpaired value is dropped. For example,
			// ("key","k1","system",null) becomes "key=k1&system=". Names are not encoded.
			for (int i = 0; i + 1 < params.length; i += 2) {
				form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/watchdog/" + name).openConnection();
			// 10 seconds to connect and 60 seconds to read; either timeout surfaces as an
			// IOException below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 throws before the body is read, so ApiResponse only ever
			// parses a 200 reply.
			if (conn.getResponseCode() != 200) {
				throw new VelroniaException("watchdog service answered " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				return new ApiResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// The IOException is not attached as a cause; only its message survives.
			throw new VelroniaException("watchdog service not reached: " + e.getMessage());
		}
	}

	private ApiResponse call(String name, String... params) throws VelroniaException {
		ApiResponse r = callQuietly(name, params);
		if (!r.isSuccess()) {
			// When the service gives no message, the call's name is used instead, for example
			// "confirm refused".
			throw new VelroniaException(r.getMessage() == null ? name + " refused" : r.getMessage());
		}
		return r;
	}
}
