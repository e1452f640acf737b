/*
 * Receives a prompt's answer: the entered password, whether it was confirmed, and the source
 * number.
 */
package com.velronia.ajaxfe.client;

public interface PromptBoxHandler {
   public void handlerAnswerAfterPrompt(String password, boolean confirmed, int source);
}
