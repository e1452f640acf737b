/*
 * Callback for save progress: eventType is one of the EVENT_ constants, and payload carries that
 * event's data.
 */
package com.velronia.commons.event;

public interface SaveListener {

	static final int	EVENT_START 	= 1;
	static final int	EVENT_PROGRESS 	= 3;
	static final int	EVENT_END 		= 4;
	static final int	EVENT_DATA 		= 2;

	public void onSaveResult(int eventType, Object payload);

}
