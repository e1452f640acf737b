/*
 * Carries a root, name, title, session id, token and a list of TemplateEntry objects for one
 * request, and builds cache path and key strings from the root plus a session attribute. The entry
 * list starts empty with room for ten entries, and setEntries replaces it as a whole. Both lookup
 * methods scan the list from the start.
 */
package com.velronia.sradef.model;

import com.velronia.sradef.template.TemplateEntry;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {

	protected String root;
	protected String name;
	protected String title;
	protected String sessionId;
	protected String token;
	protected List<TemplateEntry> entries = new ArrayList<TemplateEntry>(10);
    public static final String NONE = "";
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Counts entries whose getType equals the argument. An entry with a null type throws, while a
	 * null argument simply never matches.
	 */
	public int countEntriesNamed(String name) {
		int ret = 0;
		for (int idx=0; idx < this.entries.size(); idx++) {
			if (this.entries.get(idx).getType().equals(name)) {
				ret++;
			}
		}
		return ret;
	}
	
	public String getToken() {
		return this.token;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getTitle() {
		return title;
	}

	public void setEntries(List<TemplateEntry> entries) {
		this.entries = entries;
	}
	
	public String buildCachePath(HttpServletRequest request) {
		
		// Session attribute, empty when absent
		String id = (String) request.getSession().getAttribute("");
		// Replacing null with an empty id keeps StringBuilder from appending the word null.
		if (id == null) {
			id = "";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k(""));
		// The root and the id each appear twice, each followed by a fixed piece; a null root is
		// appended as the text null.
		sb.append(getRoot());
		sb.append(unnamed.D.k(""));
		sb.append(id);
		sb.append(unnamed.D.k(""));
		
		sb.append(getRoot());
		sb.append(unnamed.D.k(""));
		sb.append(id);
		sb.append(unnamed.D.k(""));
		return sb.toString();
	}
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	/**
	 * Builds its result in the same order as buildCachePath: root and session id, twice over.
	 */
	public String buildCacheKey(HttpServletRequest request) {
		
		// Session attribute, empty when absent
		String id = (String) request.getSession().getAttribute("");
		if (id == null) {
			id = "";
		}		
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.D.k(""));
		sb.append(getRoot());
		sb.append(unnamed.D.k(""));
		sb.append(id);
		sb.append(unnamed.D.k(""));
		
		sb.append(getRoot());
		sb.append(unnamed.D.k(""));
		sb.append(id);
		sb.append(unnamed.D.k(""));
		
		return sb.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoot() {
		return this.root;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getName() {
		return this.name;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Returns the first entry whose getEncodedKey equals the token, or null when none matches;
	 * among duplicates, the earliest entry wins.
	 */
	public TemplateEntry findEntry(String token) {
		for (int idx=0; idx < this.entries.size(); idx++) {
			if (this.entries.get(idx).getEncodedKey().equals(token)) {
				return this.entries.get(idx);
			}
		}
		return null;
	}

	/**
	 * Returns the held list itself, so changes the caller makes affect later lookups and counts.
	 */
	public List<TemplateEntry> getEntries() {
		return this.entries;
	}
	
}
