package com.velronia.ajaxfe.client;

import com.google.gwt.dom.client.ButtonElement;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.DialogBox;

/** The file manager's input box as its entry point uses it: the answer reaches the handler with the question's id. */
public class AjaxFileExplorerGwtTest extends GWTTestCase {

	private int answeredId;
	private String answeredText;

	@Override
	public String getModuleName() {
		return "com.velronia.ajaxfe.AjaxFileExplorer";
	}

	private final class Answers implements InputBoxHandler {
		public void inputBoxOkClicked(int id, String text) { answeredId = id; answeredText = text; }
		public void inputBoxCancelClicked(int id) { answeredId = -id; }
	}

	private static void clickButton(DialogBox dialog, int index) {
		ButtonElement.as(dialog.getElement().getElementsByTagName("button").getItem(index)).click();
	}

	public void testInputBoxHandsOnTextWithItsId() {
		InputBox box = new InputBox(new Answers(), 2, "Rename", "New name", "report.txt");
		box.show();
		clickButton(box, 0);
		assertEquals(2, answeredId);
		assertEquals("report.txt", answeredText);
		assertFalse(box.isShowing());
	}

	public void testInputBoxRefusesEmptyText() {
		answeredId = 0;
		InputBox box = new InputBox(new Answers(), 1, "New folder", "Name", "");
		box.show();
		clickButton(box, 0);
		assertEquals(0, answeredId);
		assertTrue(box.isShowing());
		clickButton(box, 1);
		assertEquals(-1, answeredId);
		assertFalse(box.isShowing());
	}
}
