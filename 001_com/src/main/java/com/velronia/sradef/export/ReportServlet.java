/*
 * Answers a request by writing one of several listings straight to the response: session key rows,
 * hierarchy rows, one page record with its rendered form, uploaded files, the template list or one
 * template's details. handleRequest resolves the profile and picks a write method from the action
 * parameter. With no action it writes the session key listing. Each write method sets the content
 * type, wraps the response output stream in a PrintWriter, calls its print method and flushes.
 * Each print method begins with three println calls, the middle one a blank line, and reads the
 * inherited request, response and connection fields.
 */
package com.velronia.sradef.export;

import com.velronia.commons.util.FileUtil2;
import com.velronia.logging.Logger2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.handlers.FileUploadAction;
import com.velronia.sradef.records.HierarchyBuilder;
import com.velronia.sradef.records.PageRecord;
import com.velronia.sradef.records.SessionKeys;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

public class ReportServlet extends BaseHandler {

    /**
     * Empty string with several uses: it is printed as a blank line, used as the request parameter
     * name, passed as a path argument and used as the fallback for null record fields.
     */
    private static final String EMPTY_TEXT = "";

	/**
	 * Looks up a template from a request parameter and prints its details. A null template is
	 * handled in printEntryDetails, which prints one line and returns early.
	 */
	protected void writeEntry() {

    	String entryPath = request.getParameter(unnamed.D.k(""));
        Template e = TemplateRegistry.getInstance().findTemplate(entryPath);
        response.setContentType(unnamed.D.k(""));
        try {
        	// The writer is flushed but not closed. Without the flush, text held in the
        	// PrintWriter's internal buffer would never reach the response stream.
        	PrintWriter writer = new PrintWriter(response.getOutputStream());
			printEntryDetails(writer, e);
			writer.flush();
		} 
        catch (IOException e1) {
            // Only the message is logged, at level 40000, and the stack trace is dropped. Any
            // output already written stays in the response.
            LoggingFW.log(40000, this, e1.getMessage());
		}
	}
    
    /**
     * Writes the specified event
     */
    protected void writeEvent(String keyWordMatch, String profile) {

        response.setContentType(unnamed.D.k(""));
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			printEventDetails(writer, keyWordMatch, profile);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
    }

    /**
     * Prints one line per HierarchyBuilder row loaded for the resolved profile. Each line joins
     * the row's width, code, hint and label between fixed separators.
     */
    protected void printSearchRows(PrintWriter pw, String profile) {
    	
    	pw.println(unnamed.D.k(""));
    	pw.println(EMPTY_TEXT);
    	pw.println(unnamed.D.k(""));    	
    	try {
    		HierarchyBuilder hb = new HierarchyBuilder(connection);

    		// resolveDirectory rewrites the profile before it is used as the load key. The
    		// reassignment only affects this method's local copy.
    		profile = PageProcessor.resolveDirectory(profile); 
    		// The do-while below reads current() before the first moveNext. It therefore relies on
    		// load leaving the builder on its first row whenever the returned count is positive.
    		int count = hb.load(profile + unnamed.D.k(""));
    		// A zero or negative count prints no rows, but execution still reaches the closing
    		// println.
    		if(count <= 0){
    			// NO entries found
    		}
    		else{
    			do{
    				// Width and code go through toString, so a null in either would throw. Hint
    				// and label are concatenated directly and print as "null" when missing.
    				pw.println(unnamed.D.k("")+
    				hb.current().getWidth().toString()+unnamed.D.k("")+
    				hb.current().getCode().toString()+unnamed.D.k("")+
    				hb.current().getHint()+unnamed.D.k("")+
    				hb.current().getLabel()+unnamed.D.k("")
    						);
    			}while(hb.moveNext());
    		}
		} 
    	catch (SQLException e) {
    		// A SQL failure is logged with its stack trace. Rows already printed remain, and the
    		// closing line is still written after the catch.
    		LoggingFW.logWithException(40000, this, e.getMessage(), e);
    	}

    	pw.println(unnamed.D.k(""));
	}
    
	/**
	 * Writer for the default action, taken when the action parameter is absent. It prints the
	 * session key rows for the profile.
	 */
	protected void writeRows(String profile) {

        response.setContentType(unnamed.D.k(""));
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			printRows(writer, profile);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
	}


