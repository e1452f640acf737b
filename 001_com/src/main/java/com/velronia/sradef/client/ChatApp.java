/*
 * Builds a one-page chat view: a header on top, a scrolling HTML log in the middle and a text box
 * at the bottom, all wrapped in a decorator panel on the root panel. Pressing Enter in the box
 * appends a time stamp and the escaped message to the log's existing HTML, then clears the box.
 * The log is only held in the page's widgets, and nothing is sent anywhere.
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

public class ChatApp implements EntryPoint {

  /**
   * Created in the constructor, which runs before onModuleLoad, so the handlers added there can
   * use it.
   */
  TextBox input;
  private HTML chatLog = new HTML();
  
  
  /**
   * This is the entry point method.
   */
  public void onModuleLoad() {
	DockPanel dock = new DockPanel();
		
    dock.setStyleName(StringDecoder.decode(""));
    dock.setSpacing(4);
    
    dock.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

	HTML top = new HTML(StringDecoder.decode(""));
    dock.add(top, DockPanel.NORTH);
    
    final StringBuffer s = new StringBuffer();

    s.append(StringDecoder.decode(""));
  
    
    input.addKeyUpHandler(new KeyUpHandler() {
        public void onKeyUp(KeyUpEvent event) {
          // '\r' is key code 13, so only the Enter key adds a line to the log.
          if (event.getNativeKeyCode() == '\r') {
        	String oldLog = chatLog.getHTML();
            // The new line is built by reading back the whole log and concatenating onto it, so
            // the log only grows. Message text goes through htmlEscape because setHTML renders
            // markup: typing "<b>hi" shows those characters literally instead of bold text.
            String log = oldLog + StringDecoder.decode("") + new Time(System.currentTimeMillis()).toString() + StringDecoder.decode("") + SafeHtmlUtils.htmlEscape(input.getText());
            chatLog.setHTML(log);
            input.setText("");            
          }
        }
     });
    
    // Seeds the log with the header text from the buffer, so the first message is appended after
    // it.
    chatLog.setHTML(s.toString());
    
    input.addClickHandler( new ClickHandler() {
          @Override
        public void onClick(ClickEvent event) {
          }
    });
    
    chatLog.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
    final ScrollPanel scrollPanel = new ScrollPanel(chatLog);
    scrollPanel.setSize(StringDecoder.decode(""), StringDecoder.decode(""));  // width, height
    
    input.setWidth(StringDecoder.decode(""));
    dock.add(scrollPanel, DockPanel.CENTER);
    dock.add(input, DockPanel.SOUTH);
    dock.ensureDebugId(StringDecoder.decode(""));

    DecoratorPanel decPanel = new DecoratorPanel();
    decPanel.setWidget(dock);
    RootPanel.get().add(decPanel);

  }

  public ChatApp() {
    input = new TextBox();
  }
  
}
