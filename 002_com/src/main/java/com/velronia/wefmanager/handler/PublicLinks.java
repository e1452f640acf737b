package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfu.server.AjaxFileUploadServiceImpl;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.bean.PublicDownloadBean;
import com.velronia.wefmanager.bean.PublicLinkBean;
import com.velronia.wefmanager.server2.UserFileManagerServer;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.util.LinkRegistry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

import unnamed.StringDecoder;

public class PublicLinks extends RequestHelper {
	
	
	
	public static final  String PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR = "NotifyToPublicLinkCreator";
	
	public static final String EU4PL_EMAIL = "";
	public static final  String PLC_OBJECT = "PublicLinkObjectInSession";
	
	
	public static final  String PLC_DOWNLOADED_FOLDER_NAME = "DownloadedFolderNameForPublicLinks";
	public static final String PLC_SHARED_FOLDER_NAME = "SharedFolderNameForPublicLinks";
	
	private static final String PUBLIC_LINK_PASSWORD = "PublicLinkPassword";
	
	
	public static final String SV_SELECTED_PUBLIC_LINK_ID = "SelectedPublicLinkId";
	

	public static final  String PLC_ENDUSER_NAME = "PublicLinkEndUserName";

	public static final String LOG_STR = "PublicLinksHandler";
	
	public static final String PLC_USER_NAME = "PLC_USER_NAME_SESSION_VALUE";

	private static final String USER_INFO_COOKIE = "PBUserInfo";
	public static final String EU4PL_COMPANY = "eu4PL_Company";
	public static final String EU4PL_FULL_NAME = "eu4PL_FullName";
	
	private static final String FOLDER_LOCATION_ATTR = "CurrentFolderLocationForDownloadLinks";

	/**
	 * Secret key that is used to obfuscate user information in the cookie
	 */
	private static final String SECRET_KEY = "CHANGE_ME_COOKIE_KEY";

	private static final String ID_AFTER_BAIZTI_ATTR = "idAfterBaizti";

	public static final  String PLC_ENDUSER_EMAIL = "PublicLinkEndUserEmail";
	
	/**
	 * Shows the selected public link to the user, after checking that the link exists, that access to it is 
	 * allowed and that the requested sub folder may be shown
	 */
	private void showSelectedLink(){
		
		//find the selected public link
		String pId = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);
		if (pId == null){
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		//Get an object of the public link 
		PublicLinkBean b = LinkRegistry.getInstance().getLink(pId);
		if (b == null){
			
			//Try the second lookup of the link registry
			b = LinkRegistry.getInstance().lookupLink(pId);
			if (b == null)	return;
		}

		
		//Check if access to the link is allowed
		if (checkPasswordAccess(b))	return;	//the method has taken care of appropriate actions in case there is an error as well
		
		String subFolder = request.getParameter(StringDecoder.decode(""));
		
		String obfuscated = request.getParameter(StringDecoder.decode("")); 
		if (obfuscated == null || !obfuscated.equals(StringDecoder.decode("")) ){
			subFolder = StringEscapeUtils.unescapeHtml(subFolder);
		}else{
			//unobfuscate only works with UTF-8
			try{
				subFolder = new String(ByteCodec.decode(subFolder.toCharArray()), "UTF-8");
			}catch(UnsupportedEncodingException e){}
		}
		
		
		//The sub folder is only checked when no downloaded folder was set in the request
		if (request.getAttribute(PLC_DOWNLOADED_FOLDER_NAME)==null || request.getAttribute(PLC_DOWNLOADED_FOLDER_NAME).toString().length()==0){
			//Check if the link is being pointed to a folder that it may not show 
			if (!b.isSubFolderAllowed(subFolder)){
				send404();
				
				String msg = new StringBuilder(StringDecoder.decode(""))
							.append(getAllRequestAttributes()).append(StringDecoder.decode(""))
							.append(getAllSessionAttributes()).append(StringDecoder.decode(""))
							.append(subFolder).toString();
				LoggingFW.log(40000, this, msg);
				return;
			}
		}
		
		//Place it in the session (for this user) to indicate what directory the end-user is currently in
		request.getSession().setAttribute("CurrentPathValue", b.getFolderPath());
		
		//Set the mounting point
		request.getSession().setAttribute("CurrentMountingPoint", b.getMountingPoint());
		
		request.setAttribute(StringDecoder.decode(""), true);
		
		//Set the name and email of the user with whom this link is being shared 
		request.setAttribute(PLC_ENDUSER_NAME, b.getEndUserName());
		request.setAttribute(PLC_ENDUSER_EMAIL, b.getEndUserEmail());
		
		
		
		//Pass the creator of the link to the JSP if the creator is to be notified
		if (b.isNotifyCreator()) {
			if (b.getNotificationAddress().trim().length()>0){
				request.setAttribute(PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR, b.getUserName());
			}else {
				String errMsg2 = new StringBuilder(StringDecoder.decode("")).append(b.getUserName()).append(StringDecoder.decode("")).toString();
				LoggingFW.log(30000, this, errMsg2);
			}
		}
		
		
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		
		//forward the request to the JSP
		this.worker.forwardToJsp(StringDecoder.decode(""), this.request, this.response);
	}
	
