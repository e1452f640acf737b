package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;

/**
 * Mouse clicks on the rows of a {@link ListControl}.
 */
public interface ListControlMouseListener {
	public void onClick( ListControl sender, Event event );
	public void onDoubleClick( ListControl sender, Event event );
	public void onRightClick( ListControl sender, Event event );
}
