package com.velronia.wefmanager.client;

/**
 * Interface used to push status updates to the application.
 */
public interface StatusListener {

    /**
     * Used to display a message in the application.
     */
    public void showMessage(String message, boolean error);

    /**
     * Refreshes the displayed information.
     */
    public void refresh();

    /**
     * Enables and disables user interface functionality.
     */
    public void setBusy(boolean busy);
}
