package com.velronia.sradef.backup;

/**
 * Holds a mode, a label and a limit.
 */
public class ServerSettings {
	
	public ServerSettings() {
		this.setMode(Mode.DEFAULT);
	}
	
	private int limit;
	private String label;
	
	private Mode mode;

	/**
	 * @param mode the mode to set
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * @return the mode
	 */
	public Mode getMode() {
		return mode;
	}

	
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param limit the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}

}
