package com.velronia.sradef.model;

/**
 * Base class for data model classes for which the description and flagged status matters.
 */
public class DescribedBase {

	protected String description;	
	protected boolean flagged;
	
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isFlagged() {
		return flagged;
	}
	
}
