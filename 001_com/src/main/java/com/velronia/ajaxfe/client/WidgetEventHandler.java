package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

public interface WidgetEventHandler {

	void onMouseMove(Widget sender, Event event);

	void onMouseUp(Widget sender, Event event);

	void onMouseDown(Widget sender, Event event);

}
