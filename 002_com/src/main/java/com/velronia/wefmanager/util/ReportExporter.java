/*
 * Turns file-export events into notification emails, once per export call. Building the singleton
 * through getInstance registers it with FileEventLogger, and from then on each export call is
 * checked against the licence type and file type. submitReport then fills in the subject
 * placeholders and collects the file names, total size and user, session and address values into a
 * table. It uses that table to fill a body template that loadOrCreateConfig reads from the config
 * folder, or writes there with a built-in default when the file is missing, and passes the result
 * to EmailSender.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.event.ExportListener;
import com.velronia.wefmanager.events.FileEventLogger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Builds a message from a template for the processed files and hands it to {@link EmailSender}.
 */
public class ReportExporter implements ExportListener {

	/**
	 * Created lazily by getInstance; export callbacks only arrive once this instance exists,
	 * because the constructor is what registers it.
	 */
	private static ReportExporter rex = null;
	
	private ReportExporter() {
		super();
		FileEventLogger.getInstance().addListener(this);
	}
	
	@Override
	public void export(HttpServletRequest req, List<File> listOfFiles, int fileType, String saUser, int fileCount, Object qa, String uplID) {
		// Licence types below 3 turn exports off, and file types other than 1 and 2 are ignored;
		// type 1 passes isICap as true and type 2 as false.
		if ( LicBean.getInstance().getLicType() < 3 ) {
			return;
		}
		if ( fileType == 1 ) {
			submitReport(req, listOfFiles, saUser, true, uplID);
		}else if ( fileType == 2 ) {
			submitReport(req, listOfFiles, saUser, false, uplID);
		}
	}
	
	public static ReportExporter getInstance(){
		if ( ReportExporter.rex == null ) {
			rex = new ReportExporter();
		}
		return rex;
	}
	
	/**
	 * Returns the body template for the given kind. If the file is missing or reading it throws
	 * IOException, the default text is built, written over the same file and returned, so later
	 * calls read it from disk.
	 */
	private String loadOrCreateConfig( HttpServletRequest req, List<File> listOfFiles, String saUser, boolean isICap ) {
		File f = null;
		if ( isICap ) {
			f = new File(StaticConfig.getInstance().getConfigFolder(),  StringDecoder.decode(""));
		}else {
			f = new File(StaticConfig.getInstance().getConfigFolder(),  StringDecoder.decode(""));
		}
		LinkRegistry.getInstance().findAlternateFile(f, StringDecoder.decode(""));
		if ( f.exists() ) {
			try {
				return FileUtil2.readFile(f, "");
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") +  e.getMessage());
			}
		}
		String sleepDeprtMessage =  
					StringDecoder.decode("") +
					(isICap ? StringDecoder.decode("") : StringDecoder.decode("")) +
					StringDecoder.decode("") + 
					StringDecoder.decode("") +
					StringDecoder.decode("") +
					StringDecoder.decode("") +
					StringDecoder.decode("") +
					StringDecoder.decode("") +
					StringDecoder.decode("") +
					StringDecoder.decode("") +
					StringDecoder.decode("");
		// Save the default to file
		FileUtil2.writeTextFile(f, sleepDeprtMessage, "");
		return sleepDeprtMessage;
	}
	
