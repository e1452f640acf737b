/*
 * Holds one attribute's display text, a count, a rank, separate hidden and visible flags and an
 * optional ArchiveClassLoader, on top of the description and flagged state it inherits. The two
 * flags are independent fields, so setting one never changes the other.
 */
package com.velronia.sradef.model;

import com.velronia.config.classloader.ArchiveClassLoader;

public class Attribute2 extends DescribedBase {
	
	private String text;
	private boolean hidden;
	private int count;
	private boolean visible;
	private int rank;
	/**
	 * Stays null until setSource is called, because nothing else in the class assigns it.
	 */
	private ArchiveClassLoader source = null;
		
	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The text is what shows wherever this object is turned into a string, and it is null until
	 * setText is called.
	 */
	@Override
	public String toString() {
		return this.text;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public int getCount() {
		return count;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setVisible(boolean selected) {
		this.visible = selected;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public ArchiveClassLoader getSource() {
		return source;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setSource(ArchiveClassLoader source) {
		this.source = source;
	}

	public int getRank() {
		return this.rank;
	}

	/**
	 * Any input that Integer.parseInt rejects, including null, sets the count to zero, so "12"
	 * gives 12 while "12a" gives 0.
	 */
	public void setCountFromText(String text) {
		try {
			count = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			count = 0;
		}		
	}
	
}
