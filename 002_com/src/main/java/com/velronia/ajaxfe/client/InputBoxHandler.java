package com.velronia.ajaxfe.client;

/**
 * Answers of an {@link InputBox}, {@link QuestionBox} or {@link ChoiceBox}; the id tells which question was asked.
 */
public interface InputBoxHandler {
	public void inputBoxOkClicked( int id, String text );
	public void inputBoxCancelClicked( int id );
}