	private void submitReport( HttpServletRequest req, List<File> listOfFiles, String saUser,  boolean isICap, String uplID ) {
		// With no recipient configured, nothing is sent and the template file is never read or
		// created.
		String inEmail = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		if ( inEmail == null || inEmail.trim().length() == 0 ) {
			return;
		}
		String subject = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Placeholder replacement
		subject = FileUtil2.replace(subject, StringDecoder.decode(""), isICap ? StringDecoder.decode("") : StringDecoder.decode(""), true);
		subject = FileUtil2.replace(subject, StringDecoder.decode(""), saUser, true);
		// The address in the subject always comes from the resolver; the body's address is
		// computed again below and may come from a header instead.
		String inHostName = ClientAddressResolver.getClientIp(req);
		subject = FileUtil2.replace(subject, StringDecoder.decode(""), inHostName, true);
		
		StringBuffer sbFileNames = new StringBuffer();
		String strParentFolder = "";
		long totalFileSize = 0;
		// Joins the names and adds up the lengths; for example, files of 100 and 250 bytes give
		// 350 for formatSize. strParentFolder keeps the last file's parent, and an empty list
		// leaves "" and 0.
		for (int i = 0; i < listOfFiles.size(); i++) {
			if ( sbFileNames.length() == 0 ) {
				sbFileNames.append( listOfFiles.get(i).getName() );
			}else {
				sbFileNames.append("").append( listOfFiles.get(i).getName() );
			}
			strParentFolder = listOfFiles.get(i).getParentFile().getAbsolutePath();
			totalFileSize += listOfFiles.get(i).length(); 
		}
		String msg = loadOrCreateConfig( req, listOfFiles, saUser, isICap );
		String userGroup = "";
		String _ownerDept = "";
		// Parameters from the User registry
		Hashtable<String, String> ht = new Hashtable<String, String>();
		String userID = (String)req.getSession().getAttribute("");
		if ( userID != null ) {
			// A registered user replaces saUser with owner-based text and sets the department and
			// group, though session values below can still override those two.
			User u = LinkRegistry.getInstance().findUser(userID);
			if ( u != null ) {
				if ( u.getOwner().equals("") ) {
					saUser = StringDecoder.decode("");
				}else {
					saUser = StringDecoder.decode("") + u.getOwner();
				}
				_ownerDept = u.getDepartment();
				userGroup = u.getGroupName();
			}
		}
		
		userID = (String)req.getSession().getAttribute("");
		// The session value is prefixed to the group unless the two are equal ignoring case; an
		// empty group, or one matching the decoded value, is replaced outright.
		if ( userID != null && !userID.equalsIgnoreCase(userGroup) ) {
			userGroup = userGroup.isEmpty() || userGroup.equalsIgnoreCase(StringDecoder.decode("")) ? userID : userID + StringDecoder.decode("") + userGroup;
		}
		
		userID = (String)req.getSession().getAttribute("");
		if ( userID != null ) {
			_ownerDept = userID;
		}
		
		userID = (String)req.getSession().getAttribute("");
		if ( userID == null ) {
			userID = "";
		}
		
		// A blank or null saUser is stored as an empty value, so the template still gets an entry
		// for that key.
		if ( saUser == null || saUser.trim().length() == 0 ) {
			ht.put("", "");
		}else if ( saUser.equalsIgnoreCase("") ) {
			ht.put("", StringDecoder.decode(""));
		}else {
			ht.put("", saUser);
		}
		ht.put("", sbFileNames.toString());
		String oi = System.getProperty("", "");
		// When the system property matches, the first address in the request header is used and
		// the resolver is the fallback when the header is absent or empty.
		if ( oi.equals(StringDecoder.decode("")) ) {
			inHostName = req.getHeader(StringDecoder.decode(""));
			if ( inHostName != null && inHostName.length() != 0 ) {
				inHostName = FileUtil2.extractFirstAddress(inHostName, true);
			}else {
				inHostName = ClientAddressResolver.getClientIp(req);
			}
		}else {
			inHostName = ClientAddressResolver.getClientIp(req);
		}
		ht.put(StringDecoder.decode(""), _ownerDept);
		ht.put(StringDecoder.decode(""), userGroup);
		ht.put(StringDecoder.decode(""), userID);
		ht.put(StringDecoder.decode(""), inHostName);
		ht.put("", strParentFolder);
		ht.put(StringDecoder.decode(""), FileUtil2.formatSize(totalFileSize));
		
		msg = FileUtil2.fillTemplate(msg, ht);
		
		// The upload ID is appended after the template is filled, so it is never treated as a
		// placeholder.
		if ( uplID != null && uplID.trim().length() > 0 ) { 
			msg = msg + StringDecoder.decode("") + uplID;
		}
		EmailSender es = new EmailSender();
		int result = es.sendMailWithDefaults(inEmail, subject, msg);
		// Only result 3 is logged; any other return value passes silently.
		if ( result == 3 ) {
			LoggingFW.log(40000, this,  StringDecoder.decode(""));
		}
	}
}
