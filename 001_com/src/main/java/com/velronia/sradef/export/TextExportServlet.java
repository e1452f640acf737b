/*
 * Runs FileUtil2.applyReplacement with three request parameters and either writes the result into
 * an XML-escaped page or forwards it. When any of the three inputs is missing, handleRequest
 * forwards to a fixed target instead. A download flag matching a fixed value, ignoring case,
 * selects writeContent. writeContent wraps the response stream, calls printPage and flushes.
 */
package com.velronia.sradef.export;

import com.velronia.commons.util.FileUtil2;
import com.velronia.logging.Logger2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.BaseHandler;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Runs FileUtil2.applyReplacement() on the request parameters and returns the result.
 */
public class TextExportServlet extends BaseHandler {

    private static final String EMPTY_TEXT = "";

	/**********************************************************************************************
	 * Writes the result back 
	 * @param result
	 *********************************************************************************************/
    protected void writeContent(String result) {

        response.setContentType(unnamed.D.k(""));
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			printPage(writer, result);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
    }

	/**********************************************************************************************
	 * Prints the page containing the result
	 * @param writer
	 *********************************************************************************************/
    protected void printPage(PrintWriter writer, String result) {

    	writer.println(unnamed.D.k(""));
    	writer.println(EMPTY_TEXT);
    	writer.println(unnamed.D.k(""));
    	
    	// escapeXml turns characters such as & and < into entities, so the replaced text is
    	// embedded as text rather than markup.
    	writer.println(unnamed.D.k("")+StringEscapeUtils.escapeXml(result)+unnamed.D.k(""));
    	writer.println(unnamed.D.k(""));
    }


	/**********************************************************************************************
	 * Applies the replacement and either writes the result or forwards it
	 * @return always true
	 *********************************************************************************************/
    @Override
    public boolean handleRequest() {

        String toReplace = request.getParameter(unnamed.D.k(""));
        String newText = request.getParameter(unnamed.D.k(""));
        String tmpFile = request.getParameter(unnamed.D.k(""));
        String downloadFlag = request.getParameter(unnamed.D.k(""));
        // Only null counts as missing here, so an empty parameter still goes on to the
        // replacement.
        if (toReplace == null || newText == null || tmpFile == null) {
            forwardWithoutParams(unnamed.D.k(""));
            return true;
        }
        String result = FileUtil2.applyReplacement(tmpFile, toReplace, newText, true);
        // When the flag is missing or does not match, the replaced text itself is passed to
        // forwardWithoutParams.
        if(downloadFlag != null && downloadFlag.equalsIgnoreCase(unnamed.D.k(""))){
        	writeContent(result);
        }else{
            forwardWithoutParams(result);
        }
        return true;
    }
}
