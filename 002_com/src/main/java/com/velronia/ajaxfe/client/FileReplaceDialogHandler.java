/*
 * Receives the user's paste choice, abort on existing files or replace all, with its options.
 */
package com.velronia.ajaxfe.client;

public interface FileReplaceDialogHandler {

	void pasteActionAbortExistingFiles(PasteOptions options);

	void pasteActionReplaceAllFiles(PasteOptions options);

}
