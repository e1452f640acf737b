/*
 * Pairs a name and a title with an integer index. The values are either given directly or pulled
 * from one raw string by tokenizing it twice with HeaderTokenizer.
 */
package com.velronia.sradef.model;

import com.velronia.common.util.text.TextToken;
import com.velronia.common.util.text.HeaderTokenizer;

import java.util.ArrayList;
import java.util.List;

public class IndexedName {

	private String name;
	
	private String title;
	
	private int index;
	
	public IndexedName(String title, String name, int index) {
		this.title = title;
		this.name = name;
		this.index = index;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The index is stored as given. Name and title come only from parseNameParts and stay null
	 * when a pattern does not match.
	 */
	public IndexedName(int idx, String name) {
		this.index = idx;
		parseNameParts(name);
	}

	private void parseNameParts(String name) {
		int startPos = -1;
	    int endPos = -1;

	    // Try to get name only
	    List tokens = new ArrayList();
	    HeaderTokenizer.tokenize(name, unnamed.D.k(""), tokens);
	    // A pass is accepted only when tokenizing yields exactly one token with more than one
	    // group; group 1 is then taken. The first pass fills the name and the second fills the
	    // title.
	    if (tokens.size() == 1 && ((TextToken) tokens.get(0)).groupCount() > 1) {
	        this.name = ((TextToken) tokens.get(0)).group(1);
	    }

	    tokens = new ArrayList();
	    HeaderTokenizer.tokenize(name, unnamed.D.k(""), tokens);
	    if (tokens.size() == 1 && ((TextToken) tokens.get(0)).groupCount() > 1) {
	        this.title = ((TextToken) tokens.get(0)).group(1);
	    }

	}
}
