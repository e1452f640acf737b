package com.velronia.ajaxfe.client;

public interface ChoiceListener {

	void onChoiceText(int choice, String newName);

	void onChoice(int choice);

}
