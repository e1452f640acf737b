package com.velronia.ajaxfe.client;

/**
 * Answer of a {@link PromptBox}.
 */
public interface PromptBoxHandler {
	public void handlerAnswerAfterPrompt( String answer, boolean answerFlag, int promptId );
}
