package com.velronia.commons.event;

/**
 * Told the result of saving a configuration, with the configuration that was saved.
 */
public interface SaveListener {

	void onSaveResult(int status, Object source);
}
