/*
 * Drives the file manager's GWT dialogs in a browser-backed test. Each test builds a dialog with a
 * handler from the inner classes below, shows it, clicks its buttons or types into it through the
 * DOM, and checks what the handler recorded. The handlers write into fields of the test, so those
 * fields are the only channel between a dialog and the assertions; tests that expect no call set
 * the field first.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.dom.client.ButtonElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.DialogBox;

/** The file manager's input box as its entry point uses it: the answer reaches the handler with the question's id. */
public class AjaxFileExplorerGwtTest extends GWTTestCase {

	private int answeredId;
	private String answeredText;

	@Override
	public String getModuleName() {
		// Names the GWT module whose classes the test compiles and runs against.
		return "com.velronia.ajaxfe.AjaxFileExplorer";
	}

	private final class Answers implements InputBoxHandler {
		public void inputBoxOkClicked(int id, String text) { answeredId = id; answeredText = text; }
		/**
		 * Cancel stores the negated id, so one field tells OK for id 3 (3) apart from cancel (-3).
		 */
		public void inputBoxCancelClicked(int id) { answeredId = -id; }
	}

	private String note;

	private final class Notes implements PromptBoxHandler {
		public void handlerAnswerAfterPrompt(String answer, boolean answerFlag, int promptId) {
			// Joins id, flag and answer with '#', as in "6#true#new note", so one string
			// comparison checks all three.
			note = promptId + "#" + answerFlag + "#" + answer;
		}
	}

	private String message;
	private String downloaded;

	private final class Versions implements VersionDialogHandler {
		public void showMessage(String title, String text) { message = text; }
		public void downloadVersionedFile(String fileName, int versionNumber, String password) {
			downloaded = fileName + "#" + versionNumber + "#" + password;
		}
	}

	/**
	 * Three versions in the given order; the download test picks index 1 and expects version 2.
	 */
	private static FileVersionHolder versions(boolean encrypted) {
		FileVersionHolder holder = new FileVersionHolder();
		holder.setFileName("report.txt");
		holder.setEncrypted(encrypted);
		holder.setFiles(new VersionedFile[] { new VersionedFile(Integer.MAX_VALUE, "today", "2 KB"),
				new VersionedFile(2, "yesterday", "1 KB"), new VersionedFile(1, "last week", "1 KB") });
		holder.setTotalFiles(3);
		return holder;
	}

	private static void clickButton(DialogBox dialog, int index) {
		// Buttons are found by their order in the dialog's DOM: in these tests index 0 is OK, and
		// index 1 is Cancel or, in the version dialog, download.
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
		// Reset so the assertion below shows that OK with empty text reached no handler.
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

	public void testVersionDialogDownloadsTheChosenVersion() {
		FileVersionDialog dialog = new FileVersionDialog(versions(false), new Versions(), null, "user", "session");
		dialog.show();
		// Picks the second entry before clicking download; no password was typed, so the expected
		// string ends with an empty password.
		SelectElement.as(dialog.getElement().getElementsByTagName("select").getItem(0)).setSelectedIndex(1);
		clickButton(dialog, 1);
		assertEquals("report.txt#2#", downloaded);
		assertFalse(dialog.isShowing());
	}

	public void testVersionDialogOfEncryptedFileAsksForThePassword() {
		downloaded = null;
		message = null;
		FileVersionDialog dialog = new FileVersionDialog(versions(true), new Versions(), null, "user", "session");
		dialog.show();
		// Download without a password: a message must appear, nothing downloads, and the dialog
		// stays open.
		clickButton(dialog, 1);
		assertNotNull(message);
		assertNull(downloaded);
		assertTrue(dialog.isShowing());
	}

	public void testDeleteQuestionAndNotePromptAnswerWithTheirIds() {
		answeredId = 0;
		QuestionBox question = new QuestionBox(new Answers(), 3, "Delete", "a.txt");
		question.show();
		clickButton(question, 1);
		assertEquals(-3, answeredId);
		question = new QuestionBox(new Answers(), 3, "Delete", "a.txt");
		question.show();
		clickButton(question, 0);
		assertEquals(3, answeredId);
		assertFalse(question.isShowing());

		PromptBox prompt = new PromptBox(new Notes(), true, 6, "Note", "a.txt", "old note", false);
		prompt.show();
		InputElement text = InputElement.as(prompt.getElement().getElementsByTagName("input").getItem(0));
		text.setValue("new note");
		// Key code 13 is Enter; a key-up of Enter submits the prompt without any click.
		NativeEvent enter = Document.get().createKeyUpEvent(false, false, false, false, 13);
		text.dispatchEvent(enter);
		assertEquals("6#true#new note", note);
		assertFalse(prompt.isShowing());
	}
}
