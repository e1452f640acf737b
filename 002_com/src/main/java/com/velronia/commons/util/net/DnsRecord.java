package com.velronia.commons.util.net;

import com.velronia.commons.util.Tokenizer;

/**
 * One mail exchanger of a domain: its preference, its host name and one address of that host.
 * {@link #toString()} gives the address to connect to; records sort by preference, lowest first.
 */
public class DnsRecord implements Comparable<DnsRecord> {

	private int priority;
	private String domain;
	private String host;
	private String address;
	private boolean selected;

	public DnsRecord() {
	}

	public DnsRecord(int priority, String domain, String host, String address) {
		this.priority = priority;
		this.domain = domain;
		this.host = host;
		this.address = address;
	}

	/**
	 * Reads a line of the local MX file: <em>domain preference host [address]</em>, blank-separated.
	 * The host stands for the address when none is given.
	 *
	 * @return false for an empty, comment or malformed line
	 */
	public boolean parseLine(String line) {
		if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) {
			return false;
		}
		String[] tokens = new Tokenizer(line.trim().replace('\t', ' '), " ", false).getTokens(true);
		if (tokens.length < 3) {
			return false;
		}
		try {
			priority = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
			return false;
		}
		domain = tokens[0];
		host = tokens[2];
		address = tokens.length > 3 ? tokens[3] : host;
		return true;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getHost() {
		return host;
	}

	public String getHostName() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int compareTo(DnsRecord other) {
		return Integer.compare(priority, other.priority);
	}

	@Override
	public String toString() {
		return address;
	}
}
