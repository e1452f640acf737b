/*
 * A FlexTable that receives double clicks, mouse-ups and context-menu events, stops their bubbling
 * and default browser handling, and hands them to one WidgetEventHandler. The two index helpers
 * let that handler find which row and cell the event hit.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

public class ActionTable extends FlexTable {
	
	private WidgetEventHandler listener=null;
	
	public ActionTable(){
		super();
	    // onBrowserEvent receives only the event types sunk here.
	    sinkEvents(Event.ONDBLCLICK | Event.ONMOUSEUP | Event.ONCONTEXTMENU);
	}
	
	public void setListener(WidgetEventHandler l) { listener = l; }
	
	public int getEventTargetRowIndex(Event event) {
	   com.google.gwt.user.client.Element td = getEventTargetCell(Event.as(event));
	   // Events outside any cell give -1, which callers must check before using the result as an
	   // index.
	   if (td == null) { return -1; }
	   // A cell's parent is its row, and the row's parent is the table section, so the row's
	   // position there is the row index.
	   Element tr = DOM.getParent(td);
	   Element body = DOM.getParent(tr);
	   return DOM.getChildIndex(body, tr);	    	   	 
	}
	
	public int getEventTargetCellIndex(Event event) {
	      com.google.gwt.user.client.Element td = getEventTargetCell(Event.as(event));
	      if (td == null) { return -1; }
	      Element tr = DOM.getParent(td);
	      return DOM.getChildIndex(tr, td);
	    }
	
	public void onBrowserEvent(Event event) {
		// This applies to every sunk event, so the browser's own context menu and click handling
		// never run on this table.
		event.stopPropagation();  
		event.preventDefault();
	    switch (DOM.eventGetType(event)) {
	    	case Event.ONDBLCLICK:	    		
    			if (listener!=null) listener.onMouseMove(this, event);
	    		break;	    		
	    	case Event.ONMOUSEUP:	    		
	    		if (listener==null) break;	    		
	    		// A left click with Control held passes both tests, so onMouseUp and onMouseDown
	    		// both fire for it.
	    		if ( DOM.eventGetButton(event) == Event.BUTTON_LEFT ) listener.onMouseUp(this, event);	    						
	    		//handles both, right click and Control to model a right click
	    		if ( DOM.eventGetButton(event) == Event.BUTTON_RIGHT || DOM.eventGetCtrlKey(event)) {
	    			listener.onMouseDown(this, event);
	    		}
	    		break;
	    	case Event.ONCONTEXTMENU:
	    			//this only helps to eat it
	    			System.out.println(unnamed.D.k(""));	
	    			break;
	    }		
	}	
}
