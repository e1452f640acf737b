/*
 * Describes one URL mapping as a path plus title, message, label and description text.
 */
package com.velronia.server;

public interface UrlMapping {
	String getTitle();
	String getMessage();
	String getPath();
	String getLabel();
	String getDescription();
}
