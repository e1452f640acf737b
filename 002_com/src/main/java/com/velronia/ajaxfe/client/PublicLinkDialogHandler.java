/*
 * Callback run when the dialog closes; it carries the restart flag, the sort column and order, the
 * path, the selection, the query, the date range, the filter and the isMac flag.
 */
package com.velronia.ajaxfe.client;

/**
 * Receives the settings chosen in a {@link PublicLinkDialog}.
 */

public interface PublicLinkDialogHandler {

	void publicLinkDialogClosed(boolean restart, int sortColumn, boolean descending, String path, String selected, String queried, String startDate, String endDate, String filter, boolean isMac);

}
