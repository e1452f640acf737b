/*
 * An entry point that builds a small log view: a heading, a scrollable HTML log and an input box,
 * stacked in a DockPanel and added to the page root. Pressing Enter in the box appends a
 * timestamped line holding the escaped input to the log's HTML and clears the box. The log is
 * seeded with initial HTML before any input arrives, and all styling and text come from
 * StringDecoder.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;

import java.sql.Time;

import unnamed.StringDecoder;

public class MessageLog implements EntryPoint {

	public MessageLog(){
		this.inputBox = new TextBox();
	}
	
	TextBox inputBox;

	private HTML logView =  new HTML();
	
	@Override
	public void onModuleLoad() {
		

		DockPanel d = new DockPanel();
		d.setStyleName( StringDecoder.decode("") );
		d.setSpacing( 4 );
		d.setHorizontalAlignment( DockPanel.ALIGN_CENTER );
	    HTML topc = new HTML( StringDecoder.decode(""));		

	    
	    d.add( topc, DockPanel.NORTH);

	    StringBuffer sb = new StringBuffer();
	    sb.append( StringDecoder.decode(""));
		// A final local copy lets the anonymous key handler below clear this same box.
		final TextBox inputBox = this.inputBox;
		inputBox.addKeyUpHandler( new KeyUpHandler(){
			public void onKeyUp(KeyUpEvent event) {
				// Key code 13 is Enter; any other key leaves the log untouched.
				if ( event.getNativeKeyCode() == 13 ){
					// The whole log HTML is read, extended and written back on each entry, so the
					// work grows with the length of the log.
					String s = MessageLog.this.logView.getHTML();
					// The user's text is HTML-escaped before concatenation because the log is set
					// as HTML; the timestamp is the toString of a java.sql.Time for the current
					// moment.
					s += StringDecoder.decode("") + new Time( System.currentTimeMillis() ).toString() +
							StringDecoder.decode("") + SafeHtmlUtils.htmlEscape( MessageLog.this.inputBox.getText() );
					logView.setHTML( s );
					inputBox.setText( "" );
				}
				
			}
		} );
		// Seeds the log with its initial text; the first Enter appends to this text.
		logView.setHTML(  sb.toString() );
		
		inputBox.addClickHandler( new ClickHandler(){
			public void onClick( ClickEvent event){
				
			}
		});
		logView.setHorizontalAlignment( HasHorizontalAlignment.ALIGN_LEFT );
		// The log sits in a ScrollPanel so a long log scrolls within a fixed size.
		ScrollPanel sp = new ScrollPanel( logView );
		sp.setSize( StringDecoder.decode(""), StringDecoder.decode( "") );
		inputBox.setWidth( StringDecoder.decode(""));
		d.add( sp, DockPanel.CENTER );		
		d.add( inputBox, DockPanel.SOUTH);

		d.ensureDebugId( StringDecoder.decode("") );
		
		DecoratorPanel p = new DecoratorPanel();
		p.setWidget( d );
		
		RootPanel.get().add( p);
	}
	
}