    /**
     * Prints the session key rows of the profile
     */
    protected void printRows(PrintWriter pw, String profile) {
    	
    	pw.println(unnamed.D.k(""));
    	pw.println(EMPTY_TEXT);
    	pw.println(unnamed.D.k(""));    	
    	try {
			SessionKeys es = new SessionKeys(connection);
			profile = PageProcessor.resolveDirectory(profile); 
			// Uses the same load, current and moveNext sequence as printSearchRows, but on
			// SessionKeys, keyed by the resolved profile alone.
			int count = es.load(profile);
			if(count <= 0){
				// NO entries found
			}
			else{
				do{
					// Each row carries the key, the value, the last access value passed through
					// getTime, and the session id. Key and last access are dereferenced, so a null
					// in either would throw.
					pw.println(unnamed.D.k("")+
					es.current().getKey().toString()+unnamed.D.k("")+
					es.current().getValue()+unnamed.D.k("")+
					es.current().getLastAccess().getTime()+unnamed.D.k("")+
					es.current().getSessionId()+unnamed.D.k("")
					);
					
				}while(es.moveNext());
			}
		} 
    	catch (SQLException e) {
    		LoggingFW.logWithException(40000, this, e.getMessage(), e);
		}

    	pw.println(unnamed.D.k(""));
	}

	/**
	 * Private and called only from handleRequest. It writes the full template list.
	 */
	private void writeEntries() {

        response.setContentType(unnamed.D.k(""));
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			printEntryList(writer);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
	}


    /**
     * Prints the details of the specified template
     * @param pw 
     * @param e 
     */
    protected void printEntryDetails(PrintWriter pw, Template e) {
    	
    	pw.println(unnamed.D.k(""));
    	pw.println(EMPTY_TEXT);
    	pw.println(unnamed.D.k(""));    	
    	
    	// With no template, one line is printed and the method returns before its closing println.
    	if(e == null){
    		pw.println(unnamed.D.k(""));
    		return;
    	}
    	File resources[];
		try {
			// describeFile can throw IOException. A throw skips the remaining file lines and the
			// resources listing, but the closing println after the catch still runs.
			pw.println(unnamed.D.k("")+FileUtil2.describeFile(e.getHeaderFile())+unnamed.D.k(""));
			pw.println(unnamed.D.k("")+FileUtil2.describeFile(e.getFooterFile())+unnamed.D.k(""));
			pw.println(unnamed.D.k("")+FileUtil2.describeFile(e.getCenterBodyFile())+unnamed.D.k(""));
			pw.println(unnamed.D.k("")+FileUtil2.describeFile(e.getMetaFile())+unnamed.D.k(""));
			resources = e.getResourcesDirectory().listFiles(); // Get all the files
			// Prefix built from the admin email setting, fixed separators and the template
			// directory's name. The loop below prepends it to each resource file name.
			String serverName = ServerConfig.getInstance().getAdminEmail() + unnamed.D.k("") + e.getDirectory().getName() + unnamed.D.k("");
			
			pw.println(unnamed.D.k(""));
			for(int i=0; i<resources.length; i++){
		    	pw.println(unnamed.D.k("")+serverName+resources[i].getName()+unnamed.D.k(""));
		    }
			pw.println(unnamed.D.k(""));
			
		} 
		catch (IOException e1) {
			LoggingFW.logWithException(40000, this, e1.getMessage(), e1);
		}

    	pw.println(unnamed.D.k(""));
    	
	}
    
