package com.velronia.ajaxfe.client;

/**
 * Receives the search parameters chosen by the user.
 */

public interface PublicLinkDialogHandler {

	void publicLinkDialogClosed(boolean restart, int sortColumn, boolean descending, String path, String selected, String queried, String startDate, String endDate, String filter, boolean isMac);

}
