/*
 * Maps a category name to a result string through one chain of exact, case-sensitive comparisons.
 */
package com.velronia.sradef.backup;

import unnamed.StringDecoder;

/**
 * Maps a business category name to its corresponding value.
 */


public class BusinessCategory {
	public static final  String	DOCTOR_TYPE = "Doctor";
	public static final  String	HANDYMAN_TYPE = "Handyman";
	public static final  String	PLUMBER_TYPE = "Plumber";
	public static final  String RESTAURANT_TYPE = "Restaurant";
	public static final  String CLEANING_SERVICE_TYPE = "CleaningService";
	public static final  String OTHER_TYPE = "Other";

	/**
	 * Example: "restaurant" in lower case matches nothing and yields OTHER_TYPE; only "Restaurant"
	 * maps to RESTAURANT_TYPE.
	 */
	public static String categorize (String type) {
		// Null or empty input returns OTHER_TYPE before any comparison, so no NullPointerException
		// occurs.
		if (type == null || type.length() == 0) {
			return OTHER_TYPE;
		}
		
		if (type.equals(DOCTOR_TYPE)) {
			// Four of the known names map to decoded values, while RESTAURANT_TYPE and OTHER_TYPE
			// map to themselves.
			return StringDecoder.decode("");
		} else if (type.equals(RESTAURANT_TYPE)) {
			return RESTAURANT_TYPE;
		} else if (type.equals(PLUMBER_TYPE)) {
			return StringDecoder.decode("");
		} else if (type.equals(HANDYMAN_TYPE)) {
			return StringDecoder.decode("");
		} else if (type.equals(CLEANING_SERVICE_TYPE)) {
			return StringDecoder.decode("");
		} else {				// Other
			return OTHER_TYPE;
		}
		
	}
}