    /**
     * Prints the list of templates
     * @param pw 
     */
    private void printEntryList(PrintWriter pw) {
    	
    	pw.println(unnamed.D.k(""));
    	pw.println(EMPTY_TEXT);
    	pw.println(unnamed.D.k(""));    	

    	// Passes a null prefix to listTemplatesWithPrefix. The raw List is cast to Template
    	// element by element.
    	List list = TemplateRegistry.getInstance().listTemplatesWithPrefix(null);
    	for(int i=0; i<list.size(); i++){
    		// One line per template: name, main category, sub category and directory path, each
    		// followed by two separators except the last.
    		pw.println(unnamed.D.k("")+
    		((Template)list.get(i)).getTemplateName() +unnamed.D.k("")+unnamed.D.k("")+
    		((Template)list.get(i)).getMainCategory() +unnamed.D.k("")+unnamed.D.k("")+
    		((Template)list.get(i)).getSubCategory() +unnamed.D.k("")+unnamed.D.k("")+
    		((Template)list.get(i)).getDirectory().getPath() +unnamed.D.k(""));

    	}
    	pw.println(unnamed.D.k(""));
	}
	
    
    /** 
     * Entry point. It decides which action to take
     */
    @Override
    public boolean handleRequest() {

    	// A missing or blank profile parameter falls back to SiteManager.readHeaderFor on the same
    	// request.
    	String profile = request.getParameter(EMPTY_TEXT);
    	if(profile == null || profile.trim().length() == 0){
        	profile = SiteManager.getInstance().readHeaderFor(request);
    	}
        String recId = request.getParameter(EMPTY_TEXT);
        String action = request.getParameter(unnamed.D.k(""));
        // A null action gives the session key listing. An action that matches none of the five
        // branches writes nothing, and the method still returns true.
        if (action == null){
            writeRows(profile); // Default action = listing
        }
        else{
        	if(action.equals(unnamed.D.k(""))){ // Get one event record as per the specified ID (recId)
        		try{
        			// parseInt only validates recId, and its result is discarded. For example,
        			// "12" passes, while "12a" or a null recId throws NumberFormatException and
        			// leads to an alert and a redirect instead of output.
        			Integer.parseInt(recId);
    				writeEvent(profile, recId);
        		}
        		catch(NumberFormatException nfe){
        			setAlertAndRedirect(unnamed.D.k(""), unnamed.D.k(""));
        		}
        	}
        	else if(action.equals(unnamed.D.k(""))){
        		writeSearchRows(profile);
        	}
        	else if(action.equals(unnamed.D.k(""))){
        		writeFiles(profile);
        	}
        	else if(action.equals(unnamed.D.k(""))){
        		writeEntries();
        	}
        	else if(action.equals(unnamed.D.k(""))){
        		writeEntry();
        	}
        }
        // Every path returns true, whatever was written.
        return true;
    }
    
    
    /**
     * Prints the specified record's details
     * @param pw 
     * @param keyWordMatch 
     * @param profile 
     */
    protected void printEventDetails(PrintWriter pw, String keyWordMatch, String profile) {
    	
    	pw.println(unnamed.D.k(""));
    	pw.println(EMPTY_TEXT);
    	pw.println(unnamed.D.k(""));    	

    	
    	PageProcessor np = new PageProcessor();
    	// findPage selects the record from the connection, profile and match text. Author,
    	// keywords and comment fall back to EMPTY_TEXT when null, while title, file name and
    	// content are concatenated as they are.
    	PageRecord eventRec = np.findPage(connection, profile, keyWordMatch);
		pw.println(unnamed.D.k("")+eventRec.getTitle()+unnamed.D.k(""));
		pw.println(unnamed.D.k("")+eventRec.getCreatedDate().getTime()+unnamed.D.k(""));
		pw.println(unnamed.D.k("")+(eventRec.getAuthor() == null ? EMPTY_TEXT : eventRec.getAuthor())+unnamed.D.k(""));
		pw.println(unnamed.D.k("")+(eventRec.getKeywords() == null ? EMPTY_TEXT : eventRec.getKeywords())+unnamed.D.k("")); 
		pw.println(unnamed.D.k("")+eventRec.getModifiedDate().getTime()+unnamed.D.k(""));
		pw.println(unnamed.D.k("")+eventRec.getFileName()+unnamed.D.k(""));
		pw.println(unnamed.D.k("")+(eventRec.getComment() == null ? EMPTY_TEXT : eventRec.getComment())+unnamed.D.k(""));
		pw.println(unnamed.D.k("")+eventRec.getContent()+unnamed.D.k(""));
		// renderPage is called with false and a null last argument, and the rendered page is
		// printed as the final field.
		pw.println(unnamed.D.k("")+np.renderPage(connection, eventRec, false, request, null)+unnamed.D.k(""));

    	pw.println(unnamed.D.k(""));
	}

    /**
     * Prints the uploaded file names of the profile with their modification times
     * @param pw 
     * @param profile 
     */
    protected void printFileListing(PrintWriter pw, String profile) {
    	
    	pw.println(unnamed.D.k(""));
    	pw.println(EMPTY_TEXT);
    	pw.println(unnamed.D.k(""));  
    	File folder;
    	
    	// The folder path comes from getProfilePath with EMPTY_TEXT and the profile. If the folder
    	// is missing, one line is printed and the method returns before the closing println.
    	folder = new File(new FileUploadAction().getProfilePath(EMPTY_TEXT, profile));
    	if(!folder.exists()){
    		pw.println(unnamed.D.k(""));
    		return;
    	}
    	
    	File[] listOfFiles = folder.listFiles(); 
    	for (int i = 0; i < listOfFiles.length; i++) {
    		File file = listOfFiles[i];
    		// Each line joins the upload path prefix, the file name and lastModified, which is
    		// milliseconds since the epoch, or 0 if the time cannot be read.
    		pw.println(unnamed.D.k("")+new FileUploadAction().getUploadPath(EMPTY_TEXT, false, request)+file.getName()+unnamed.D.k("")+file.lastModified()+unnamed.D.k(""));
    	}
    	pw.println(unnamed.D.k(""));
	}



	
	/**
	 * @param profile
	 */
	protected void writeSearchRows(String profile) {

        // Same write pattern as writeRows, but around printSearchRows.
        response.setContentType(unnamed.D.k(""));
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			printSearchRows(writer, profile);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * @param profile
	 */
	protected void writeFiles(String profile) {

        // Same write pattern, but around printFileListing for the profile's upload folder.
        response.setContentType(unnamed.D.k(""));
        PrintWriter writer;
		try {
			writer = new PrintWriter(response.getOutputStream());
			printFileListing(writer, profile);
			writer.flush();
			
		} 
		catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
		}
	}
}
