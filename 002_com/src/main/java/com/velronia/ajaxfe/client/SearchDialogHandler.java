package com.velronia.ajaxfe.client;

/**
 * Runs the search asked for in a {@link SearchDialog}.
 */
public interface SearchDialogHandler {
	public void searchFiles( String fileName, String extra, long startTime, long endTime );
}
