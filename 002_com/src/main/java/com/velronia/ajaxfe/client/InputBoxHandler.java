/*
 * Receives an input box's result: the entered name on OK, or the cancellation, each with the
 * choice value.
 */
package com.velronia.ajaxfe.client;

public interface InputBoxHandler {

	void inputBoxOkClicked(int choice, String newName);

	void inputBoxCancelClicked(int choice);

}
