/*
 * Runs a multi-step site sign-up flow on a paged web page: processRequest reads an action
 * parameter and sends it to form display, registration checks, site creation or field saving.
 * validateRegistration stores the accepted details as a RequestContext session attribute, and
 * register, login, loadFields, storeFields and finalizeSubmission read that attribute back later,
 * so validation must come first. register creates the Session2 record if none exists, installs the
 * chosen template and default files, and then passes control to tryAuthenticate, which redirects
 * to the first step that has matching entries. Field values go to a properties file under the site
 * path. When login finds no step left, it unlocks the record, redirects home and runs
 * finalizeSubmission.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.config.ProcessingException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.FileInstaller;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.model.RequestContext;
import com.velronia.sradef.records.ConfigSource;
import com.velronia.sradef.records.RecordFinder;
import com.velronia.sradef.records.Session2;
import com.velronia.sradef.records.TimedRecord;
import com.velronia.sradef.services.DatabaseAccess;
import com.velronia.sradef.services.SyncService;
import com.velronia.sradef.template.TemplateEntry;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.web2.DatabaseSetup;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Uses the request, connection and redirect helpers inherited from PagedListPage.
 */
public class AccountHandler extends PagedListPage {

    /**
     * getProperty in loadFields returns this default for an absent key, so the length check there
     * skips missing values. It is also passed as the two empty text arguments of insertPage.
     */
    public static final String EMPTY_VALUE = "";
    
    /**
     * Dispatches the request according to the selected action.
     */
    @Override
	public boolean processRequest() {

      
        String selectedKey;
    	// A missing action parameter sends the user to the login page and ends handling.
    	if ((selectedKey = request.getParameter(StringDecoder.decode(""))) == null
    			|| selectedKey == EMPTY_VALUE) {
    		redirectToLogin();
    		return true;
    	}

    	// The first action validates the submitted registration. On success it sets a fixed
    	// attribute and shows the page with no selection. On failure validateRegistration has
    	// already put the entered values on the request for redisplay.
    	if (selectedKey.equals("")) {
            if (!validateRegistration()) {
    		      redirectToLogin();
    		      return true;
    		      }

            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    		showPage(null);
    		return true;
    	}

    	if (selectedKey.equals(StringDecoder.decode(""))) {
    		register();
    		return true;
    	}

    	if (selectedKey.equals(StringDecoder.decode(""))) {
    		login();
    		return true;
    	}

    	if (selectedKey.equals(StringDecoder.decode(""))) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    		showPage(null);
    		return true;
    	}

