package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.records.HierarchyBuilder;
import com.velronia.sradef.records.PageRecord;
import com.velronia.sradef.records.RecordFinder;
import com.velronia.sradef.records.Session2;
import com.velronia.sradef.export.BasePage;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.util.HtmlFormatter;
import com.velronia.util.common.TextUtil;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.common.text.TextParser;
import com.velronia.util.common.text.Token;
import com.velronia.commons.exception.InvalidInputException;

import strings.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles creating, editing, cancelling and publishing pages.
 */
public class PageEditController extends BaseHandler {

	/**
	 * Limit for the row count of a session without a user id before a new page form is shown.
	 */
	public static final int MAX_RETRIES = 10; 
	
	/**
	 * Action code for validateAndSave()
	 */
	private static final int ERROR_CANT_FIND_PAGE		    	= -2; //Indicates that page was not found
	private static final int ERROR_NO_PERMISSION	    		= -1; //Indicates that user does not have permission to publish the page
	private static final int ERROR_DURING_PARSING				= -3; //Indicates that the page key is not a number
	private static final int ERROR_DURING_DATABASE_OPERATION	= -4; //Indicates that there was a database error during loading or saving page
	
    /**
     * Publishes a page after checking that it may be published for the given root.
     * @param processor
     * @param owner
     * @param pageKey
     * @return 
     * return 1 	- success<br>
     * return -1 	- no permission<br>
     * return -2 	- page not found<br>
     * Return -3 	- page key is not a number<br>
     * return -4	- Error during database operation<br>
     */
    private int validateAndSave(PageProcessor processor, String owner, String pageKey){
        
    	PageRecord pageRecord = new PageRecord(connection);
		try {
			boolean pageFound = pageRecord.load(new Integer(pageKey));
			if(!pageFound) {
				return ERROR_CANT_FIND_PAGE;
			}
		
	        boolean ok = true;
	        if(ServerConfig.getInstance().isUrlPathEnabled()){
	            if(!SiteManager.getInstance().isAdministrator(request)) {
	                if(!owner.equals(pageRecord.getUrlPath())) {
	                	ok = false;
	                }
	            }
	        }
	        
	        // If not ok then user does not have permission to publish the page
	        if(!ok) {
	        	return ERROR_NO_PERMISSION;
	        }
	        processor.publish(pageKey, owner);			
		
			pageRecord.markPublished();
			return 1;
			
		} catch(NumberFormatException e) {
			return ERROR_DURING_PARSING;
			
		}catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return ERROR_DURING_DATABASE_OPERATION;
		}
    }    
    
    /**
     * Checks if the session has reached the maximum number of pages 
     * that can be created.
     * If the limit has been reached then it returns false and redirects.
     * @return 
     */
    private boolean checkRetryLimit(){
        Session2 session = SiteManager.getInstance().getSession(request);
        
        if(session.isPrivileged()){
            return true;
        }
        
        if(session.getUserId().equals("")){
            if(session.countRows(connection)>= MAX_RETRIES){
                redirectTo(StringDecoder.decode(""));
                return false;
            }
        }
        return true;
    }    
    
	/**
	 * Inserts a new page with the specified parameters.
	 * @param conn
	 * @param urlPath
	 * @param title
	 * @param keywords
	 * @param menuName
	 * @param body
	 * @param parentKey
	 * @param fileName
	 * @param sortOrder
	 * @return page key if successfully created. Otherwise it returns -1;
	 */
	public static int insertPage(Connection conn, String urlPath, String title, String keywords, String menuName, 
			String body, String parentKey,
			String fileName, int sortOrder){
		
		PageRecord pageRecord = new PageRecord(conn);
		pageRecord.setTitle(title);
		pageRecord.setMenuName(menuName);
		pageRecord.setKeywords(keywords);
		pageRecord.setParentKey(new Integer(parentKey));
		pageRecord.setFileName(fileName);
		pageRecord.setSortOrder(new Integer(sortOrder));
		if(ServerConfig.getInstance().isUrlPathEnabled()){
            if(urlPath == null || urlPath.length()==0){
                pageRecord.setUrlPath(null);
            }else {
                pageRecord.setUrlPath(urlPath);
            }
		}else{
		    pageRecord.setUrlPath(null);
		}
		if(!pageRecord.insert()) {
			return -1;
		}
		
		int key = pageRecord.getPageKey();
		new PageProcessor().saveSource(key, body, urlPath);
		
		return key;
	}
	
	/**
	 * Updates an existing page with the values submitted in the request.
	 * @param root
	 */
	private void updatePage(String root) {
		String pageKey = request.getParameter(StringDecoder.decode(""));
		
		// Validate the page key
		int intpageKey;
		try{
			intpageKey = Integer.parseInt(pageKey);
		}catch(NumberFormatException e){
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
			return;
		}		
		
        if(!validateForm()){
            return;
        }
		
		String title		= request.getParameter(StringDecoder.decode(""));
		
		String fileName 	= request.getParameter(StringDecoder.decode(""));
		
		PageRecord pageRecord = new PageRecord(connection);
		
		// Validate the page key
		try{
			boolean found = pageRecord.load(new Integer(intpageKey));
			if(!found){
				setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
				return;
			}
		}catch(SQLException e){
			resetReturnUrl();
			return;
		}
		
		// Only an administrator may update a page of another root
		if(ServerConfig.getInstance().isUrlPathEnabled() && !SiteManager.getInstance().isAdministrator(request)
				&& !root.equals(pageRecord.getUrlPath())){
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
			return;
		}
		
	    if(!checkDuplicateTitle(title, fileName, root, pageRecord)){
	        return;
	    }
		
		try{
			int order =0;
			if(TextUtil.isNumber(request.getParameter(StringDecoder.decode("")))){
				order = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
			}else{
				order = 0;
			}
			pageRecord.setTitle(title);
			
			// Check if file name is different from the one on DB
			// If so, the fetch another one
			if(!pageRecord.getFileName().equals(fileName)) {
				pageRecord.setFileName(generateUniqueName(fileName, title, root));
			}
			
			pageRecord.setParentKey(Integer.valueOf(Integer.parseInt(request.getParameter(StringDecoder.decode("")))));
			pageRecord.setModified(new Timestamp(System.currentTimeMillis()));
			pageRecord.setSortOrder(new Integer(order));
			
            if(ServerConfig.getInstance().isUrlPathEnabled()){
                if(root == null || root.length()==0){
                    pageRecord.setUrlPath(null);
                }else {
                    pageRecord.setUrlPath(root);
                }
            }else{
                pageRecord.setUrlPath(null);
            }
			
			pageRecord.update();
	
			String body = request.getParameter(StringDecoder.decode(""));
			if(request.getParameter(StringDecoder.decode("")).equals("")){
				HtmlFormatter f = new HtmlFormatter();
				body = f.toBodyHtml(body);
                body = BasePage.stripMarkers(body);
			}
			
			new PageProcessor().saveSource(intpageKey, body, root);
			request.setAttribute(StringDecoder.decode(""), pageKey);
			dispatcher.forward(StringDecoder.decode(""), request, response);
			
		}catch(SQLException e){
			LoggingFW.log(40000,this, new StringBuilder(StringDecoder.decode("")).append(intpageKey).toString(),e);
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
		}
		
	}	
	
    /**
	 * Loads page information from database.
	 * It also regenerates file content based on user source.
	 * @param root 
	 * @param fromEditor - true to take the editor mode from the request; false to use the default mode (first load) 
	 */
	private void loadEditForm(String root, boolean fromEditor) {
		String pageKey = request.getParameter(StringDecoder.decode(""));
		
		int intpageKey;
		try {
			intpageKey = Integer.parseInt(pageKey);
			
		} catch(NumberFormatException e) {
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
			return;
		}
		
		PageRecord pageRecord = new PageRecord(connection);
		
		try {
			pageRecord.load(new Integer(intpageKey));
			
		} catch(NumberFormatException e){
			LoggingFW.log(40000,this,StringDecoder.decode(""),e);
			return;
			
		} catch(SQLException e){
			LoggingFW.log(40000,this,new StringBuilder(StringDecoder.decode("")).append(intpageKey).toString(),e);
			return;
		}
		
		PageProcessor processor = new PageProcessor();
		String editor = Settings.getInstance().get(StringDecoder.decode(""));
		
		RecordFinder recordFinder = (RecordFinder)request.getSession().getAttribute("");
		if(recordFinder!=null && recordFinder.getAccount()!=null){
			editor = recordFinder.getAccount().usesVisualEditor() ? "" : "";
		}
		
		if(fromEditor) {
			editor = request.getParameter(StringDecoder.decode(""));
		}
		
		request.setAttribute("", new StringBuilder().append(intpageKey).toString());
		request.setAttribute(StringDecoder.decode(""), pageRecord.getTitle());
		request.setAttribute(StringDecoder.decode(""), pageRecord.getMenuName());
		request.setAttribute(StringDecoder.decode(""), pageRecord.getKeywords());
		request.setAttribute(StringDecoder.decode(""), pageRecord.getFileName());
		request.setAttribute(StringDecoder.decode(""), editor);
		
		boolean isPlainText = false;
		String sourceCode = processor.generateSource(connection, pageRecord, isPlainText, request, null);
		
		if(editor.equals("") && checkForNoFormating(sourceCode)) {
			editor = "";
			request.setAttribute(StringDecoder.decode(""), editor);
		}
		if(editor.endsWith("")) {
			sourceCode = TextUtil.escapeForEditor(sourceCode);
		}
		request.setAttribute(StringDecoder.decode(""), sourceCode);
		request.setAttribute(StringDecoder.decode(""), root);
		
		HierarchyBuilder builder = new HierarchyBuilder(connection);
		request.setAttribute(StringDecoder.decode(""), builder.buildHierarchy(pageRecord.getParentKey().intValue(),root));
		
		request.setAttribute(StringDecoder.decode(""), buildMenuHtml(root, pageRecord));
		
		redirectTo(StringDecoder.decode(""));
	}
	
	/**
     * Main logic for servicing requests handled by this Controller. The action parameter
     * selects creating, updating, loading, cancelling or publishing; without it the form
     * for a new page is shown.
     * 
     * @return true
     */
    @Override
	public boolean handleRequest() {
		String accessParameter = request.getParameter(StringDecoder.decode(""));
		String root = SiteManager.getInstance().getRoot(request);
		
        if(accessParameter == null) {
            // First time load the page
            if(!checkRetryLimit()){
                return true;
            }
            showNewPageForm(root);
			return true;
		}else if(accessParameter.equals(StringDecoder.decode(""))){
            createPage(root);
			applyEditSettings();
			return true;
			
		}else if(accessParameter.equals(StringDecoder.decode(""))){
			updatePage(root);
			applyEditSettings();
			return true;
			
		}else if(accessParameter.equals(StringDecoder.decode(""))){
            loadEditForm(root,false);
			return true;
			
		}else if(accessParameter.equals(StringDecoder.decode(""))){
			redirectToHome();
			return true;
			
		}else if(accessParameter.equals(StringDecoder.decode(""))){
			loadEditForm(root,true);
			return true;
		}else if(accessParameter.equals(StringDecoder.decode(""))){
			publishRange(root);
			return true;
		}else{
			resetReturnUrl();
		}
		
		return true;
	}    


    /**
     * Checks the words of the page title for sessions without a user id.
     * @param errBuff
     * @return true if there are no form errors; false otherwise.
     */
    private boolean collectErrors(StringBuffer errBuff){
        
        boolean isValid = true;

        Session2 session = SiteManager.getInstance().getSession(request);

        if(session.isPrivileged()){
            return isValid;
        }
        
        if(!session.getUserId().equals("")){
            return isValid;
        }
        
        String pageTitle = request.getParameter(StringDecoder.decode(""));
        List<String> titleList = splitTokens(pageTitle, StringDecoder.decode(""));
        List<String> fileNameList = splitTokens(pageTitle, StringDecoder.decode(""));
        String errMsg;
        for(int i=0;i<titleList.size();i++){
            errMsg = sanitizeName(titleList.get(i));
            if(errMsg != null){
                isValid = false;
                if(errBuff != null){
                    errBuff.append(StringDecoder.decode("")).append(errMsg).append(StringDecoder.decode(""));
                }
            }
        }
        for(int i=0;i<fileNameList.size();i++){
            errMsg = sanitizeName(fileNameList.get(i));
            if(errMsg != null){
                isValid = false;
                if(errBuff != null){
                    errBuff.append(StringDecoder.decode("")).append(errMsg).append(StringDecoder.decode(""));
                }
            }
        }
        return isValid;
    }
    

    private List<String> splitTokens(String fullPhrase, String delimiter){
        List<String> list = new ArrayList<String>(10);
        List<Token> tokens = new ArrayList<Token>(20);
        int count = TextParser.tokenize(fullPhrase, delimiter, tokens);
        for(int i=0;i<count;i++){
            Token token = tokens.get(i);
            try{
                list.add(token.getText());
            }catch(NullPointerException e){
                // tokens without text are skipped
            }
        }
        return list;
    }

	/**
	 * Inserts a page with the information provided in the request.
	 * 
	 * @param root 
	 */
	private void createPage(String root){
		
		String title 	 = request.getParameter(StringDecoder.decode(""));
		String keywords  = request.getParameter(StringDecoder.decode(""));
		String menuName  = request.getParameter(StringDecoder.decode(""));
		String body 	 = request.getParameter(StringDecoder.decode(""));
		String parentKey = request.getParameter(StringDecoder.decode(""));
		String fileName  = request.getParameter(StringDecoder.decode(""));
		int order =0;
        if(TextUtil.isNumber(request.getParameter(StringDecoder.decode("")))){
        	order = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
        }
        
        if(!checkDuplicateTitle(title, fileName, root, null)){
            return;
        }
        
        if(!validateForm()){
            return;
        }
        
		if(request.getParameter(StringDecoder.decode("")).equals("")){
			HtmlFormatter f = new HtmlFormatter();
			body = f.toBodyHtml(body);
            body = BasePage.stripMarkers(body);
		}
		
		fileName = generateUniqueName(fileName, title, root);
		
		int pageKey;

		pageKey = insertPage(connection, root, 
				title, keywords, 
				menuName, body, parentKey, 
				fileName, order);
		
		if(pageKey > 0) {
		    request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(pageKey).toString());
		    dispatcher.forward(StringDecoder.decode(""), request, response);
		    return;
		}
		
		request.setAttribute("", StringDecoder.decode(""));
		request.getSession().setAttribute("", body);
		request.setAttribute(StringDecoder.decode(""), root);
	}    
	
    /**
     * Generates unique file name.
     */
    private String generateUniqueName(String text, String title, String root){

        String fileName = text;
        fileName = (fileName==null)?"":fileName;
        fileName = TextUtil.toFileName(fileName, true);
        
        // If filename is blank, build it from the longer words of the page title
        if(fileName.length() == 0) {
            
            title = TextUtil.normalize(title);
            
            Tokenizer t = new Tokenizer(title, StringDecoder.decode(""));
            StringBuffer buffer = new StringBuffer();
            int wordCount = 0;
            if(t.countTokens() > 1){
                for(int i =0;i < t.countTokens();i++){
                    if(t.tokenAt(i).length() > 3){
                        wordCount++;
                        buffer.append(t.tokenAt(i));
                    }
                    if(wordCount > 2){
                        break;
                    }
                }
            }
            if(wordCount < 2) {
                fileName = TextUtil.toFileName(title, true);
            }
            else {
                fileName = buffer.toString();
            }
        }
        
        fileName = (fileName == null || (fileName.isEmpty()?true:false))?StringDecoder.decode(""):fileName;
		if(TextUtil.isNumber(fileName)) {
			fileName += "";
		}
        
		String tempFileName = fileName;
		int counter = 1;
		do{
			PageRecord pageRecord1 = new PageRecord(connection);
			try {
				String key = tempFileName;
				if(!pageRecord1.fileNameExists(key, root)){
					return tempFileName;
				}
				tempFileName = fileName+counter;
				
			} catch (SQLException e) {
				LoggingFW.log(40000,this, e.getMessage(),e);
			}
			
		}while(++counter <= 10000);
		LoggingFW.log(40000,this, StringDecoder.decode(""),new Throwable());
		return fileName;
    }

	
	/**
	 * Publishes the pages in the requested key range and forwards
	 * when all of them were processed.
	 * @param root
	 */
	private void publishRange(String root){
		PageProcessor processor = new PageProcessor();
		String startText = request.getParameter(StringDecoder.decode(""));
		String endText = request.getParameter(StringDecoder.decode(""));
		if(startText == null) {
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
			return;
		}
		if(endText==null){
			endText = startText;
		}
		int startKey = Integer.parseInt(startText);
		int endKey = Integer.parseInt(endText);
		boolean isValid = true;
		int result;
		for(int i=startKey;i<=endKey;i++){
			result = validateAndSave(processor,root,Integer.toString(i));
			if(result==ERROR_DURING_PARSING){
				setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
				isValid = false;
				break;
			} else if(result==ERROR_DURING_DATABASE_OPERATION){
				resetReturnUrl();
				isValid = false;
				break;
			}
		}
		if(isValid){
		    dispatcher.forward(StringDecoder.decode(""), request, response);
		}
	}    
	
    private boolean validateForm(){
        StringBuffer errBuff = new StringBuffer();
        errBuff.append(StringDecoder.decode(""));
        if(!collectErrors(errBuff)){
            //Set the error message as an attribute
            request.setAttribute(StringDecoder.decode(""), errBuff.toString() + StringDecoder.decode(""));
            //And redirect back to the page to try to edit the page again
    	    redirectTo(StringDecoder.decode(""));
    	    return false;
        }
        return true;
    }
    
	/**
	 * Checks that the page title and the body are not blank.
	 * If one of them is blank, the form values are restored and the user is redirected
	 * back with an error message.
	 * 
	 * @param title - page title
	 * @param fileName - file name
	 * @param root - page root
	 * @param pageRecord - 
	 * @return true if title and body are given; false otherwise.
	 */
	private boolean checkDuplicateTitle(String title, String fileName, String root, PageRecord pageRecord) {
        boolean isValid = true;
        
        String menuName= request.getParameter(StringDecoder.decode(""));
        String keywords = request.getParameter(StringDecoder.decode(""));
        String body = request.getParameter(StringDecoder.decode(""));
        String parentKey = request.getParameter(StringDecoder.decode(""));
        String sortOrder = request.getParameter(StringDecoder.decode(""));
        
        if(title == null || title.trim().length()==0) {
			isValid = false;
			restoreFormState(title, fileName, menuName, keywords, body, parentKey, sortOrder, root, pageRecord);
            request.setAttribute("", StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return isValid;
        }
        
        if(body == null || body.trim().length()==0) {
			isValid = false;
			restoreFormState(title, fileName, menuName, keywords, body, parentKey, sortOrder, root, pageRecord);
            request.setAttribute("", StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
        }
		
		return isValid;
	}
	
    /**
     * Checks whether the page source contains the marker text, ignoring case.
     * @param sourceBody
     */
    private boolean checkForNoFormating(String sourceBody){
        if(sourceBody == null) {
            return false;
        }
        if(sourceBody.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
            return true;
        }
        return false;
	}	

	/**
	 * Builds the menu HTML for the given page, starting with an entry
	 * for its parent page, followed by the records of the root.
	 * @param root 
	 * @param pg 
	 */
	private String buildMenuHtml(String root, PageRecord pg){
		String menuBegin 		= StringDecoder.decode("");
		StringBuffer hierarchy = new StringBuffer();
		int pageKey = 0;
		if(pg==null){
			pageKey = 0;
		}else{
			pageKey = pg.getPageKey().intValue();
		}
		if(pageKey>0){
			pg = pg.getParent();
			if(pg!=null){
				menuBegin = new StringBuilder(StringDecoder.decode(""))
				.append(pg.getPageKey().toString()).append(StringDecoder.decode(""))
				.append(pg.getMenuText()).append(StringDecoder.decode("")).toString();
			}				
		}
		hierarchy.append(menuBegin);
		appendRecords(root,hierarchy,pageKey,1, true);
		return hierarchy.toString();
	}

    /**
     * @param text 
     * @return null if the text is acceptable; the offending text otherwise. 
     */
	private String sanitizeName(String text){
        if(text == null || text.isEmpty()){
            return null;
        }
		String temp = text.toLowerCase();
		if(temp.indexOf(StringDecoder.decode(""))== -1 && temp.indexOf(StringDecoder.decode(""))==-1 ){
			return null;
		}
		temp = TextParser.removeAll(temp,StringDecoder.decode("") );
		if(temp.endsWith(StringDecoder.decode("")) || temp.endsWith(StringDecoder.decode("")) || temp.endsWith("")){
			return null;
		}
		return temp;
	}

	/**
	 * Shows the form for a new page.
	 * @param root 
	 */
	private void showNewPageForm(String root){
		
		HierarchyBuilder builder = new HierarchyBuilder(connection);
		request.setAttribute(StringDecoder.decode(""), builder.buildRootHierarchy(root));		
		request.setAttribute(StringDecoder.decode(""), buildMenuHtml(root, null));
        String pgParam = request.getParameter(StringDecoder.decode(""));
        if(pgParam != null){
            request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
        }
        
		String source = SiteManager.getInstance().getSource(root);
		request.setAttribute(StringDecoder.decode(""), source);
		request.setAttribute(StringDecoder.decode(""), root);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		redirectTo(StringDecoder.decode(""));
        
	}    

    /**
     * Puts the submitted form values back into the request and session.
     * @param pageTitle2
     * @param fileName2
     * @param menuName
     * @param keywords
     * @param body
     * @param parentKey 
     * @param sortOrder 
     * @param root
     * @param pageRecord
     */
    private void restoreFormState(String pageTitle2, String fileName2, String menuName, String keywords, String body, String parentKey, String sortOrder, String root, PageRecord pageRecord){
		request.setAttribute("", sortOrder);
		request.setAttribute(StringDecoder.decode(""), pageTitle2);
		request.setAttribute(StringDecoder.decode(""), keywords);
		request.setAttribute(StringDecoder.decode(""), menuName);
		request.setAttribute(StringDecoder.decode(""), fileName2);
		request.getSession().setAttribute("",body);

		request.setAttribute(StringDecoder.decode(""), root);
		HierarchyBuilder builder = new HierarchyBuilder(connection);
		request.setAttribute(StringDecoder.decode(""), builder.buildHierarchy(Integer.parseInt(parentKey),root));
		request.setAttribute(StringDecoder.decode(""), buildMenuHtml(root,pageRecord));
    }

	private void redirectToHome(){
		String folder = request.getParameter(StringDecoder.decode(""));
		if(folder != null && folder.length() != 0){
			String urlStub = new StringBuilder().append(ServerConfig.getInstance().getBaseUrl()).append(StringDecoder.decode("")).append(folder).toString();
			String urlFooter = new StringBuilder().append(ServerConfig.getInstance().getBaseUrl()).append(StringDecoder.decode("")).toString();
			setAttributesAndRedirect(StringDecoder.decode(""),urlStub, urlFooter);
		}else{
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
		}	
	}

	private void applyEditSettings() {
		String editor = request.getParameter(StringDecoder.decode(""));
		RecordFinder recordFinder = (RecordFinder)request.getSession().getAttribute("");
		if(editor != null && recordFinder!=null && recordFinder.getAccount()!=null){
			//Save the editor choice for the account
			recordFinder.getAccount().saveEditorPreference(editor.equals(""), connection, recordFinder.getAccountKey());
		}else if(editor != null && !editor.equals(StringDecoder.decode(""))){
			//Update settings in the storage
			try {
				Settings.getInstance().set(StringDecoder.decode(""), editor);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}
	
}
