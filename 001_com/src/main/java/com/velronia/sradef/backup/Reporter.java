/*
 * Declares a refresh action and a text description for backup progress reporters.
 */
package com.velronia.sradef.backup;

public interface Reporter {
	public void update();
	public String getDescription();
}
