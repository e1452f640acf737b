package com.velronia.journal;

/**
 * Receives the journal entries recorded by the journal manager.
 */
public interface JournalListener {
	/**
	 * Method called for a JournalEntry object. The listener must act upon the data received for this event.
	 * 
	 * @param entry the recorded entry
	 */
	public void onEvent (final JournalEntry entry);
	public String getFile ();
}
