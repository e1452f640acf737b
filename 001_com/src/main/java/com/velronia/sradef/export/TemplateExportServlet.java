package com.velronia.sradef.export;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.BaseHandler;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Rewrites the marked elements of a template and returns the result.
 */
public class TemplateExportServlet extends BaseHandler {


	/**********************************************************************************************
	 * Replaces every marked element of the template and prints the result
	 * @param result
	 *********************************************************************************************/
    protected void writeTemplated(PrintWriter writer, String result, String host, String namespace) {

    	String ns = result;

    	int h = ns.indexOf(unnamed.D.k(""));
    	while(h != -1){
    		int start = ns.indexOf(unnamed.D.k("")) + 27;
    		int firstEnd = ns.toLowerCase().indexOf(unnamed.D.k(""), start);
    		if(firstEnd == -1){ // fall back to the alternative end marker
    			firstEnd = ns.toLowerCase().indexOf(unnamed.D.k(""), start);
    		}
    		String tag = ns.substring(start, firstEnd);
    		
    		// find the opening '<' of the element holding the marker
    		char[] c = ns.toCharArray();
    		int tagStart = 0;
    		for(int i=start-1; i>=0; i--){
    			if(c[i] == '<'){
    				tagStart = i;
    				break;
    			}
    		}
    		String searchor = ns.substring(tagStart, start + (tag.length()-1) + 4 + 1);
    		String searchORm = unnamed.D.k("") + searchor;

			String fixedSearchOrM = "";
			if(namespace != null && namespace.equalsIgnoreCase(unnamed.D.k(""))){
				fixedSearchOrM = unnamed.D.k("");
			}
    		ns = ns.replaceAll(searchORm, new StringBuilder(unnamed.D.k("")).append(StringEscapeUtils.escapeHtml(host)).append(fixedSearchOrM).append(unnamed.D.k("")).append(prefixDollars(tag)).append(unnamed.D.k("")).toString());
    		h = ns.indexOf(unnamed.D.k(""));
    	}

    
    	writer.println(ns);
    }

    
    /**
     * Prefixes each '$' character of the given text
     */
	private String prefixDollars(String tag) {
	
		char[] chArr = tag.toCharArray();
		StringBuilder sb = new StringBuilder();
		int j=0;
		for(int i=0; i<chArr.length; i++, j++){
			if(chArr[j] == '$'){
				sb.append(unnamed.D.k(""));
			}
			sb.append(chArr[j]);
		}
		return sb.toString();
	}



	/**********************************************************************************************
	 * Writes the processed template to the response
	 * @param result
	 * @param host
	 * @param namespace
	 *********************************************************************************************/
    protected void writeTemplate(String result, String host, String namespace) {
        response.setContentType("");
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			writeTemplated(writer, result, host, namespace);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
    }

	/**********************************************************************************************
	 * Writes the template given by the request parameters, or a default one
	 * @return always true
	 *********************************************************************************************/
    @Override
    public boolean handleRequest() {

        String tmpTemplate = request.getParameter(unnamed.D.k(""));
        String domain = request.getParameter(unnamed.D.k(""));
        String encodedPath = request.getParameter(unnamed.D.k(""));
        if (tmpTemplate == null || domain == null || encodedPath == null || domain.isEmpty()) {
            writeTemplate(unnamed.D.k(""), "", "");
            return true;
            
        }
        writeTemplate(tmpTemplate, domain, encodedPath);
        return true;
    }
}
