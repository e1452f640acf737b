package com.velronia.sradef.web2;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds records for a request.
 */
public interface RecordFinder {
	
	/**
	 * Locates records matching the given parameters.
	 */
	public List<RecordInfo> findRecords(HttpServletRequest request, String str);

}
