package com.velronia.ajaxfe.client;

/**
 * What to do with the files that already exist in the target folder of a paste.
 */
public interface FileReplaceDialogHandler {
	public void pasteActionReplaceAllFiles( PasteOptions options );
	public void pasteActionAbortExistingFiles( PasteOptions options );
}
