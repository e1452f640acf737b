/*
 * A FlexTable that handles its own mouse events and forwards them to one ListControlMouseListener.
 * A double click is reported as a double click, and a left-button release as a click. A
 * right-button release, or any release with Ctrl held, is reported as a right click. The
 * constructor sinks exactly the three event types the dispatcher handles. getSelectedRowFrom and
 * getSelectedColumnFrom map an event back to the cell under it.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

import unnamed.StringDecoder;

public class ListControl extends FlexTable {

	private ListControlMouseListener mouseListener = null;
	
	/**
	 * Every event is stopped and has its default action prevented before dispatch, so parent
	 * widgets and the browser's default handling never see it.
	 */
	public void onBrowserEvent( Event event ) {
		event.stopPropagation();
		event.preventDefault();
		switch ( DOM.eventGetType( event ) ) {
		case Event.ONDBLCLICK:
			for ( ;; ) {
				if ( 0 == 0 ) break;
			}
			if ( mouseListener != null ) {
				mouseListener.onDoubleClick( this, event );
			}
			return;
		// Context menu events stop here without reaching the listener. Right clicks are reported
		// from the mouse-up case instead.
		case Event.ONCONTEXTMENU:
			System.out.println( StringDecoder.decode( "" ) );
			return;
		case Event.ONMOUSEUP:
			// A left-button release with Ctrl held fires onClick and then onRightClick.
			if ( DOM.eventGetButton( event ) == Event.BUTTON_LEFT ) {
				if ( mouseListener != null ) {
					mouseListener.onClick( this, event );
				}
			}
			if ( ( DOM.eventGetButton( event ) == Event.BUTTON_RIGHT ) ||
				 ( DOM.eventGetCtrlKey( event ) ) ) {
				if ( mouseListener != null ) {
					mouseListener.onRightClick( this, event );
				}
				
				return;
				
			}
			
			break;
			
		}
	}

	/**
	 * Constructs an empty table.
	 */
	public ListControl() {

		// Sink events.
		sinkEvents( Event.ONCONTEXTMENU | Event.ONMOUSEUP | Event.ONDBLCLICK );
	}
	
	public int getSelectedColumnFrom ( Event event ) {
		Element targetCellElement = getEventTargetCell( Event.as( event ));
		// Returns -1 when the event did not land in a cell. Otherwise it returns the cell's index
		// among its row's children.
		if ( targetCellElement == null ) return -1;
		
		Element trElement = DOM.getParent( targetCellElement );
		int column = DOM.getChildIndex( trElement, targetCellElement );
		return column;
	}

	public void setMouseClickListener( ListControlMouseListener listener ) {
		this.mouseListener = listener;
	}
	
	
	public int getSelectedRowFrom ( Event event ){
		Element targetCellElement = this.getEventTargetCell(Event.as( event ));

		if ( targetCellElement == null ) return -1;
		Element trElement = DOM.getParent( targetCellElement );
		
		// The row is the tr's index within its parent, so header rows count. In
		// FileVersionDialog's table, row 3 is version entry 2.
		int row =  ( DOM.getChildIndex( DOM.getParent( trElement ), trElement ));
		
		return row;
	}

	
}
