/*
 * Shows the last lines of a log file, optionally filtered, by reading them with LastLinesReader
 * into a list that is passed to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.LastLinesReader;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class AuditLogs extends SynaManHandler {
	
	@Override
	public boolean handle() {
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][]{ {"", "app"}, { StringDecoder.decode(""), StringDecoder.decode(""), }, });

		String filter = request.getParameter(StringDecoder.decode(""));
		// Default of 100 lines applies when the parameter is missing or not numeric; checking
		// isNumeric first keeps parseInt from seeing bad input.
		int lineCount = 100;
		if ( FileUtil2.isNumeric(request.getParameter(StringDecoder.decode(""))))
			lineCount = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		LastLinesReader reader = new LastLinesReader(StringDecoder.decode(""));
		// Capacity 200 is only a sizing hint; the list grows as needed.
		ArrayList<String> list = new ArrayList<String>(200);
		reader.readLastLinesInto(lineCount, filter, true, list);
		request.setAttribute(StringDecoder.decode(""), list);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
}
