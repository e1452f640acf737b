/*
 * Plain holder whose accessor names differ from its fields: setMessage and getText use label,
 * setId and getId use limit, setTarget and getTarget use mode. A new item starts with target
 * TP_WEB, a null label and limit 0.
 */
package com.velronia.sradef.util;

/**
 * Holds a mode, a label and a limit.
 */
public class NewsItem {

	public enum NewsTarget { TP_WEB, TP_EMAIL }
	
	public NewsItem() {
		this.setTarget(NewsTarget.TP_WEB);
	}
	
	private int limit;
	private String label;
	
	private NewsTarget mode;

	/**
	 * @param mode the mode to set
	 */
	public void setTarget(NewsTarget mode) {
		this.mode = mode;
	}

	/**
	 * @return the mode
	 */
	public NewsTarget getTarget() {
		return mode;
	}

	
	/**
	 * @param label the label to set
	 */
	public void setMessage(String label) {
		this.label = label;
	}

	/**
	 * @return the label
	 */
	public String getText() {
		return label;
	}

	/**
	 * @param limit the limit to set
	 */
	public void setId(int limit) {
		this.limit = limit;
	}

	/**
	 * @return the limit
	 */
	public int getId() {
		return limit;
	}

}
