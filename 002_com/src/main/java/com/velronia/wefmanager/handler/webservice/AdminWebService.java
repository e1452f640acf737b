/*
 * Serves user and folder management requests from an admin tool. handle reads the action parameter
 * and routes the authenticate action to authenticateUser. Every other action requires the session
 * marker that a successful authentication stores. Those actions list, save or delete users, list,
 * save or delete shared folders, grant folder access or send invitations, and they persist changes
 * through UserManager.save(). Each outcome goes through sendResults with code 1 for success, -1
 * for failure, -2 for not authenticated, -3 for a missing action, and -6 or -7 for rejected input.
 */
package com.velronia.wefmanager.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.client.ResultCodes;
import com.velronia.wefmanager.handler.InviteHandler;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

/**
 * Admin tool sends the requests to this servlet for User Management
 *
 */
public class AdminWebService extends RequestHelper implements ResultCodes {

	/**
	 * Grants a user rights on a folder. The folder is found by its key parameter, the user by
	 * login, and the rights come from an integer bit mask; the users are then saved and returned
	 * as XML.
	 */
	private boolean grantFolderAccess(){

		String sFn = request.getParameter(StringDecoder.decode(""));
		String sPk =  request.getParameter(StringDecoder.decode(""));
		// A missing or unparsable mask becomes -1 and is rejected with -6 below. A mask of 0
		// grants nothing and gets -7.
		int iPermissions = FileUtil2.parseIntOrDefault(request.getParameter(StringDecoder.decode("")),-1);
		
		if (sFn == null || sFn.isEmpty()){
			return sendResults(-6,StringDecoder.decode(""),"");
		}
		
		if (sPk == null || sPk.isEmpty()){
			return sendResults(-6, StringDecoder.decode(""), "");			
		}
		
		if (iPermissions == -1){
			return sendResults(-6, StringDecoder.decode(""), "");
		}else if (iPermissions == 0){
			return sendResults(-7, StringDecoder.decode(""), "");	// No permissions set
		}
		
		FolderHolder fh = UserManager.getInstance().fetchFolderByPk(sPk, (UserHolder) null);
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(sFn);
		
		if (fh == null){
			return sendResults(-7, StringDecoder.decode(""), "");				
		}
		if (uh == null){
			return sendResults(-7, StringDecoder.decode(""), "");				
		}
		
		// One-time access is on unless the parameter is present and matches the compared text
		// case-insensitively, so a missing parameter means one-time.
		boolean bOneTime = request.getParameter(StringDecoder.decode("")) == null
			|| !request.getParameter(StringDecoder.decode("")).equalsIgnoreCase("");
		// Each right is one bit: 1 list, 2 view, 4 delete, 8 share, 16 update, 32 cancel share, 64
		// manage. For example, a mask of 19 (16+2+1) grants list, view and update only.
		boolean bList = ( (iPermissions & 1) == 1) ;
		boolean bView = ( (iPermissions & 2) == 2) ;
		boolean bUpdate = ( (iPermissions & 0x10) == 16) ;
		boolean bDelete = ( (iPermissions & 4) == 4) ;
		boolean bShare = ( (iPermissions & 8) == 8) ;
		boolean bCancelShare = ( (iPermissions & 0x20) == 32) ;
		boolean bManage = ( (iPermissions & 0x40) == 64) ;
		
		// addFolder takes cancel-share before share, which differs from the order of the variables
		// above, so keep this argument order when editing.
		uh.addFolder(fh, bList, bView, bOneTime, bUpdate, bDelete, bCancelShare, bShare, bManage);
		UserManager.getInstance().save();
		
		return sendUsersXml();
	}
	
	private boolean sendUsersXml(){
		return sendResults(1, "",UserManager.getInstance().getUsersXml() );
	}
	
	/**
	 * Creates or updates a shared folder by name, creates its directory on disk if needed, then
	 * saves and returns the folders XML.
	 */
	private boolean saveSharedFolder(){
		
		String sName = request.getParameter(StringDecoder.decode(""));
		String sPath = request.getParameter(StringDecoder.decode(""));
		// Each flag is true only when its parameter is present and matches the compared text
		// case-insensitively; an absent parameter gives false.
		boolean bPublicRead = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

		boolean bPublicWrite = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

		boolean bEncryption = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

		boolean bInferSubFolders = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

		// The blank checks use trimmed text, so a name made only of spaces gets -6 before the
		// values are trimmed for use.
		if (sName == null || sName.trim().length() == 0){
			return sendResults(-6,StringDecoder.decode(""),"");
		}
		if (sPath == null || sPath.trim().length() == 0){
			return sendResults(-6, StringDecoder.decode(""), "");			
		}
		
		// Encryption is forced off unless the configuration enables it, whatever the request asked
		// for.
		if (!AppConfig.getInstance().getBooleanValue("")){
			bEncryption = false;
		}
		
		sName = sName.trim();
		sPath = sPath.trim();

		
		FolderHolder fh = UserManager.getInstance().getFolderByName(sName);
		File f = new File(sPath);
		// A missing directory is logged and then created with its parents. If mkdirs fails,
		// nothing is added or changed and -1 is sent.
		if (!f.exists()){
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(sName).append(StringDecoder.decode("")).append(sPath).toString());
			if (!f.mkdirs()){
				return sendResults(-1, StringDecoder.decode(""), "");
			}
		}
		
