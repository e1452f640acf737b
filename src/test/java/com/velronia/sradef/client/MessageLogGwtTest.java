/*
 * Loads the MessageLog module, types a line holding HTML tags into the input box and fires Enter
 * on it.
 */
package com.velronia.sradef.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

/** The message log: a line typed and sent with Enter lands in the log, escaped. */
public class MessageLogGwtTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		// The name given here is the GWT module the test runs in.
		return "com.velronia.sradef.MessageLog";
	}

	public void testEnterAddsEscapedLine() {
		MessageLog log = new MessageLog();
		log.onModuleLoad();
		log.inputBox.setText("hello <b>world</b>");
		// Key code 13 is Enter, sent as a key-up event, so MessageLog must act on the key's
		// release.
		NativeEvent enter = Document.get().createKeyUpEvent(false, false, false, false, 13);
		DomEvent.fireNativeEvent(enter, log.inputBox);
		String html = RootPanel.get().getElement().getInnerHTML();
		// The tags must appear as entities rather than markup, and the box must be empty after
		// sending.
		assertTrue(html, html.contains("hello &lt;b&gt;world&lt;/b&gt;"));
		assertEquals("", log.inputBox.getText());
	}
}