        // An unmatched action still returns true, so the request counts as handled.
        return true;
    }


	/**
	 * Each request parameter whose name matches a context entry through findEntry overwrites that
	 * entry's title. Other parameters are ignored. storeFields then writes every title to the
	 * config file. The action is read before copying and returned to the caller.
	 */
	protected String copyRequestParams(RequestContext context) {

		String action = request.getParameter(StringDecoder.decode(""));

		Enumeration names;
		for (names = request.getParameterNames(); names.hasMoreElements();) {

			String key = (String) names.nextElement();
			String value = request.getParameter(key);

			TemplateEntry e;
			if ((e = context.findEntry(key)) != null) {
				e.setTitle(value);
			}
			
		}
		
		this.storeFields();

		return action;
	}	
    
    /**
     * Reverse of storeFields. It reads the site's properties file and puts each stored value into
     * the matching entry's caption. It expects the RequestContext session attribute to be present
     * and dereferences it without a null check.
     */
    protected void loadFields(){
        // Load the values from the configuration file
    	RequestContext context = (RequestContext) request.getSession().getAttribute("");
    	List list = context.getEntries();
    	String root = context.getRoot();
        
        File f = new File(getConfigPath(root));
        // Before the first storeFields there is no file, and all captions stay as they are.
        if(!f.exists()){
        	return; // there's no configuration file for this site
        }

        Properties props = new Properties();
        try {
			FileReader fr = new FileReader(f);
			props.load(fr);
			fr.close();
		} catch (IOException e) {
			// On a read failure the error is logged and captions stay unchanged.
			LoggingFW.logException(40000, this, e.getMessage(), e);
			return;
		}
        
        
        // Now populate the list
		for (int i = 0; i < list.size(); i++) {
			String value;
			// Absent keys return EMPTY_VALUE and fail the length test, so empty stored values
			// never replace a caption.
			if((value = props.getProperty(((TemplateEntry) list.get(i)).getKey(), EMPTY_VALUE)) != null && value.length() > 0){
				((TemplateEntry) list.get(i)).setCaption(value);
			}
		}

   }

    
    /**
     * Runs every check even after one fails, so all messages build up in error between a fixed
     * opening and closing part. Each failed field is blanked, which clears it when the form is
     * shown again. The result tells processRequest whether to continue.
     */
    private boolean validateRegistration() {
        Session2 session = new Session2(connection);
        boolean valid = true;
        
        String site = request.getParameter(StringDecoder.decode(""));
        String email = request.getParameter(StringDecoder.decode(""));
        String password = request.getParameter("");
        
        StringBuffer error = new StringBuffer();
        error.append(StringDecoder.decode(""));
        
        if(!FileUtil2.isValidName(site)){
        	error.append(StringDecoder.decode(""));
        	valid = false;
        	site = "";
        }
        
        // The reserved-name comparison runs only if the name check passed; the three fixed names
        // are compared without regard to case.
        String recordName = site.toLowerCase();
        if(valid && (recordName.equalsIgnoreCase(StringDecoder.decode("")) || 
        		recordName.equalsIgnoreCase(StringDecoder.decode("")) || 
        		recordName.equalsIgnoreCase(StringDecoder.decode("")))){
        	error.append(StringDecoder.decode(""));
        	recordName = "";
        	valid = false;
        }
        

        if(email == null || !MailUtil.isValidEmail(email)){
        	error.append(StringDecoder.decode(""));
        	email = "";
        	valid = false;
        }
        
        // Password length must be from 4 to 20 inclusive. A 3-character password fails and a
        // 20-character one passes.
        if(password == null || password.length() < 4 || password.length() > 20){
        	error.append(StringDecoder.decode(""));
        	password = "";
        	valid = false;
        }
        
        try {
			// The existing record is looked up only when every check passed. If its lock equals a
			// fixed value the record is released; any other lock value adds an error.
			if(valid && session.loadByName(recordName)){
                     String lock = session.getLockValue();
                     if(lock.equals("")){
                     	session.release();
                     }else{
                         error.append(StringDecoder.decode(""));
                         valid = false;
                     }
			}
		} catch (SQLException e) {
			// A database error logs, sets one attribute and returns false without the redisplay
			// attributes set below.
			LoggingFW.logException(40000, this, e.getMessage(), e);
			request.setAttribute("", StringDecoder.decode(""));
			
			return false;
		}
		error.append(StringDecoder.decode(""));
        
        if(!valid){
            // Keep the entered values for the form
        	request.setAttribute(StringDecoder.decode(""), recordName);
        	request.setAttribute(StringDecoder.decode(""), email);
        	request.setAttribute("", password);
        	request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode("")));
        	request.setAttribute("", error.toString());
        }else{
        	// Store the registration details in the session
        	RequestContext context = new RequestContext();
        	context.setToken(email);
        	context.setName(password);
        	context.setRoot(recordName);
        	context.setSessionId(request.getParameter(StringDecoder.decode("")) == null ? "" : request.getParameter(StringDecoder.decode("")));
        	request.getSession().setAttribute("", context);
        }
        
        return valid;
    }
    
    /**
     * Joins the site directory from SiteManager, the file separator and a fixed file name;
     * loadFields and storeFields both use this path.
     */
    protected String getConfigPath(String root){
        return new StringBuilder().append(SiteManager.getInstance().getSitePath(root)).append(FileUtil2.FILE_SEPARATOR).append(StringDecoder.decode("")).toString();
    }
    
    
    protected void redirectHome(){
      redirectTo(StringDecoder.decode(""));
    }

    
    /**
     * Inserts one ConfigSource row with owner id -1. SQL failures are only logged, so logEvent
     * keeps going after a failed insert.
     */
    private void insertLog(String key, String caption){
        ConfigSource configSource = new ConfigSource(connection);
        configSource.setName(key);
        configSource.setValue(caption);
        configSource.setOwnerId(new Integer(-1));
        configSource.setDescription("");
        
        try {
			configSource.insert();
		} catch (SQLException e) {
            LoggingFW.logException(40000, this, e.getMessage(), e);
		}
        
    }

    /**
     * Clears the selection.
     */
    @Override
    protected void clearSelection() {
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    }


    /**
     * Reads a template file under the server home directory and fills four variables: root, cache
     * path, cache key and token. It mails the result as the content of the message to the token,
     * which is the email captured during validation. IO and VelroniaException failures are logged
     * and no mail is retried.
     */
    private void sendRegistrationEmail(RequestContext context){
    	
    	String subject = new StringBuilder(StringDecoder.decode("")).append(context.getRoot()).toString();
    	
        try {
        	// Read template file and replace variables

        	String content = FileUtil2.readFile(new File(new StringBuilder().append(ServerConfig.getInstance().getHomeDirectory()).append(StringDecoder.decode("")).toString()));
        	Hashtable h = new Hashtable(11);
        	h.put(StringDecoder.decode(""), context.getRoot());
        	h.put(StringDecoder.decode(""), context.buildCachePath(request));
        	h.put(StringDecoder.decode(""), context.buildCacheKey(request));
        	h.put(StringDecoder.decode(""), context.getToken());
        	content = FileUtil2.replaceVariables(content, h, StringDecoder.decode(""));
			
			MailUtil m = createMailMessage();
			m.setFromAddress(StringDecoder.decode(""));
			m.setFromName(StringDecoder.decode(""));
			m.send(context.getToken(), "", "", subject, content, true);
		} catch (IOException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		} catch (VelroniaException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
    }

    
/*************
 * 
 * Registers the new site for the request context stored in the session.
 * 
 */
    
    private void register() {

    	// Read the request context from the session
    	RequestContext context = (RequestContext) request.getSession().getAttribute("");
    	// With no stored context, meaning validation never succeeded, the user gets an alert and a
    	// redirect and nothing is created.
    	if(context == null){
    		setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
    		return;
    	}


    	// The template parameter is required; its value becomes the context title, which later
    	// selects the template from TemplateRegistry.
    	if(request.getParameter(StringDecoder.decode("")) == null){
    		setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
    		return;
    	}

    	
    	context.setTitle(request.getParameter(StringDecoder.decode("")));
    	
    	boolean success = false;

    	// Check if record exists
    	Session2 session = new Session2(connection);
    	try {
    		// success is true only when a record for this root already exists. In that case the
    		// creation and record steps below are skipped, but the template and default files are
    		// still installed.
    		success = session.loadByName(context.getRoot());
    	} catch (SQLException e3) {
    		LoggingFW.logException(40000, this, e3.getMessage(), e3);
    	}

    	if(!success){


    		// Now insert this into our database
    		session.setCreated(new Timestamp(System.currentTimeMillis()));
    		session.setEnabled(false);
    		session.setSiteName(context.getRoot());
    		session.setTitle(context.getRoot());
    		session.setSessionId(context.getSessionId());
    		session.setLockValue("");
    		// The expiry is 30 days from now: 30*24*3600*1000 = 2,592,000,000 ms. The L suffixes
    		// keep the product in long, because it is larger than Integer.MAX_VALUE
    		// (2,147,483,647).
    		session.setExpires(new Timestamp(System.currentTimeMillis() + 30L*24L*3600L*1000L));


    		try {
    			// This first synchronize runs with true before the insert. An SQL failure is
    			// logged and creation goes on.
    			SyncService.getInstance().synchronize(session.getId(), true, connection, request);
    		} catch (SQLException e1) {
    			LoggingFW.logMessage(40000, this, e1.getMessage());
    		}

    		// A failed insert logs, resets the return URL and stops before any template or file is
    		// installed.
    		if(!session.insert()){
        		LoggingFW.logMessage(40000, this, StringDecoder.decode(""));
        		resetReturnUrl();
        		return;
    		}

    	}


    	// Copy the entries of the template into the context and install the template for the site
    	context.setEntries(TemplateRegistry.getInstance().findTemplate(context.getTitle()).getEntries());

    	SiteManager.getInstance().installTemplate(context.getRoot(), context.getSessionId(), context.getTitle(), context.getEntries());

        // Install the default files of the site
    	FileInstaller installer = new FileInstaller();
    	try {
			// A failure to install the default files is logged only; registration continues.
			installer.installEntry(session);
		} catch (IOException e2) {
            LoggingFW.logMessage(40000, this, new StringBuilder(StringDecoder.decode("")).append(e2.getMessage()).toString());
		}

    	
    	// Only a newly created record gets these steps. The finder row of type 6 carries the email
    	// and password, and a false result from delete stops registration.
    	if(!success){
        	RecordFinder rf = new RecordFinder(connection);
        	rf.setType(Integer.valueOf(6));
        	rf.setCreated(new Timestamp(System.currentTimeMillis()));
        	rf.setEmail(context.getToken());
        	rf.setPassword(context.getName());
        	rf.setSiteId(session.getId());
        	if(!rf.delete()){
        		LoggingFW.logMessage(40000, this, StringDecoder.decode(""));
        		resetReturnUrl();
        		return;
        	}
    		

        	// The same TimedRecord object is saved twice with two different paths, both built from
        	// the new site id.
        	TimedRecord timed = new TimedRecord(connection);
            
        	timed.setSiteId(session.getId());
        	timed.setPath(new StringBuilder().append(session.getId()).append(StringDecoder.decode("")).toString());
        	timed.save();

			timed.setSiteId(session.getId());
			timed.setPath(new StringBuilder(StringDecoder.decode("")).append(session.getId()).append(StringDecoder.decode("")).toString());
        	timed.save();

            try {
    			// The second synchronize runs with false, after the records above are written.
    			SyncService.getInstance().synchronize(session.getId(), false, connection, request);
    		} catch (SQLException e1) {
    			LoggingFW.logMessage(40000, this, e1.getMessage());
    		}

        	
    	}

    	
        // The record is stored in the session before the first step. If no step has matching
        // entries, a fresh Throwable is logged to capture a stack trace, and the return URL is
        // reset.
        request.getSession().setAttribute("", session);
        if(tryAuthenticate(context, 0)){
        	return;
        }
        // Give up
		LoggingFW.logException(40000, this, StringDecoder.decode(""), new Throwable());
		resetReturnUrl();
    }

    
    /**
     * Loads the stored field values and redirects to the first page whose entry count is positive,
     * starting at the given step.
     * @param context the request context of the site
     * @param attempt the step to start at, from 0 to 2
     * @return true if a redirect was made
     */
    protected boolean tryAuthenticate(RequestContext context, int attempt){

    	// Loads stored field values first, so entry captions are current before the entries are
    	// put on the request.
    	loadFields();

		// Steps are tested in order, and attempt n skips steps below n. For example, attempt 1
		// with a second-step count of 0 and a third-step count of 2 takes the third branch and
		// returns true. Attempt 3 or higher always returns false.
		if (attempt == 0 && context.countEntriesNamed("") > 0) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), context.getEntries());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}else if(attempt <= 1 && context.countEntriesNamed("") > 0){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), context.getEntries());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		} else if (attempt <= 2 && context.countEntriesNamed("") > 0) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), context.getEntries());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}else{
			return false;
		}

    }
    
    /**
     * Copies the request parameters into the context and saves the site.
     * @return Returns the value of the action parameter
     */
	protected String saveAndReturnKey(RequestContext context) {

		String action = copyRequestParams(context);
		
		// The site is saved with the flag false only after the fields are written to the config
		// file.
		SiteManager.getInstance().installSiteWithFlag(context, false);

		return action;
	}
	
	/**
	 * Writes each entry key with its title to the site config file, replacing earlier contents.
	 * The header includes the formatted current time. i and j advance together, so each key pairs
	 * with its own title.
	 */
	protected void storeFields(){
		
        // Read the request context from the session
    	RequestContext context = (RequestContext) request.getSession().getAttribute("");
    	List list = context.getEntries();
    	String root = context.getRoot();

    	// Build a properties object
    	Properties props = new Properties();
    	for(int i=0, j=0; i < list.size(); i++){
    		// Properties extends Hashtable, so a null key or title here throws
    		// NullPointerException.
    		props.put(((TemplateEntry) list.get(j++)).getKey(), ((TemplateEntry) list.get(i)).getTitle());
    	}
    	
    	String filename = getConfigPath(root);
    	try{
    		FileWriter fw = new FileWriter(filename);
    		props.store(fw, new StringBuilder(StringDecoder.decode("")).append(FileUtil2.formatTime(System.currentTimeMillis())).toString());
    		fw.close();
    	}catch(IOException e){
			// Write failures are logged and not passed to the caller.
			LoggingFW.logException(40000, this, e.getMessage(), e);
    	}
	}
    private void redirectToLogin() {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      redirectTo(StringDecoder.decode(""));
    }
    
    /**
     * Runs only when a context exists and its root differs from a fixed value. It then creates
     * pages, writes log rows, initializes the database, sends the email and calls
     * sendNotification, in that order.
     */
    private void finalizeSubmission(){

    	
    	RequestContext context = (RequestContext) request.getSession().getAttribute("");
    	if(context == null){
    		return;
    	}

    	String root = context.getRoot();
    	
    	if(root.equals("")){
    		return;
    	}


        List list = context.getEntries();
        String data = SiteManager.getInstance().readCenterBody(context.getRoot());

        // Create a page for every matching entry whose display name is not excluded
    	TemplateEntry e;
        for (int i = 0; i < list.size(); i++) {
			e = (TemplateEntry) list.get(i);
			// Only entries of a fixed type become pages. A blank display name is logged and
			// skipped.
			if(e.getType().equals("")){

				String name = e.getDisplayName();
				if(name == null || name.trim().length() == 0){
					LoggingFW.logMessage(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.toString()).append(StringDecoder.decode("")).toString());
				}
				
				else{
					
		        	// A display name starting with any of the excluded prefixes is skipped. The
		        	// first prefix is tested case-sensitively and the rest against the lowercased
		        	// name.
		        	if(!name.startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode("")) && 
		        			!name.toLowerCase().startsWith(StringDecoder.decode(""))){
		        	
						// The page path joins a fixed prefix, the root, a separator and the entry
						// key, and the page content is the site's center body read once before the
						// loop.
						PageEditController.insertPage(connection, root, new StringBuilder(StringDecoder.decode("")).append(context.getRoot()).append(StringDecoder.decode("")).append(e.getKey()).toString(), EMPTY_VALUE, EMPTY_VALUE, data, StringDecoder.decode(""), name, 0);

		        	}
		 	    			
				}
			}
			
		}

        logEvent(context.getRoot());
        
        DatabaseAccess.getInstance().initialize(context.getRoot());

		sendRegistrationEmail(context);

		sendNotification();

    }
    
    /**
     * Needs both the DatabaseSetup and the context in the session. It passes the root to
     * initSchema in a Properties object. Any exception is caught and logged, so finalizeSubmission
     * never sees it.
     */
    private void sendNotification(){
        try {
			DatabaseSetup setup = (DatabaseSetup) request.getSession().getAttribute("");
			RequestContext context = (RequestContext) request.getSession().getAttribute("");
			if(setup == null || context == null){
				return;
			}

			Properties ps = new Properties();
			ps.put(StringDecoder.decode(""), context.getRoot());
			
			setup.initSchema(connection, request, ps);
		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

    }


    /**
     * Writes three log rows under different fixed names, all with the site as value.
     */
    private void logEvent(String site){
        insertLog(StringDecoder.decode(""), site);
        insertLog(StringDecoder.decode(""), site);
        insertLog(StringDecoder.decode(""), site);

    }
    /**
     * Saves the posted fields and the site, then the returned action chooses whether to resume at
     * step 1 or step 2.
     */
    protected void login() {
    	
    	// Read the request context from the session
    	RequestContext context = (RequestContext) request.getSession().getAttribute("");
    	String action = saveAndReturnKey(context);
    	
    	boolean success = false;

    	if(action.equals("")){
    		success = tryAuthenticate(context, 1);
    	}
    	else if(action.equals("")){
    		success = tryAuthenticate(context, 2);
    	}
    	
    	// When no step applies and the root equals a fixed value, only the home redirect happens.
    	if(!success && context.getRoot().equals("")){
    		redirectHome();
    		return;
    	}

    	// When no step is left, the cache path, cache key and token go on the request, and an
    	// existing record's lock is set to a fixed value and updated. finalizeSubmission runs
    	// after the home redirect has been issued.
    	if(!success){
    		
            request.setAttribute(StringDecoder.decode(""), context.buildCachePath(request));
            request.setAttribute(StringDecoder.decode(""), context.buildCacheKey(request));
            request.setAttribute(StringDecoder.decode(""), context.getToken());
        	Session2 session = new Session2(connection);
        	try {
				if(session.loadByName(context.getRoot())){
                    session.setLockValue("");
                    session.update();
				}
			} catch (SQLException e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
    		
        	redirectHome();
        	finalizeSubmission();
    	}
    	
    }
    
    
    
}
