package com.velronia.sradef.records;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExADMINPREF;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class EditorRows extends QueryResult {
	/*
	 * Constructor
	 */
	public EditorRows(Connection c) {
		super(c);
	}

	/*
	 * Checks the caption of the formatted editor row; true if there is no such row
	 */
	public boolean usesHtmlEditor() {
		if (getRowCount() == 0)
			return true;
		do {
			if (getCurrentRow().getPNAME()
					.equals(ExADMINPREF.USE_FORMATTED_EDITOR)) {
				return getCurrentRow().getPVALUE().equalsIgnoreCase(StringDecoder.decode(""));
			}
		} while (moveNext());
		return true;
	}

	/*
	 * Search for the formatted editor row and sets its value. If no row exists,
	 * it creates one. If the row exists it just needs to be modified.
	 * 
	 * @param val Value for the formatted editor row
	 * 
	 * @param connection Connection used for saving the row
	 * 
	 * @param sequence Sequence number for a newly created row
	 */
	public void saveEditorPreference(boolean val, Connection connection, Integer sequence) {

		// Check value
		String value = val ? "" : StringDecoder.decode("");

		// If there are no rows yet, just add a new one
		if (getRowCount() == 0) {
			ExADMINPREF cacheRow = new ExADMINPREF(connection) ;
			cacheRow.setPNAME(ExADMINPREF.USE_FORMATTED_EDITOR);
			cacheRow.setPVALUE(value) ;
			cacheRow.setSAID(sequence) ;
			try {
				cacheRow.insert();
				rows.add(cacheRow) ;
				cacheRow.setReadOnly();
			} catch (SQLException e) {
				LoggingFW.logMessage(40000, this, e.getMessage());
			}
			return;
		}
			
		// Search the rows and if found, change the value, otherwise add a new one
		do {
			if (getCurrentRow().getPNAME().equals(
					ExADMINPREF.USE_FORMATTED_EDITOR)) {
				// Set it to a new value
				String modifiedValue = val ? "" : StringDecoder.decode("");
				if (!getCurrentRow().getPVALUE().equalsIgnoreCase(modifiedValue)) {
					getCurrentRow().setDbConnection(connection);
					getCurrentRow().setPVALUE(modifiedValue);

					try {
						getCurrentRow().post();
					} catch (SQLException e) {
						LoggingFW.logError(40000, this, e.getMessage(), e);
					}
					getCurrentRow().setReadOnly();
					return;
				}
			}
		} while (moveNext());
		
		// If the row was not found, add a new one

		// Create the cache record
		ExADMINPREF cacheRow = new ExADMINPREF(connection);
		cacheRow.setPNAME(ExADMINPREF.USE_FORMATTED_EDITOR);
		cacheRow.setPVALUE(value);
		cacheRow.setSAID(sequence);

		// Save it back
		try {
			cacheRow.insert();
			rows.add(cacheRow) ;
			cacheRow.setReadOnly();
		} catch (SQLException e) {
			LoggingFW.logMessage(40000, this, e.getMessage());
		}
	}
}
