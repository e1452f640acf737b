/*
 * Builds a history record by copying twenty values from an EventRow into the inherited EventData
 * fields, then derives display strings from them. The date string comes from the timestamp,
 * getCategory2 picks a label by hostName, and getDisplayPath picks a path by the prefix of
 * description, falling back to fixed strings. compareTo orders entries by timestamp.
 */
package com.velronia.wefmanager.branding;

import com.velronia.core.util.FileUtil;
import com.velronia.wefmanager.db.EventData;
import com.velronia.wefmanager.db.EventRow;

/**
 * Event data copied from an EventRow, ordered by timestamp.
 */

public class HistoryEntry extends EventData implements Comparable<HistoryEntry>{
	
	public String getFormattedDate() {
		// A missing timestamp yields a fixed string instead of reaching FileUtil.format.
		if (timestamp == null) {
			return unnamed.D.k("");
		}
		
		return FileUtil.format(timestamp.getTime());
	}


	/**
	 * eventRow must not be null, since the first getter call would then throw
	 * NullPointerException.
	 */
	public  HistoryEntry(EventRow eventRow) {
		timestamp 	= eventRow.getTimestamp();
		machine 	= eventRow.getMachine();
		category 	= eventRow.getCategory(); 
		sourceName	= eventRow.getSourceName(); 
		message 	= eventRow.getMessage(); 
		details 	= eventRow.getDetails(); 
		processId 	= eventRow.getProcessId(); 
		hostName 	= eventRow.getHostName(); 
		userName 	= eventRow.getUserName(); 
		sourceId 	= eventRow.getSourceId(); 
		eventName 	= eventRow.getEventName(); 
		description	= eventRow.getDescription(); 
		data 		= eventRow.getData(); 
		task 		= eventRow.getTask(); 
		eventType 	= eventRow.getEventType(); 
		channel 	= eventRow.getChannel(); 
		levelCode 	= eventRow.getLevelCode(); 
		opcode 		= eventRow.getOpcode(); 
		source 		= eventRow.getSource(); 
		recordId 	= eventRow.getRecordId(); 
	}


	/**
	 * Null is tested first so the later equals calls on hostName cannot throw; after that the
	 * branches are tried in order, the first match decides the string, and the final else covers
	 * any other name.
	 */
	public String getCategory2() {
		if (hostName == null) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else if (hostName.equals("")) {
			return unnamed.D.k("");
		} else {
			return unnamed.D.k("");
		}
	}
	

	public String getDisplayPath() {
		// A null description returns a plain empty literal rather than going through unnamed.D.
		if (description == null) {
			return "";
		}
		
		// Prefixes are tested in order and the first match wins, so a description matching several
		// prefixes takes the earliest branch.
		if (description.startsWith("")) {
			return unnamed.D.k("");
		} else if (description.startsWith("")) {
			return unnamed.D.k("");
		} else if (description.startsWith("")) {
			// This branch calls equals on hostName, so hostName must be non-null here; machine is
			// appended unless it is null or equals the fixed value, in which case a fixed suffix
			// is used.
			String displayPath = hostName.equals("") ? unnamed.D.k(""): unnamed.D.k("");
			return displayPath + ((machine == null || machine.equals(unnamed.D.k(""))) ? unnamed.D.k("") : machine);
	      } else if (description.startsWith("")) {
	    	// This local shadows the inherited userName field; the result is this fixed string
	    	// plus at most one suffix.
	    	String userName = unnamed.D.k("");
	    	// The search runs on the lower-cased description, and indexOf > 0 means a match at
	    	// position 0 does not count.
	    	if (description.toLowerCase().indexOf(unnamed.D.k("")) > 0) {
	    		return userName + unnamed.D.k("");
	    	} else if (description.toLowerCase().indexOf(unnamed.D.k("")) > 0) {
	    		return userName + unnamed.D.k("");
	    	}
	    	return userName;
	      } else if (description.startsWith("")) {
	        return unnamed.D.k("");
	      } else {
		    return unnamed.D.k("");
	      }
	}

	/**
	 * Compare two events based on their timestamps
	 */
	@Override
	public int compareTo(HistoryEntry o) {
		// When either timestamp is null the entries tie, so such entries compare equal to every
		// other entry.
		if (timestamp == null || o.timestamp == null) {
			return 0;
		}
		return timestamp.compareTo(o.timestamp);
	}

}
