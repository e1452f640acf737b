package com.velronia.sradef.util;

/**
 * One news message read by {@link NewsManager}: shown on the web pages or sent by email.
 */
public class NewsItem {

	public enum NewsTarget { TP_WEB, TP_EMAIL }

	private int id;
	private String message;
	private NewsTarget target = NewsTarget.TP_WEB;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public NewsTarget getTarget() {
		return target;
	}

	public void setTarget(NewsTarget target) {
		this.target = target;
	}
}
