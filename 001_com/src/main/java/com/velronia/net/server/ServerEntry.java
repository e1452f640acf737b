/*
 * Holds one server record and converts it to and from a single text line. The line constructor
 * parses eight delimited fields and records in loaded whether parsing succeeded. toString writes
 * the fields back in the same order, and toSettings turns the record into a HeaderInfo.
 */
package com.velronia.net.server;

import com.velronia.commons.util.FileUtil2;
import com.velronia.mail.test.HeaderInfo;
import com.velronia.commons.util.Tokenizer;

import unnamed.StringDecoder;

public class ServerEntry {

	private String address;
	private int port;
	private String login;
	private String token;
	private boolean readOnly;
	private boolean admin;
	private boolean enabled;
	private String key;
	private boolean loaded;
	
	/**
	 * loaded is false when the line has fewer than eight tokens. A non-numeric port makes
	 * Integer.parseInt throw out of this constructor instead.
	 */
	public ServerEntry(String line) {
		setLoaded(parseLine(line));
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public ServerEntry() {
		super();
		setLoaded(false);
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getLogin() {
		return login;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Copies the fields onto a new HeaderInfo as the setter calls pair them, and always marks it
	 * valid.
	 */
	public HeaderInfo toSettings() {
		HeaderInfo headerInfo = new HeaderInfo();
		headerInfo.setAccount(token);
		headerInfo.setPort(port);
		headerInfo.setServer(address);
		headerInfo.setLabel(login);
		headerInfo.setHidden(readOnly);
		headerInfo.setReadOnly(admin);
		headerInfo.setValid(true);
		return headerInfo;
	}

	public String getToken() {
		return token;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(key);
		sb.append(StringDecoder.decode("")).append(address);

		sb.append(StringDecoder.decode("")).append(port);
		sb.append(StringDecoder.decode("")).append(login);
		// The token is written through FileUtil2.fixedWidth at width 16, the same limit parseLine
		// applies when reading.
		sb.append(StringDecoder.decode("")).append(FileUtil2.fixedWidth(token, 16));
		sb.append(StringDecoder.decode("")).append(readOnly);
		sb.append(StringDecoder.decode("")).append(admin);
		sb.append(StringDecoder.decode("")).append(enabled);

		return sb.toString();
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServerEntry) {
			// Equality depends on the key alone, compared case-sensitively, unlike
			// EntryStore.findEntry, which ignores case.
			return key.equals(((ServerEntry) obj).key);
		} else {
			return false;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getKey() {
		return key;
	}

	public int getPort() {
		return port;
	}

	public void setKey(String key) {
		this.key = key;
	}

	private boolean parseLine(String line) {
		
		Tokenizer tok = new Tokenizer(line, StringDecoder.decode(""), true);
		// Tokens 0 to 7 are key, address, port, login, token, read-only, admin and enabled; any
		// extra tokens are ignored.
		if(tok.countTokens() < 8) return false;
		key = tok.tokenAt(0);
		address = tok.tokenAt(1);
		port = Integer.parseInt(tok.tokenAt(2));
		login = tok.tokenAt(3);
		token = tok.tokenAt(4);
		// Tokens longer than 16 characters are cut to 16 by FileUtil2.truncate.
		if (token.length() > 16) token = FileUtil2.truncate(token, 16);
		// Each flag is true only when its token equals the decoded constant exactly. Any other
		// text, including a difference in case, gives false.
		readOnly = tok.tokenAt(5).equals(StringDecoder.decode(""));
		admin = tok.tokenAt(6).equals(StringDecoder.decode(""));
		enabled = tok.tokenAt(7).equals(StringDecoder.decode(""));
		return true;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	
}