	private void showQuickShareHolder() {
		PublicLinkBean b = (PublicLinkBean) request.getSession().getAttribute("QSPubLinkHolder");
		try {
			b.initFolder(false);
			
			request.setAttribute(StringDecoder.decode(""), LinkRegistry.getInstance().listFiles(b.getFolderName()));
			request.setAttribute(StringDecoder.decode(""), b.getHolderFolder());
			dispatchToJsp(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Opens the public link that is selected in the session
	 */
	private void redirectToSelectedLink(){
		
		//find the selected public link
		String pId = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);
		if (pId == null){
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		openPublicLinkById(pId);
	}
	private void showPublicLink() {
		
		//find the selected public link
		String pId = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);
		
		boolean isQS = request.getSession().getAttribute("isQuickShare") != null;
		
		//Quick Share mode is ignored when configuration flag 512 is set
		boolean disableQsDownload = AppConfig.getInstance().getFlag(512L);
		if (disableQsDownload) isQS = false;
		
		if (pId != null || isQS){
			//If this a Quick Share public link, then build that object 
			PublicLinkBean b = null;
			if (isQS) {
				LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));
				b = (PublicLinkBean) request.getSession().getAttribute("QSPubLinkHolder");
				if (b == null){
					b = LinkRegistry.getInstance().newQuickShareLink(worker.getUser(), false);
					LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + b.getFolderName());
					request.getSession().setAttribute("QSPubLinkHolder", b);
				}
			}else{
				//check if the public link exist
				b = LinkRegistry.getInstance().getLink(pId);	
				
				if (b == null && !disableQsDownload)
					b = (PublicLinkBean)request.getSession().getAttribute("QSFolderName4Upload");
				LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + (b == null ? StringDecoder.decode("") : b.getFolderName()));
			}
			if (b == null){
				LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));
				return;
			}
			
			//check if access to the link is allowed
			if (checkPasswordAccess(b))	{
				LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));
				return;
			}
			
			//Place it in the session (for this user) to indicate what directory the end-user is currently in
			request.getSession().setAttribute("CurrentPathValue", b.getFolderPath());
			
			//Set the mounting point
			request.getSession().setAttribute("CurrentMountingPoint", b.getMountingPoint());
			
			request.setAttribute(StringDecoder.decode(""), true);
			
			//Set the name and email of the user with whom this link is being shared 
			request.setAttribute(PLC_ENDUSER_NAME, b.getEndUserName());
			request.setAttribute(PLC_ENDUSER_EMAIL, b.getEndUserEmail());
			request.setAttribute(PLC_OBJECT, b);
			
			//Pass the creator of the link to the JSP if the creator is to be notified
			if (b.isNotifyCreator()) {
				if (b.getNotificationAddress().trim().length()>0){
					request.setAttribute(PLC_NOTIFY_TO_PUBLIC_LINK_CREATOR, b.getUserName());
				}else {
					String errMsg2 = new StringBuilder(StringDecoder.decode("")).append(b.getUserName()).append(StringDecoder.decode("")).toString();
					LoggingFW.log(30000, this, errMsg2);
				}
			}
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));
			
			//forward the request to the JSP
			this.worker.forwardToJsp(StringDecoder.decode(""), this.request, this.response);
		}else{
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
	}

	
	/************************************************************ Miscellaneous private method that are helper style*****************************/

	
	
	/**
	 * Checks whether the details of the end user are known. 
	 * 
	 * 1- Look for the session attributes. If they are found then proceed
	 * 2- Look for the user info cookie. If its values are found then transfer them to the session and proceed
	 * 
	 * @return true if the details were found, false otherwise
	 */
	private boolean tryCookieLogin(){
		// 1- Look for the session attributes 
		if (request.getSession().getAttribute(EU4PL_FULL_NAME)!=null && request.getSession().getAttribute(EU4PL_COMPANY)!=null && request.getSession().getAttribute(EU4PL_EMAIL)!=null)	return true;

		// 2- Look for cookie attribute 
		Cookie[] cc = request.getCookies();
		if (cc==null || cc.length<=0)	return false;
		
		for(int i=0; i<cc.length; i++){
			Cookie c = cc[i];
			if (c.getName().equalsIgnoreCase(USER_INFO_COOKIE)){
				try {
					String cv = c.getValue();
					
					cv = FileEncryptor.decryptWithPassword(new String(ByteCodec.decode(cv.toCharArray()), "UTF-8"), SECRET_KEY);

					JSONObject obj = new JSONObject(cv);
					String email = obj.getString(StringDecoder.decode(""));
					String fullname = obj.getString(StringDecoder.decode(""));
					String company = obj.getString(StringDecoder.decode(""));
					if (email!=null) {
						if (fullname!=null){
							if (company!=null){
								storeUserSession(email, fullname, company);
								return true;
							}
						}
					}
				} catch (Exception ex) {
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
				}
			}
		}

		// The details were not found
		return false;
	}

	
	/**
	 * Displays an error about the folder location. The session attribute set afterwards lets the following requests through
	 * 
	 */
	private void showFolderLocationError(){
		
		StringDecoder.decode("");
		StringBuffer body = new StringBuffer(1024);
		
		body
		.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append("").append(StringDecoder.decode("")).append("")
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append("").append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		
		
		displayError(FileUtils.prepareForDisplay(""), FileUtils.prepareForDisplay(body.toString()));
		request.getSession().setAttribute(FOLDER_LOCATION_ATTR, StringDecoder.decode(""));
	}
	
	
	
	/**
	 * Strips the last character off a path if the path ends with the configured suffix
	 * 
	 * @param path
	 * @return the path without that suffix. If the input is null then function returns null.
	 */
	private String stripTrailingChar(String path){
		if (path == null) return null;
		if (path.endsWith(StringDecoder.decode(""))) return path.substring(0, path.length() - 1);
		return path;
	}

	private void setUserInfoCookie(){
		String cv = encodeUserInfo();
		
		if (cv != null){
			Cookie cookie = new Cookie(USER_INFO_COOKIE , cv);
			
			cookie.setHttpOnly(true);
			cookie.setMaxAge(60 * 60 * 12 * 1000);
			
			response.addCookie(cookie);
		}
	}

	
	/**
	 * Called when the browser draws the 1-pixel image. Makes sure that the Quick Share upload folder exists 
	 * when the request asks for it.
	 * 
	 */
	@Override
	protected void handleOnePixelDrawnEvent(){
		LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));

		String fid = request.getParameter(StringDecoder.decode(""));
		
		if (fid != null && fid.equals(StringDecoder.decode(""))){
			ensureUploadFolder();
		}
	}
	
	/**
	 * Prepares the selected folder of the public link for download and then shows the link again
	 * 
	 */
	private void prepareFileDownload(){
		//find the selected public link
		String pId = (String) request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID);
		if (pId == null){
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		//check if the public link exist
		PublicLinkBean b = LinkRegistry.getInstance().getLink(pId);
		if (b == null)	return;


		
		//Check if access to the link is allowed
		if (checkPasswordAccess(b))	return;	//the method has taken care of appropriate actions in case there is an error as well
		
		String subFolderName = request.getParameter(StringDecoder.decode(""));
		File tempTargetFolder = new File(UserFileManagerServer.tempZipDirPath);
		int posInPublicLinkArray = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		File selectedFolder = b.getSharedFiles().get(posInPublicLinkArray);
		
		//check if the temp folder exist. if not then create it
		if (!tempTargetFolder.exists()) tempTargetFolder.mkdirs();
		
		
		//Name the folder after the session so that it does not clash with other sessions
		File tempFolder = new File(tempTargetFolder, new StringBuilder(request.getSession().getId()).append("").append(subFolderName).toString());

		try {
			
			if (!isInsideFolder(tempTargetFolder, tempFolder)){
				LoggingFW.log(40000, this, new StringBuilder("Folder name does not stay inside the temporary folder: ").append(subFolderName).toString());
				return;
			}
			
			//Put it in the http request so that we know later on that this file was downloaded 
			request.setAttribute(PLC_SHARED_FOLDER_NAME, stripTrailingChar(b.getMountingPoint()));
			request.setAttribute(PLC_DOWNLOADED_FOLDER_NAME, selectedFolder.getAbsolutePath());
			
			UserFileManagerServer um = new UserFileManagerServer();
			String[] filesArr = listFileNames(selectedFolder);
			
			File zipFile = um.prepareEncryptedFiles(request, b.getMountingPoint(), selectedFolder, filesArr, b.getUserName());
			
			//Once the file has been zipped up, unarchive it 
			ArchiveUtil.extractAll(zipFile.getAbsolutePath(), tempFolder.getAbsolutePath());
			
			Auditor.getInstance().log(request, 9, new StringBuilder(StringDecoder.decode("")).append(subFolderName).append(StringDecoder.decode("")).append(zipFile.getAbsolutePath()).toString());
			
			
			showSelectedLink();
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return; 
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}
	}
	
	
	/**
	 * Checks if the public link selected by the end user may be accessed; if it is password protected then 
	 * check passwords etc. 
	 *
	 * @param pl The public link to check
	 * @return true if access was denied and another page was shown, false if access is allowed
	 */
	private boolean checkPasswordAccess(PublicLinkBean pl){
		
		if (pl.isAccessUnrestricted()) return false;		//No checks are needed for this link, so return false i.e. no error
		
		//Check if the details of the user are already known
		boolean baiziLogin = false;
		{
			baiziLogin = tryCookieLogin();
			
			{
				LoggingFW.log(10000, LOG_STR, baiziLogin ? StringDecoder.decode("")
						:	StringDecoder.decode(""));
			}
		}
		
		
		
		
		
		//Do this right away so we can go to the next stage
		if (AppConfig.getInstance().getBooleanValue("") && !baiziLogin){
			
			if (pl.getPasswordHash() != 0){
				String pp = (String) request.getSession().getAttribute(PUBLIC_LINK_PASSWORD);
				if (pp != null)
					if (pp.equals(new StringBuilder().append(pl.getPasswordHash()).toString())) {
						setUserInfoCookie();
						return false;
					}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}else{
				//greetings have been asked but this link is not protected by a password
				if (request.getParameter(StringDecoder.decode("")) != null)
					if (request.getParameter(StringDecoder.decode("")) != null)
						if (request.getParameter(StringDecoder.decode("")) != null) {
							setUserInfoCookie();
							return false;
						}
			}
			
			request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(pl.allowsUploads()).toString());
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
		
		if (pl.getPasswordHash() == 0)	return false;		//The link was not password protected, so return false i.e. no error
		
		String pp = (String) request.getSession().getAttribute(PUBLIC_LINK_PASSWORD);
		if (pp != null)
			if (pp.equals(new StringBuilder().append(pl.getPasswordHash()).toString())){		//The password provided in this _session_ was correct (each new session has to supply the password)
				return false;
			}
			
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
	
	private void selectPublicLink() {
		String path = request.getParameter("");
		PublicLinkBean pb = LinkRegistry.getInstance().lookupLink(path);
		if (pb == null || pb.isDisabled()){
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(path).toString());
			send404();
		}else if (!checkPasswordAccess(pb)){	//the check shows its own page when access is refused
			request.getSession().setAttribute(SV_SELECTED_PUBLIC_LINK_ID, path);
			showFileList(path, pb);
		}		
	}
	private boolean ensureFolderLocation(){

		//Check if it has been validated 
		Object flv = request.getSession().getAttribute(FOLDER_LOCATION_ATTR);
		if (flv != null){
			return true;
		}
		
		//Check the license status
		int license_status = new LicenseChecker2().getLicenseStatus(true);
		if (license_status == 0){
			
			StringBuffer body = new StringBuffer(1024);
			
			body
			.append(StringDecoder.decode(""))
			.append(StringDecoder.decode(""));
			
			displayError(StringDecoder.decode(""), body.toString());
			return false;
		}
		
		//Remember the requested link and display the folder location error
		else if (license_status == 1){
			request.getSession().setAttribute(ID_AFTER_BAIZTI_ATTR, request.getParameter(""));
			showFolderLocationError();
			return false;
		}
		else{
			return true;
		}
	}
	
	
	@Override
	public boolean handle() {
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if (!ensureFolderLocation()){
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));
			return true;
		}
		
		//The public link ID, it might also be in a session attribute
		String id = request.getParameter("");
		
		//The requested action
		String fileAction = request.getParameter(StringDecoder.decode(""));

		//Get the password 
		String password = request.getParameter("password");
		

		LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.decode("")).append(fileAction == null ? StringDecoder.decode("") : fileAction).toString());
		
		if (password != null){
			request.getSession().setAttribute(PUBLIC_LINK_PASSWORD, new StringBuilder().append(password.hashCode()).toString());
		}
		
		if (id == null && request.getSession().getAttribute(ID_AFTER_BAIZTI_ATTR)!=null) id = (String)request.getSession().getAttribute(ID_AFTER_BAIZTI_ATTR);
		
		
		boolean disableDragDropUpload = AppConfig.getInstance().getBooleanValue("disableDragDropUpload");
		if (disableDragDropUpload){
			System.setProperty(StringDecoder.decode(""), "false");
		}else{
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		
		if (fileAction != null && fileAction.equals(StringDecoder.decode(""))){
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode(""));
			startQuickShare();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			selectPublicLink();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			redirectToSelectedLink();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			showPublicLink();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			showSelectedLink();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			drawOnePixelImage();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			prepareFileDownload();
		}else if (fileAction != null && fileAction.equals(StringDecoder.decode(""))) {
			if (request.getSession().getAttribute("isQuickShare")!=null)	{
				showQuickShareHolder();
			}else{
				if (request.getSession().getAttribute("isQuickShareForUploads")!=null)	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", request.getSession().getAttribute(SV_SELECTED_PUBLIC_LINK_ID));
				dispatchToJsp(StringDecoder.decode(""));
			}
		}else if (id != null){
			LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.decode("")).append(id).toString());
			openPublicLinkById(id);
		}else{
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		}
		
		return true;	//The request was handled
	}
	
	/**
	 * Starts a Quick Share sequence for uploading files
	 * 
	 */
	private void startQuickShare(){
		
		//If the worker license is for a different product, then don't allow passage
		if (worker.getLicenseType() != 1){
			sendRedirect("");
			return;
		}
		
		
		if (request.getParameter(StringDecoder.decode(""))!=null ){
			request.getSession().removeAttribute("isQuickShare");
			request.getSession().removeAttribute("QSPubLinkHolder");
			request.getSession().removeAttribute("QSFolderName4Upload");
		}
		
		request.getSession().setAttribute("isQuickShare", StringDecoder.decode(""));
		request.getSession().removeAttribute("QSPubLinkHolder");
		request.getSession().setAttribute("InhouseUserUploadingFileForQS", StringDecoder.decode(""));
		
		//Reuse the upload link from the session or create a new one
		PublicLinkBean pb = (PublicLinkBean) request.getSession().getAttribute("QSFolderName4Upload");
		if (pb == null){
			pb = LinkRegistry.getInstance().newQuickShareLink(worker.getUser(), true);
			request.getSession().setAttribute("QSFolderName4Upload", pb);
		}
		
		
		//Get a list of the file names 
		try {
			request.setAttribute(StringDecoder.decode(""), LinkRegistry.getInstance().listFiles(pb.getFolderName()));
		} catch (VelroniaException e) {
			request.setAttribute("errorMsg", StringDecoder.decode("")); 
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			
			//allow this to continue to the JSP because it will be able to handle it 
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		
		
		
		request.setAttribute(StringDecoder.decode(""), pb.getHolderFolder());
		
		//Create the upload folder right away only if the system property asks for it
		String eagerFolder = System.getProperty("save.qs.meta.eagerly", "false");
		if (eagerFolder.equals(StringDecoder.decode("")))
			ensureUploadFolder();
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	
	/**
	 * Stores the details of the end user in the session and, if requested, returns them encrypted and encoded 
	 * for the cookie
	 * 
	 * @return the encoded string or null
	 */
	private String encodeUserInfo(){
		String email = request.getParameter(StringDecoder.decode(""));
		String fullName = request.getParameter(StringDecoder.decode(""));
		String company = request.getParameter(StringDecoder.decode(""));
		
		storeUserSession(email, fullName, company);
		if (request.getParameter(StringDecoder.decode("")) == null) return null;

		Map<String, String> m = new HashMap<String, String>();
		m.put(StringDecoder.decode(""), email);
		m.put(StringDecoder.decode(""), company);
		m.put(StringDecoder.decode(""), fullName);
		
		String json = new JSONObject(m).toString();
		
		
		try {
			json = FileEncryptor.encryptWithPassword(json, SECRET_KEY);
			return new String(ByteCodec.encode(json.getBytes("UTF-8")));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			return null;
		}catch (Exception e){
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return null;
		}
	}
	
	private void storeUserSession(String fe, String fp, String fc){
		request.getSession().setAttribute(EU4PL_EMAIL, fe);
		request.getSession().setAttribute(EU4PL_FULL_NAME, fp);
		request.getSession().setAttribute(EU4PL_COMPANY, fc);
	}
	/**
	 * Checks if the upload folder for Quick Share exists and creates it if it does not.
	 *
	 */
	private void ensureUploadFolder(){
		PublicLinkBean b = (PublicLinkBean) request.getSession().getAttribute("QSFolderName4Upload");
		if (b == null){
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
		File f = b.getFolder();
		if (!f.exists()){
			if (LoggingFW.isDebugEnabled(LOG_STR)) LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.decode("")).append(b.getFolder()).toString());
			b.initFolder(true);
		}
	}
	
	/**
	 * Shows the list of files for the given public link. 
	 * 
	 * @param folderName Used for logging and auditing 
	 * @param pb The valid PublicLinkBean object 
	 */
	private void showFileList(String folderName, PublicLinkBean pb){
		
		String relativePath = pb.getFolderPath();
		
		List<String> filesArr = pb.getFileNames();
		List<PublicDownloadBean> files = new ArrayList<PublicDownloadBean>(filesArr.size());
		
		for (int i=0; i<filesArr.size(); i++){
			File f = new File(new StringBuilder().append(relativePath).append(FileUtils.PATH_SEPARATOR).append(filesArr.get(i).trim()).toString());
			try {
				PublicDownloadBean pdb = new PublicDownloadBean(request, f, pb.getMountingPoint(), i, pb.getUserName());
				
				if (f.isDirectory()) request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				
				
				files.add(pdb);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		
		//Set the object in the HTTP request so that the JSP can grab it for display
		request.setAttribute(StringDecoder.decode(""), files);
		
		
		//Add the sub folder, if there is one
		File subFolder = pb.getSubFolder();
		if (subFolder != null && subFolder.exists()){
			try {
				PublicDownloadBean pdb = new PublicDownloadBean(request, subFolder, pb.getMountingPoint(), filesArr.size(), pb.getUserName());
				request.setAttribute(StringDecoder.decode(""), pdb);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}			
		
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(folderName).append(StringDecoder.decode("")).append(files.size()).append(StringDecoder.decode("")).toString());
		
		//Show the results 
		dispatchToJsp(StringDecoder.decode(""));
		
		Auditor.getInstance().log(request, 19, new StringBuilder(StringDecoder.decode("")).append(files.size()).append(StringDecoder.decode("")).append(folderName).toString());
	}
	
	private String[] listFileNames(File f){
		return f.list();
	}
	
	private boolean isInsideFolder(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	/**
	 * Opens the public link with the given ID, or the Quick Share upload link from the session when the ID is 
	 * not a known public link.
	 * 
	 * @param id
	 */
	private void openPublicLinkById(String id){
		
		request.getSession().removeAttribute("isQuickShare");
		request.getSession().removeAttribute("QSPubLinkHolder");
		
		//check if the public link exist
		PublicLinkBean pb = LinkRegistry.getInstance().getLink(id);
		
		if (pb == null) {
			pb = (PublicLinkBean) request.getSession().getAttribute("QSFolderName4Upload");
		}else{
			request.getSession().removeAttribute("isQuickShareForUploads");
		}
		
		if (pb == null){
			
			if (!LinkRegistry.getInstance().isDeleted(id))	Auditor.getInstance().log(request, 17, StringDecoder.decode(""));
			else Auditor.getInstance().log(request, 17, StringDecoder.decode(""));
			
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(id).toString());
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		else if (checkPasswordAccess(pb))	return;	//the method has taken care of appropriate actions in case there is an error as well
		
		//Place the public link in the session, so later on we know what folder to show to which end-user
		request.getSession().setAttribute(SV_SELECTED_PUBLIC_LINK_ID, id);
		request.getSession().setAttribute(PLC_USER_NAME, pb.getUserName());
		
		
		if (pb.allowsUploads()){
			LoggingFW.log(10000, LOG_STR, new StringBuilder(StringDecoder.decode("")).append(id).append(StringDecoder.decode("")).toString());
			AjaxFileUploadServiceImpl.setUploadUrl(StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			Auditor.getInstance().log(request, 18, new StringBuilder(StringDecoder.decode("")).append(id).toString());
			return;
		}
		
		showFileList(id, pb);
	}
}
