package com.velronia.wefmanager.access;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.ClientAddress;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.actions.RecipientImportStep;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.client.ActionHandler;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;

public class ProfileActionServlet extends BaseHandler implements ActionHandler {

	static final String
	DEFAULT_ACTION			= "", 
	DEFAULT_TARGET			= "", 
	DEFAULT_NAME			= "";

	protected static final String 
	DEFAULT_PATH				= "";
	
	@Override
	public boolean handleRequest() {
		
		String 
		action		= null ;
		
		action = request.getParameter(StringDecoder.decode("")) ;
		if (action == null) return sendResponse(-3, StringDecoder.decode(""), "") ;
		
		if (action.equals(StringDecoder.decode(""))) {
			return login() ;
			
		} else if (!((request.getSession().getAttribute("") != null && request.getSession().getAttribute("").toString().equals(StringDecoder.decode("")) ? true : false))) {
			return sendResponse(-2, StringDecoder.decode(""), "") ;
		}
		
		if (action.equals(StringDecoder.decode(""))) {
			return reportSuccess() ;
		} else if (action.equals(StringDecoder.decode("")) || action.equals(StringDecoder.decode(""))) {
			return createProfile() ;
		} else if (action.equals(StringDecoder.decode(""))) {
			return removeProfile() ;
		} else if (action.equals(StringDecoder.decode(""))) {
			return reportStatus() ;
		} else if (action.equals(StringDecoder.decode(""))) {
			return saveLocation() ;
		} else if (action.equals(StringDecoder.decode(""))) {
			return activateProfile() ;
		} else if (action.equals(StringDecoder.decode(""))) {
			return updateSettings() ;
		} else if (action.equals(StringDecoder.decode(""))) {
			return restoreBackup() ;
		} 
		
		return true ;
	}

	private boolean activateProfile() {
		String
		profileId	= null ;
		
		profileId = request.getParameter(StringDecoder.decode("")) ;
		if (profileId == null || profileId.trim().length() == 0) {
			return sendResponse(-6, StringDecoder.decode(""), "") ;
		}
		
		if(AccountManager.getInstance().activate(profileId)) {
			AccountManager.getInstance().save() ;
			return reportStatus() ;
		}

		return sendResponse(-1, StringDecoder.decode("") + profileId + StringDecoder.decode(""), "") ;
	}

	private boolean login() {
		
		String
		uid			= null ,
		pwd			= null ;
		
		int 
		r			= -1;
		
		uid = request.getParameter("uid") ;
		pwd = request.getParameter("") ;
		
		if (!isAuthorized()) {
			return sendResponse(-2, StringDecoder.decode(""), "") ;
		}

		if (uid == null || pwd == null) {
			return sendResponse(-2, StringDecoder.decode(""), "") ;
		} 
		
		r = UserRegistry.getInstance().authorize(uid, pwd, request) ;
		// bit 2 of the result is required to grant the session
		if (r > 0 && ((r & 2) == 2)) {
			
			request.getSession().setAttribute("", StringDecoder.decode("")) ;
			return sendResponse(1, "", "") ;
			
		} else {
			return sendResponse(-2, StringDecoder.decode(""), "") ;
		}
	}
	
	private boolean reportSuccess() {
		return sendResponse(1, "", AccountManager.getInstance().listProfiles()) ;
	}

	private boolean reportStatus() {
		return sendResponse(1, "", AccountManager.getInstance().listLocations()) ;
	}
	
	private boolean createProfile() {
		String
		profileId 		= null ,
		server			= null ,
		account			= null ,
		password		= null ,
		folder			= null ,
		path			= null ;
		boolean 
		overwrite		= false , 
		ignore			= false ;
		
		profileId 	= request.getParameter(StringDecoder.decode("")) ;
		account		= request.getParameter(StringDecoder.decode("")) ;
		password	= request.getParameter(StringDecoder.decode("")) ;
		folder		= request.getParameter(StringDecoder.decode("")) ;
		server		= request.getParameter(StringDecoder.decode("")) ;
		path		= request.getParameter("") ;

		overwrite	= (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) ; 
		ignore		= (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) ;
		
		if (!(profileId != null && !profileId.isEmpty())) return sendResponse(-6, StringDecoder.decode(""), "") ; 
		if (!(account != null && !account.isEmpty())) return sendResponse(-6, StringDecoder.decode(""), "") ;
		
		profileId = profileId.toLowerCase() ;
		
		if (!(password != null && !password.isEmpty())) return sendResponse(-6, StringDecoder.decode(""), "") ;
		
		if (folder == null || (folder.isEmpty() && MailUtil.isValid(profileId))) {
			folder = profileId ;
		}
		
		if ((path == null || path.isEmpty()) && Settings.getInstance().containsKey("")) {
			path = Settings.getInstance().getString(""); 
		}
		
		if (AccountManager.getInstance().addProfile(password, profileId, profileId, account, null, folder, 0, server, path, overwrite, ignore, 0) == -1) {
			return sendResponse(-1, StringDecoder.decode(""), "") ;
		}
		
		AccountManager.getInstance().save() ;
		
		return reportSuccess() ;
	}