		// A new folder receives all four flags. An existing folder only has its path, read, write
		// and encryption settings updated.
		if (fh == null){
			UserManager.getInstance().addSharedFolder(sName, sPath, bPublicRead, bPublicWrite, bEncryption, bInferSubFolders);
		}else{
			fh.setPath(sPath);
			fh.setPublicRead(bPublicRead);
			fh.setPublicWrite(bPublicWrite);
			fh.setEncrypted(bEncryption);
			/*
			 * 
			 * Other settings are not available at this time 
			 */
		}		
		
		// The folders XML is sent only when the save succeeds; a failed save reports -1 even
		// though the in-memory change is already made.
		if (UserManager.getInstance().save()){
			return sendFoldersXml();
		}else{
			return sendResults(-1, StringDecoder.decode(""), "");
		}
	}	
	
	private boolean sendFoldersXml(){
		return sendResults(1, "",UserManager.getInstance().getFoldersXml() );
	}

	/**
	 * Removes a folder named by a parameter. Only a successful removal is saved and answered with
	 * the folders XML; otherwise -1 is sent with the name in the message.
	 */
	private boolean deleteFolder(){
		String serialName = request.getParameter(StringDecoder.decode(""));
		if (serialName == null || serialName.trim().length() == 0){
			return sendResults(-6, StringDecoder.decode(""), "");	
		}
		if (UserManager.getInstance().removeFolder(serialName) == true){
			UserManager.getInstance().save();
			return sendFoldersXml();			
		}else{
			return sendResults(-1, new StringBuilder(StringDecoder.decode("")).append(serialName).append(StringDecoder.decode("")).toString(), "");	
		}
	}

	/**
	 * This checks to see if the IP address of the client is in the list of allowed addresses.
	 */
	private boolean isClientIpAllowed(){
		
		String clientIp = ClientAddressResolver.getClientIp(request);		
		if ( Exemptions.isLocalHost(clientIp) ){
			/*
			 * Local clients are always allowed.
			 */
			return true;
		}

		// A non-local client must appear in the allowed-IP list, and each refusal is logged with
		// the client address.
		boolean bAllowed = AllowedIpFileForAws.getInstance().isIpAllowed(clientIp);
		
		if (bAllowed == false){
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(clientIp).toString());
		}
		return bAllowed;
	}
	
	/**
	 * This sends invitation email to the new users.
	 */
	private boolean sendInvitation(){
		
		String sEmailIds = request.getParameter(StringDecoder.decode(""));
		String sMessage = request.getParameter(StringDecoder.decode(""));
		
		boolean bIsEncryptionEnabled = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase("");

		// The expiry is parsed with parseIntSafe. IOException and VelroniaException from sending
		// are each logged and answered with -1 and the exception message.
		int iExpiryDays = FileUtil2.parseIntSafe(request.getParameter(StringDecoder.decode("")));

		InviteHandler ih = new InviteHandler();
		try {
			ih.sendInvitationEmail(sEmailIds, sMessage, bIsEncryptionEnabled, iExpiryDays);
			return sendResults(1, "", "");
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			return sendResults(-1, e.getMessage(), "");		
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			return sendResults(-1, e.getMessage(), "");		
		}
		
	}
	
	
	/**
	 * Session attribute key that authenticateUser sets and that handle checks before allowing any
	 * other action.
	 */
	protected static final String SV_AUTH_PERFORMED = "";

	/**
	 * Puts the result code as text, the XML and the message on the request, then forwards to the
	 * result JSP. It always returns true, so every action reports the request as handled whatever
	 * the code.
	 */
	protected boolean sendResults(int resultCode, String msg, String xml){
		
		request.setAttribute("", Integer.toString(resultCode) );
		request.setAttribute("", xml);
		request.setAttribute("", msg );
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
	
	private boolean authenticateUser(){
		
		String userName = request.getParameter("uid");
		String password = request.getParameter("");
		
		// The address is checked before the credentials, so a refused client gets -2 without
		// checkUser ever being called.
		if (!isClientIpAllowed()){
			return sendResults(-2, StringDecoder.decode(""),"");	// Client IP not allowed
		}
		
		if (userName == null || password ==  null){
			return sendResults(-2, StringDecoder.decode(""), "");
		}
		
		int userType = 0;
		
		// Only a positive type with the bit of value 2 set passes. For example, 3 passes and 1
		// fails, and -2 fails even though -2 & 2 is 2.
		userType = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, password, request);
		
		// Bit 2 of the user type marks an administrator
		if (userType > 0 && (userType & 2) == 2 ){
			HttpSession session = request.getSession();
			// handle compares this stored marker on later requests; without it, every other action
			// answers -2.
			session.setAttribute(SV_AUTH_PERFORMED, StringDecoder.decode(""));
			return sendResults(1, "","" );
		}else{
			return sendResults(-2, StringDecoder.decode(""),"" );		
		}
	}
	

	/**
	 * Adds or updates a user. Name, description and enabled are required, and a missing one gets
	 * -6. The login is lowercased and passed as both login and name, with access 0 and no holder.
	 */
	private boolean saveUser(){
		
		String sName = request.getParameter(StringDecoder.decode(""));
		String sDescription = request.getParameter(StringDecoder.decode(""));
		String sEnabled = request.getParameter(StringDecoder.decode(""));
		String sAltName = request.getParameter("");
		String sEmail = request.getParameter(StringDecoder.decode(""));
		String sEncKey = request.getParameter("");
		boolean bPublicRead = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

		boolean bPublicWrite = request.getParameter(StringDecoder.decode("")) != null
		&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

		if (sName == null || sName.isEmpty()){
			return sendResults(-6,StringDecoder.decode(""),"");
		}
		
		if (sDescription == null || sDescription.isEmpty()){
			return sendResults(-6, StringDecoder.decode(""), "");
		}
		
		if (sEnabled == null || sEnabled.isEmpty()){
			return sendResults(-6, StringDecoder.decode(""), "");			
		}
		
		sName = sName.toLowerCase();
		int iAccess = 0;
		
		// Fall back to the login name as the alternate name
		if (sAltName == null || (sAltName.isEmpty() && MailUtil.isValidEmail(sName))){
			// An empty alternate name is replaced only when the login is a valid email; a
			// non-email login keeps the empty alternate name.
			sAltName = sName;
		}

		// A missing key falls back to the configured default, and stays missing when no default is
		// configured.
		if (sEncKey == null || sEncKey.isEmpty()){
			
			if (AppConfig.getInstance().isConfigured("")){
				sEncKey = AppConfig.getInstance().getStringValue("");
			}
		}
		
		String uh = null;
		int iErrorCode = UserManager.getInstance().addOrModifyUser(sEnabled, sName, sName, sDescription, uh, sAltName, iAccess, sEmail,sEncKey,bPublicRead, bPublicWrite, 0);
		
		// Only -1 counts as failure. Any other value saves the users and returns their XML.
		if (iErrorCode == -1){
			return sendResults(-1, StringDecoder.decode(""), "");
		}else{
			UserManager.getInstance().save();
			return sendUsersXml();
		}
	}
	
	/**
	 * A missing login gets -7. Otherwise the user is removed and the users XML is sent without
	 * checking the removal result.
	 */
	private boolean deleteUser(){
		
		String sLogin = request.getParameter(StringDecoder.decode(""));
		
		if (sLogin == null  || sLogin.isEmpty()){
			return sendResults(-7, StringDecoder.decode(""), "");									
		}
		UserManager.getInstance().removeUser(sLogin, true);
		return sendUsersXml();
	}
	
	@Override
	public boolean handle() {

		// A missing action gets -3 before any session check is made.
		String action = request.getParameter(StringDecoder.decode(""));
		
		if (action == null){
			return sendResults(-3, StringDecoder.decode(""), "");						
		}
		
		// Every action other than authentication requires a logged-in session
		
		if (action.equals(StringDecoder.decode(""))){
			return authenticateUser();
		}

		// getSession creates a session if none exists. The request counts as authenticated only
		// when the stored marker's text equals the expected value.
		boolean bAuthenticated = request.getSession().getAttribute(SV_AUTH_PERFORMED) != null
		&& request.getSession().getAttribute(SV_AUTH_PERFORMED).toString().equals(StringDecoder.decode(""));
		
		if (bAuthenticated == false){
			// User is not authenticated 
			return sendResults(-2, StringDecoder.decode(""), "");			
		}
		
		if (action.equals(StringDecoder.decode(""))){
			return sendUsersXml();
		}else if (action.equals(StringDecoder.decode("")) || action.equals(StringDecoder.decode(""))){
			return saveUser();
		}else if (action.equals(StringDecoder.decode(""))){
			return deleteUser();
		}else if (action.equals(StringDecoder.decode(""))){
			return sendFoldersXml();
		}else if (action.equals(StringDecoder.decode(""))){
			return saveSharedFolder();
		}else if (action.equals(StringDecoder.decode(""))){
			return deleteFolder();
		}else if (action.equals(StringDecoder.decode(""))){
			return grantFolderAccess();
		}else if (action.equals(StringDecoder.decode(""))){
			return sendInvitation();
		}

		// An action that matches none of the names ends here without calling sendResults, so
		// nothing is forwarded.
		return true;
	}

	static final String defaultParamName = "";
	static final String defaultAttrName = "";
	static final String defaultValue= "";

}
