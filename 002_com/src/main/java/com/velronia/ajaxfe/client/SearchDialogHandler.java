/*
 * Receives a file search update: the file name, the session id, and the done and total counts.
 */
package com.velronia.ajaxfe.client;

public interface SearchDialogHandler {
   public void searchFiles (String fileName, String sessionId, long done, long total);
}