	private boolean restoreBackup() {
		String
		url			= null ,
		folder		= null ;
		boolean 
		nobrag		= false ;
		int 
		depth		= FileUtil2.parseIntOrDefault(request.getParameter(StringDecoder.decode(""))) ;
		RecipientImportStep
		importer	= new RecipientImportStep() ;  
		
		url			= request.getParameter(StringDecoder.decode("")) ;
		folder		= request.getParameter(StringDecoder.decode("")) ;
		nobrag		= (request.getParameter(StringDecoder.decode("")) != null) && (request.getParameter(StringDecoder.decode("")).equalsIgnoreCase("")) ;
		
		try {
			importer.addAddress(url, folder, nobrag, depth) ;
			return sendResponse(1, "", "") ;
			
		} catch (IOException ip) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ip.getMessage()) ;
			return sendResponse(-1, ip.getMessage(), "") ;
			
		} catch (VelroniaException pe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + pe.getMessage()) ;
			return sendResponse(-1, pe.getMessage(), "") ;
		}
	}
	
	private boolean updateSettings() {
		String
		folder		= null ,
		profile		= null ;
		boolean 
		directory	= false ,
		enabled		= false ,
		hidden		= false ,
		ignorehist	= false ,
		localfilter	= false ,
		server		= false ,
		local		= false ;
		int 
		bit			= -1 ;
		CacheEntry2
		entry		= null ;
		CacheFolder
		cacheFolder	= null ;
		
		folder	= request.getParameter(StringDecoder.decode("")) ;
		profile	= request.getParameter(StringDecoder.decode("")) ;
		bit		= FileUtil2.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), -1) ;
		
		if (!(folder != null && !folder.isEmpty())) return sendResponse(-6, StringDecoder.decode(""), "") ;
		if (!(profile != null && !profile.isEmpty())) return sendResponse(-6, StringDecoder.decode(""), "") ;
		if (bit == -1) return sendResponse(-6, StringDecoder.decode(""), "") ;
		if (bit == 0) return sendResponse(-7, StringDecoder.decode(""), "") ;

		entry 		= AccountManager.getInstance().findEntry(profile, (CacheFolder)null) ;
		cacheFolder	= AccountManager.getInstance().findFolder(folder) ;
		if (entry == null) return sendResponse(-7, StringDecoder.decode(""), "") ;
		if (cacheFolder == null) return sendResponse(-7, StringDecoder.decode(""), "") ;
		
		enabled		= request.getParameter(StringDecoder.decode("")) == null 	|| !(request.getParameter(StringDecoder.decode("")).equalsIgnoreCase("")) ;

		// each bit of the mask switches one option
		local		= (bit & 1 ) == 1 ;
		server		= (bit & 2 ) == 2 ;
		directory	= (bit & 16) == 16 ;
		hidden		= (bit & 4 ) == 4 ;
		ignorehist	= (bit & 32) == 32 ;
		localfilter	= (bit & 8 ) == 8 ;

		cacheFolder.updateEntry(entry, local, server, enabled, directory, hidden, ignorehist, localfilter, (bit & 64) == 64) ;

		AccountManager.getInstance().save() ;

		return reportSuccess() ;
	}	
	
	private boolean saveLocation() {
		String
		profile			= null ,
		location		= null ;
		boolean
		enabled			= false ,
		exists			= false , 
		directory		= false , 
		encrypt			= false , 
		hidden			= false ;
		File 
		file			= null ;
		CacheEntry2
		entry			= null ;
		
		profile		= request.getParameter(StringDecoder.decode("")) ;
		location	= request.getParameter(StringDecoder.decode("")) ;
		
		enabled		= request.getParameter(StringDecoder.decode("")) != null 	&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ;
		directory	= request.getParameter(StringDecoder.decode("")) != null 	&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ;
		encrypt		= request.getParameter(StringDecoder.decode("")) != null		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ;
		hidden		= request.getParameter(StringDecoder.decode("")) != null	&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ;
		
		if (!(profile != null && profile.trim().length() != 0)) return sendResponse(-6, StringDecoder.decode(""), "") ;
		if (!(location != null && location.trim().length() != 0)) return sendResponse(-6, StringDecoder.decode(""), "") ;
		
		if (!(Settings.getInstance().getBoolean("")))encrypt = false ; // the request's value is only honoured when the setting allows it
		
		profile 	= profile.trim() ;
		location 	= location.trim() ; 
		
		entry = AccountManager.getInstance().getEntryByName(profile) ;
		
		file = new File(location) ;
		exists = file.exists() ;
		if (!exists) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + profile + StringDecoder.decode("") + location) ;
			exists = file.mkdirs() ;
			if (!exists) return sendResponse(-1, StringDecoder.decode(""), "") ;
		}

		if (entry == null) {
			AccountManager.getInstance().addLocation(profile, location, enabled, directory, encrypt, hidden) ;
		} else {
			entry.setPath(location) ;
			entry.setEnabled(enabled) ;
			entry.setDirectory(directory) ;
			entry.setEncrypted(encrypt) ;
		}

		exists = AccountManager.getInstance().save() ;
		if (exists) {
			return reportStatus() ;
		} else {
			return sendResponse(-1, StringDecoder.decode(""), "") ; 
		}
	}

	private boolean isAuthorized() {
		String
		ip			= null ;
		boolean
		authorized	= false ;
		
		ip = ClientAddress.getClientAddress(request) ;
		if (NetworkUtils.isLocalHost(ip)) return true ;
		authorized = UserListFile.getInstance().isListed(ip) ;
		
		if (!authorized) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + ip) ;
		}

		return authorized ;
	}
	
	private boolean removeProfile() {

		String
		profile			= null ;
		
		profile = request.getParameter(StringDecoder.decode("")) ;	
		if (profile == null || profile.isEmpty()) {
			return sendResponse(-7, StringDecoder.decode(""), "") ;
		}
		
		AccountManager.getInstance().deleteProfile(profile, true) ;
		return reportSuccess() ;
	}

	protected boolean sendResponse(int error, String message, String result) {
		request.setAttribute("", "" + error) ; 
		request.setAttribute("", result) ;
		request.setAttribute("", message) ;
		redirectTo(StringDecoder.decode(""));
		return true ;
	}
	
}
