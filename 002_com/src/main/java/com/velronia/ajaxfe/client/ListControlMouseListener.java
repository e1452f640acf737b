/*
 * Receives double, single and right clicks on a ListControl, with the sending control and the
 * browser Event.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;

public interface ListControlMouseListener {

	void onDoubleClick(ListControl sender, Event event);

	void onClick(ListControl sender, Event event);

	void onRightClick(ListControl sender, Event event);

}
