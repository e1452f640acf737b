/*
 * Serves public-link requests: processRequest first checks the session and license state, then
 * picks one private handler from the action command, or from a link id when no command matches.
 * Most handlers look up a SharedFolder through AccessRouter and pass it to checkAccess, which
 * tests expiry, stored end-user details and the session password hash. Only then do they list the
 * folder, forward to a view or build a zip for download. State is shared through the HTTP session:
 * the selected link id, the password hash, the Quick Share holders and the end-user details. An
 * encrypted cookie carries the end-user details into later sessions, and reset runs
 * saveQuickShareMeta after one particular command.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.Base64Files;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.wefmanager.branding.FileLink;
import com.velronia.wefmanager.download.DownloadExtractor;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.web.servlet.ShareRpcServlet;
import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;

import data.text.ValueMap;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringEscapeUtils;

public class PublicLinksHandler extends BaseHandler {

	public static final String handlerName 					 = "PublicLinksHandler";
	
	/**
	 * Request attribute that downloadFile sets to the absolute path of the folder being zipped;
	 * when it is present and non-empty, showSelectedLink skips its one-time pin check.
	 */
	public static final String downloadedFolderNameAttr      = "DownloadedFolderNameForPublicLinks";
	/**
	 * Session key for the link id that passed checkAccess; showSelectedLink, openSharedContent,
	 * downloadFile and reopenSelectedLink all start from it.
	 */
	public static final String selectedPublicLinkIdAttr      = "SelectedPublicLinkId";
	/**
	 * Key given to FileEncryptor both when the user-info cookie is built and when it is read back,
	 * so changing it makes existing cookies fail to decrypt.
	 */
	private static final String encryptionKey                = "CHANGE_ME_KEY_16";

	public static final String notifyCreatorAttr             = "NotifyToPublicLinkCreator";
	public static final String sharedFolderNameAttr          = "SharedFolderNameForPublicLinks";
	public static final String endUserEmailAttr = "PublicLinkEndUserEmail";
	public static final String endUserNameAttr  = "PublicLinkEndUserName";

	public static final String endUserFullNameAttr           = "eu4PL_FullName";
	/**
	 * Session key holding the submitted password as the String form of its hashCode, e.g. "abc" is
	 * stored as "96354"; checkAccess compares it with "" + getPasswordHash().
	 */
	private static final String passwordAttr = "PublicLinkPassword";
	public static final String publicLinkObjectAttr 		 = "PublicLinkObjectInSession";
	
	/**
	 * ensureSessionInitialized returns true at once when this session key is set, skipping the
	 * license check; showNoAccessPage writes it.
	 */
	private static final String currentFolderLocationAttr    = "CurrentFolderLocationForDownloadLinks";
	public static final String endUserCompanyAttr = "eu4PL_Company";

	/**
	 * Name of the user-info cookie; hasUserInfo matches it ignoring case.
	 */
	private static final String userInfoCookieName = "PBUserInfo";
	/**
	 * Session key that keeps the link parameter while the license blocks access; processRequest
	 * reads it back when a later request has no link parameter.
	 */
	private static final String idAfterBaiztiAttr = "idAfterBaizti";

	/**
	 * Session key that processLinkId fills with the link creator.
	 */
	public static final String userNameSessionAttr = "PLC_USER_NAME_SESSION_VALUE";
	public static final String emptyString = "";

	/**
	 * Stores the three end-user values under the keys hasUserInfo reads back; hasUserInfo's fast
	 * path needs all three to be non-null, and null request parameters are stored as they are.
	 */
	private void storeUserInfo( String email, String fullName, String company ) {
		request.getSession().setAttribute( emptyString, email );		
		request.getSession().setAttribute( endUserFullNameAttr, fullName );
		request.getSession().setAttribute( endUserCompanyAttr, company );
	}
	
	/** Shows the link produced by Quick Share. */
	private void showQuickShare() {
		// Disables the Quick Share link before asking for its token, so it stays disabled even if
		// buildLinkToken fails; on VelroniaException the error is only logged and no redirect is
		// sent.
		SharedFolder pubLink = (SharedFolder)request.getSession().getAttribute( "QSPubLinkHolder" );
		try {
			pubLink.setEnabled( false );
			request.setAttribute( StringDecoder.decode(""), AccessRouter.getInstance().buildLinkToken( pubLink.getId()) );
			request.setAttribute( StringDecoder.decode(""), pubLink.getLinkKey() );
			redirectTo( StringDecoder.decode("") );
		} catch ( VelroniaException e ) {			
			LoggingFW.log( 40000, this, StringDecoder.decode("")+ e.getMessage() );;
		}
	}
	
	/** Sends the no-access message page. */
	private void showNoAccessPage() {
		StringDecoder.decode("");
		// The page body is assembled from decoded fragments; the title and body both go through
		// FileUtils.sanitize before sendMessagePage.
		StringBuffer sb = new StringBuffer( 1024 );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") ).append( emptyString );
		sb.append( StringDecoder.decode("") ).append( emptyString );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") ).append( emptyString );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("") );
		sendMessagePage( FileUtils.sanitize( "" ) , FileUtils.sanitize( sb.toString() ) );
		// Writes the key that ensureSessionInitialized tests first.
		request.getSession().setAttribute( currentFolderLocationAttr, StringDecoder.decode("") );
	}
	
	/**
	 * No cookie is added when buildUserInfoToken returns null (a missing required parameter or a
	 * failed encryption). Max age is in seconds: 43200000 / 86400 = 500 days. HttpOnly keeps the
	 * value out of page scripts.
	 */
	private void addUserInfoCookie() {
		String cValue = buildUserInfoToken();
		if ( cValue != null ) {
			Cookie cookie = new Cookie( userInfoCookieName, cValue);
			cookie.setHttpOnly( true );
			cookie.setMaxAge( 43200000 );
			response.addCookie( cookie );
		}
	}

	/** Shows list of files located under rootPath */
	private void loadFolderEntries( String folderLink, SharedFolder pubLink ) {
		// Builds one FileLink per name stored on the link, and passes the loop index i as the
		// link's position.
		String rootPath = pubLink.getPath();
		List fileNames  = pubLink.getFileNames();
		List fileList   = new ArrayList( fileNames.size() );
		String name     = null;
		File file       = null;
		int size        = fileNames.size();
		
		for( int i=0 ; i<size ; i++ ) {
			// Names are trimmed before joining, so a root of "/data/share" and a name of " a.txt "
			// give "/data/share" + SEPARATOR + "a.txt".
			name = ((String)fileNames.get( i )).trim();
			file = new File( rootPath + FileUtils.SEPARATOR + name );
			try {
				FileLink fileLink = new FileLink( request, file, pubLink.getFolderName(), i, pubLink.getCreator() );
				if ( file.isDirectory() ) {
					request.setAttribute( StringDecoder.decode(""),  StringDecoder.decode("") );
				}
				fileList.add( fileLink );
			} catch (InvalidInputException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		}
		request.setAttribute(StringDecoder.decode("") , fileList);

		// Now check if the folder is actually a file
		if ( ( ( file = pubLink.getFile() ) != null ) && ( file.exists() ) ) {
			try {
				FileLink fileLink = new FileLink( request, file, pubLink.getFolderName(), fileNames.size(), pubLink.getCreator() );
				request.setAttribute( StringDecoder.decode(""), fileLink );
			} catch (InvalidInputException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		}
		
		LoggingFW.log( 10000, this, StringDecoder.decode("") + folderLink + StringDecoder.decode("") + fileList.size() + StringDecoder.decode("") );
		
		// The audit entry below is written after the redirect call, using the count of entries
		// that were actually built.
		redirectTo( StringDecoder.decode("") );
		
		AuditLogger.getInstance().log( request, 19, StringDecoder.decode("") + fileList.size() + StringDecoder.decode("") + folderLink );
	}
	
	@Override
	public boolean processRequest() {
		
		// Runs before the session check, so the attribute is set even on the license pages.
		request.setAttribute( StringDecoder.decode("") , StringDecoder.decode("") );
		
		// On false, ensureSessionInitialized has already sent a message page, so the request is
		// reported as handled.
		if ( ! ensureSessionInitialized() ) {
			LoggingFW.log( 10000, handlerName, StringDecoder.decode("") );
			return true;
		}

		String rpath                 = request.getParameter( "" );
		String actionCommand         = request.getParameter( StringDecoder.decode("") );
		String password              = request.getParameter( "password" );
		
		LoggingFW.log( 10000, handlerName, StringDecoder.decode("") + ( ( actionCommand == null )?StringDecoder.decode(""):actionCommand ) );
		
		// Each request that carries a password replaces the stored hash; requests without one keep
		// the earlier value.
		if ( password != null ) {
			request.getSession().setAttribute( passwordAttr, "" + password.hashCode() );
		}
		
		// Fall back to the link id saved in the session
		if ( ( rpath == null ) && ( request.getSession().getAttribute( idAfterBaiztiAttr ) != null) ) {
			rpath = (String)request.getSession().getAttribute( idAfterBaiztiAttr );
		}		

		// System.setProperty changes the value for the whole JVM, not just this request.
		if ( Settings.getInstance().getBoolean( "disableDragDropUpload" ) ) {
			System.setProperty( StringDecoder.decode("") , "false" );
		}
		else {
			System.setProperty( StringDecoder.decode("") , StringDecoder.decode("") );
		}
		
		// The branches are tested in order and the first matching command wins; the link id is
		// used only when no command matches.
		if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			LoggingFW.log( 10000, handlerName, StringDecoder.decode("") );
			startQuickShare();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			LoggingFW.log( 10000, this, StringDecoder.decode("")  );
			openPublicLink();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			LoggingFW.log( 10000, this, StringDecoder.decode("")   );
			reopenSelectedLink();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			LoggingFW.log( 10000, this, StringDecoder.decode("") );
			openSharedContent();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			LoggingFW.log( 10000, this, StringDecoder.decode("") );
			showSelectedLink();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			LoggingFW.log( 10000, this, StringDecoder.decode("") );
			showNotFoundPage();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
		// User selected a file or folder to download
			LoggingFW.log( 10000, this, StringDecoder.decode("")  );
			downloadFile();
		}
		else if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			// A Quick Share session shows the issued link; any other session is redirected with
			// the selected link id from the session.
			if ( request.getSession().getAttribute( "isQuickShare" ) != null ) {
				showQuickShare();	// We are dealing with Quick Share
			}
			else {
				if ( request.getSession().getAttribute( "isQuickShareForUploads" ) != null ) {
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
				}
				
				request.setAttribute( "",  request.getSession().getAttribute( selectedPublicLinkIdAttr ) );
				redirectTo( StringDecoder.decode("") );				
			}
		}
		else if ( rpath != null ) { 
		// User used a public link
			LoggingFW.log( 10000, handlerName, StringDecoder.decode("") + rpath  );		
			processLinkId( rpath );
		}
		else {
		// No command and no link
			LoggingFW.log( 10000, this, StringDecoder.decode(""));
			redirectTo( StringDecoder.decode("") );
		}
		
		// Every path returns true, including those that only redirect or log.
		return true;
	}
	
	/** Displays the folder provided by the requested link. */
	private void openPublicLink() {
		// Looks the folder up by the id passed in the request; a null result, or a true
		// isAvailable(), ends with sendNotFound.
		String folderLink = request.getParameter( "" );
		SharedFolder pubLink = AccessRouter.getInstance().getSharedFolder( folderLink );
		
		if ( ( pubLink == null ) || pubLink.isAvailable() ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + folderLink );
			sendNotFound();
			return;
		}
		
		// A true result means checkAccess has already sent a response.
		if ( checkAccess( pubLink ) ) {
			return;
		}
		
		request.getSession().setAttribute( selectedPublicLinkIdAttr, folderLink );
		loadFolderEntries( folderLink, pubLink );
	}
	/**
	 * A simple utility method to list out names of all the files located under
	 * the given parent folder. Files are not filtered.
	 * 
	 * @param parent Parent folder 
	 * @return The names of the entries in the folder, or null if it cannot be listed.
	 */
	private String[] listFileNames( File parent ) {
	    // File.list returns null when parent is not a directory or cannot be read, and gives names
	    // in no set order.
	    return parent.list();
	}
	
	/** Returns string representation of user's name, email and company encrypted */
	private String buildUserInfoToken() {
		// Reads the three end-user parameters and stores them in the session even when the token
		// cannot be built.
		String email   = request.getParameter( StringDecoder.decode("") );
		String fName   = request.getParameter( StringDecoder.decode("") );
		String company = request.getParameter( StringDecoder.decode("") );
		storeUserInfo( email, fName, company);
		
		// Without this parameter no token is built and addUserInfoCookie sets no cookie.
		if ( request.getParameter(StringDecoder.decode("")) == null ) return null;
		
		// The map keys must match those hasUserInfo reads after decrypting, or the cookie never
		// restores the user.
		Map map = new HashMap();
		map.put( StringDecoder.decode(""), email );
		map.put( StringDecoder.decode(""), company );
		map.put( StringDecoder.decode(""), fName );
		String name = new ValueMap( map ).toString();

	    String nameEnc;
		try {
			// The ValueMap text is encrypted, turned into UTF-8 bytes and Base64 encoded;
			// hasUserInfo undoes these steps in reverse order.
			nameEnc = FileEncryptor.encryptWithKey(name, encryptionKey);
			return new String( Base64Files.encode( nameEnc.getBytes( "UTF-8" )  ) );
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
			return null;
		} catch (Exception e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage() );
		}
		return null;
	}
	
	/**Saves Quick Share information just before issuing the link to upload file(s)*/
	private void saveQuickShareMeta() {
		// Works on the upload folder that startQuickShare keeps in the session; reset and
		// startQuickShare both call it.
		SharedFolder quickShareUpload = (SharedFolder)request.getSession().getAttribute( "QSFolderName4Upload" );
		
		if ( quickShareUpload == null ) {
			LoggingFW.log( 40000, this, StringDecoder.decode(""));
			return;
		}
		
		// The link is enabled only when its folder does not exist yet; for an existing folder
		// nothing changes.
		if ( ! quickShareUpload.getFolder().exists() ) {
			if ( LoggingFW.isLoggable(handlerName) ) {
				LoggingFW.log( 10000, handlerName, StringDecoder.decode("") + quickShareUpload.getFolder() );
			}
			quickShareUpload.setEnabled(true);
		}				
	}
	/** Returns true if user name, email and company exists in the session or in the user info cookie */
	private boolean hasUserInfo() {
		
		// Session values win; the cookie is read only when one of the three is missing.
		if ( ( request.getSession().getAttribute( endUserFullNameAttr ) != null ) && ( request.getSession().getAttribute( endUserCompanyAttr ) != null ) && ( request.getSession().getAttribute( emptyString ) != null ) ) {
			return true;
		}
		
		// Get the user Info from the cookie
		Cookie[] cookies = request.getCookies();
		String name;
		String nameDec;
		ValueMap values;
		String email, uName, company;
		
		if ( ( cookies != null ) && ( cookies.length > 0 ) ) {
			for( int i=0 ; i<cookies.length ; i++ ) {
				// A cookie that fails to decode is logged and the loop moves on to any later
				// cookie with the same name.
				if ( (cookies[ i ]).getName().equalsIgnoreCase( userInfoCookieName )) {
					try {
						name = (cookies[i]).getValue();
						nameDec = FileEncryptor.decryptWithKey( 
								          new String( Base64Files.decode( name.toCharArray() ), "UTF-8" ), 
								          encryptionKey );
						values = new ValueMap( nameDec );
						email   = values.getValue( StringDecoder.decode("") );
						uName   = values.getValue( StringDecoder.decode("") );
						company = values.getValue( StringDecoder.decode("") );
						if ( ( email != null ) && ( uName != null ) && ( company != null ) ) {
							// Copies the cookie values into the session so later calls take the
							// fast path above.
							storeUserInfo( email, uName, company );
							return true;
						}
					} catch ( Exception e ) {
						LoggingFW.log( 20000, this, StringDecoder.decode("") + e.getMessage() );
					}
				}
			}
			return false;
		}
		return false;
	}
	/** Starts a new Quick Share for an in-house user. */
	private void startQuickShare() {
		
		// Quick Share is started only in dispatcher mode 1; any other mode is redirected.
		if ( dispatcher.getMode() != 1 ) {
			redirect( "" );
			return;
		}
		
		// This parameter discards the previous Quick Share state, including the upload folder, so
		// a new one is created below.
		if ( request.getParameter( StringDecoder.decode("") ) != null ) {
			request.getSession().removeAttribute( "isQuickShare" );
			request.getSession().removeAttribute( "QSPubLinkHolder" );
			request.getSession().removeAttribute( "QSFolderName4Upload" );
		}
		
		request.getSession().setAttribute( "isQuickShare", StringDecoder.decode("") );				// Set Quick Share
		request.getSession().removeAttribute( "QSPubLinkHolder" ); 	// A fresh share
		request.getSession().setAttribute( "InhouseUserUploadingFileForQS", StringDecoder.decode("")  );
		// Without the reset parameter an existing upload folder from the session is reused instead
		// of creating a new one.
		SharedFolder pubLink = (SharedFolder)request.getSession().getAttribute( "QSFolderName4Upload" );

		if ( pubLink == null ) {
			pubLink = AccessRouter.getInstance().createFolder( dispatcher.getUserId(), true );
			request.getSession().setAttribute( "QSFolderName4Upload" , pubLink );
		}
		
		try {
			request.setAttribute( StringDecoder.decode(""), AccessRouter.getInstance().buildLinkToken( pubLink.getId()) );
		} catch ( VelroniaException e ) {
			request.setAttribute( "errorMsg" , StringDecoder.decode("") );
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
			request.setAttribute( StringDecoder.decode(""), "" );
		}
		
		request.setAttribute( StringDecoder.decode(""), pubLink.getLinkKey() );
		
		// The property defaults to "false"; only a matching value saves the metadata now instead
		// of in reset.
		if ( System.getProperty("save.qs.meta.eagerly", "false").equals( StringDecoder.decode("") ) ) {
			saveQuickShareMeta();
		} 
		
		redirectTo( StringDecoder.decode("") );
	}
	/** Forwards the request to {@link #loadFolderEntries(String, SharedFolder)} */
	private void processLinkId( String linkId ) {
		
		// Following a link ends any Quick Share view held in this session.
		request.getSession().removeAttribute( "isQuickShare" );		// Remove Quick Share
		request.getSession().removeAttribute( "QSPubLinkHolder" );
		
		SharedFolder pubLink = AccessRouter.getInstance().findByLink( linkId );
		
		// When the id is unknown, the session's Quick Share upload folder is used instead; a link
		// found by id clears the upload-only Quick Share flag.
		if ( pubLink == null ) {
			pubLink = (SharedFolder)request.getSession().getAttribute( "QSFolderName4Upload" );
		} else {
			request.getSession().removeAttribute( "isQuickShareForUploads" );
		}
		
		if ( pubLink == null ) {			
			// Both outcomes write audit event 17, with different messages depending on whether
			// AccessRouter knows the id as shared.
			if ( ! AccessRouter.getInstance().isShared( linkId ) ) {
				AuditLogger.getInstance().log( request, 17, StringDecoder.decode("") );
			}
			else {
				AuditLogger.getInstance().log( request, 17, StringDecoder.decode("") );
			}
			LoggingFW.log( 10000, this, StringDecoder.decode("") + linkId );
			redirectTo( StringDecoder.decode("") );
			return;
		}
		
		if ( checkAccess( pubLink ) ) {
			return;
		}
		
		// Remember the selected link
		request.getSession().setAttribute( selectedPublicLinkIdAttr, linkId );
		// Stored only after checkAccess passes, so a refused link never becomes the selected link.
		request.getSession().setAttribute( userNameSessionAttr, pubLink.getCreator() );	// The folder owner is used as user name
		
		// A locked link sets the RPC servlet's app version (a static setter), redirects, and
		// audits event 18 without listing files.
		if ( pubLink.isLocked()) {
			LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") + linkId + StringDecoder.decode("") );
			ShareRpcServlet.setAppVersion( StringDecoder.decode("") );
			redirectTo( StringDecoder.decode("") );
			AuditLogger.getInstance().log( request, 18, StringDecoder.decode("") + linkId );
			return;
		}
		loadFolderEntries( linkId, pubLink );
	}
	/** Drops the last character when the path ends with the decoded suffix */
	private String trimLastCharacter( String path ) {
		// A null path stays null; when the suffix matches, only the final character is removed.
		if ( path == null )
			return null;
		if ( path.endsWith( StringDecoder.decode("") ) ) {
			return path.substring( 0, path.length() - 1 );
		}
		return path;
	}
	/** Returns true if access was refused and the caller must stop */
	private boolean checkAccess( SharedFolder pubLink ) {
		
		// Returns true when a response has already been sent; callers must then stop. Expiry is
		// checked first and answers with not-found.
		if ( pubLink.isExpired() ) {
			sendNotFound();
			return true;
		}
			
		// Check whether user info is in the session or in a cookie
		boolean hasUserInfo =  hasUserInfo();
		
		LoggingFW.log( 10000, "PublicLinksHandler", ( (hasUserInfo)?StringDecoder.decode(""):StringDecoder.decode("") ) );

		// When this setting is on and no user details are known, the user must either match the
		// link password or submit all three detail parameters.
		if ( Settings.getInstance().getBoolean( "" ) && !hasUserInfo ) {
			
			if ( pubLink.getPasswordHash() != 0 ) {
			// There's a password attached to this link
				String pass = (String)request.getSession().getAttribute( passwordAttr );
				// Matches when the stored hash string equals the link's hash, e.g. "96354" against
				// 96354; the cookie is then set so later requests pass through hasUserInfo.
				if ( ( pass != null ) && ( pass.equals( "" + pubLink.getPasswordHash() ) ) ) {
					addUserInfoCookie();	// Make it available on subsequent requests
					return false;
				}
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );				
			}
			else {
				if ( ( request.getParameter( StringDecoder.decode("") ) != null ) && 
				     ( request.getParameter( StringDecoder.decode("") ) != null )  &&
				     ( request.getParameter( StringDecoder.decode("") ) != null )  ) {
					addUserInfoCookie();  // Make it available on subsequent requests
					return false;
				}
			}
			// Refusal: the page is told whether the link is locked, and the user is redirected to
			// enter details or a password.
			request.setAttribute( StringDecoder.decode(""),  "" + pubLink.isLocked() );
			redirectTo( StringDecoder.decode("") );
			return true;
		} else {
			// With the setting off, or with known user details, only a password-protected link
			// (hash not 0) is checked.
			if ( pubLink.getPasswordHash() != 0  ) {
				String pass = (String)request.getSession().getAttribute( passwordAttr );
				if ( ! ( ( pass != null ) && pass.equals( "" + pubLink.getPasswordHash() ) ) ) {
					redirectTo( StringDecoder.decode("") );
					return true;  // Work done. Return to the caller.
				}
			}			
		}
		return false;
	}
	/** Renders the selected link after the access checks */
	private void showSelectedLink() {
		// Uses the link id remembered by an earlier successful checkAccess.
		String pID = (String)request.getSession().getAttribute( selectedPublicLinkIdAttr );
		
		if ( pID == null ) {
			redirectTo( StringDecoder.decode("") );
			return;
		}
		
		// Falls back from a lookup by link to a lookup by folder id; if both fail, it returns
		// without sending a response.
		SharedFolder pubLink = AccessRouter.getInstance().findByLink( pID );
		if ( pubLink == null ) {
			pubLink = AccessRouter.getInstance().getSharedFolder( pID );
			if ( pubLink == null ) {
				return;
			}
		}
		
		if ( checkAccess( pubLink ) ) {
			return; //Work done. Return to the caller.
		}
		
		String onetimePin = request.getParameter( StringDecoder.decode("") );
		String fromThinApp = request.getParameter( StringDecoder.decode("") );

		// Thin-app clients send the pin Base64 encoded and the others send it HTML-escaped; an
		// encoding failure leaves the pin as it was received.
		if ( ( fromThinApp != null ) && ( fromThinApp.equals( StringDecoder.decode("") ) ) ) {
			try {
				onetimePin = new String( Base64Files.decode( onetimePin.toCharArray() ), "UTF-8" );
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			onetimePin = StringEscapeUtils.unescapeHtml( onetimePin );
		}
		
		// downloadFile sets this attribute before calling here, so a download skips the pin check
		// that a direct view needs.
		boolean fromPPage = ( ( request.getAttribute( downloadedFolderNameAttr) != null ) && ( request.getAttribute( downloadedFolderNameAttr).toString().length() > 0 ) );
		
		if ( ! fromPPage  ) {
			if ( !pubLink.isPasswordValid( onetimePin ) ) {
				sendNotFound();
				// A failed pin logs a dump of the request and session attributes together with the
				// not-found response.
				LoggingFW.log( 40000, this, StringDecoder.decode("")
					      + dumpRequestAttributes() + StringDecoder.decode("") + dumpSessionAttributes() + StringDecoder.decode(""));
				return;
			}			
		}

		// These session values give the path and mount name of the opened link to the request that
		// follows.
		request.getSession().setAttribute( "CurrentPathValue", pubLink.getPath ());
		request.getSession().setAttribute( "CurrentMountingPoint", pubLink.getFolderName());

		request.setAttribute( StringDecoder.decode(""), true);
		
		// Set the values of end user name and email.
		request.setAttribute( endUserNameAttr, pubLink.getEndUserName() );
		request.setAttribute( endUserEmailAttr, pubLink.getEndUserEmail() );
		
		
		// The creator is flagged for notification only when the end user's company is non-blank;
		// otherwise a warning is logged.
		if ( pubLink.isNotifyCreator() ) {
			if ( pubLink.getEndUserCompany().trim().length() > 0 ) {
				request.setAttribute( notifyCreatorAttr, pubLink.getCreator() );
			}
			else {
				LoggingFW.log( 30000, this, StringDecoder.decode("") + pubLink.getCreator() + StringDecoder.decode("") );
			}
		}
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		dispatcher.forward( StringDecoder.decode(""), request, response );
	}
	
	/**
	 * Returns false when it has already sent a page. The license is checked on each request until
	 * the session key is set.
	 */
	private boolean ensureSessionInitialized() {
		// The session should have 'currentFolderLocationAttr' attribute.
		if ( request.getSession().getAttribute( currentFolderLocationAttr ) != null ) {
			return true;
		}
		
		int licenseStatus = new LicenseChecker().getLicenseStatus( true );
		if ( licenseStatus == 0 ) {
			StringBuffer buffer = new StringBuffer(1024);
			buffer.append(StringDecoder.decode("")).append(StringDecoder.decode("") ) ;
			sendMessagePage( StringDecoder.decode("") , buffer.toString() );
			return false;
		}		
		else if ( licenseStatus == 1 ) {
			// Save the link id in the session for later use
			request.getSession().setAttribute( idAfterBaiztiAttr, request.getParameter( "" ) );
			showNoAccessPage();
			return false;
		}
		return true;
	}

	private void openSharedContent() {
		String pID = (String)request.getSession().getAttribute( selectedPublicLinkIdAttr );
		
		boolean isQuickShare = ( request.getSession().getAttribute( "isQuickShare" )  != null );
		
		// When this setting check passes, Quick Share is ignored and the upload-folder fallback
		// below is turned off.
		boolean allowAccess = Settings.getInstance().isWithin( 512L );
		if ( allowAccess )  {
			isQuickShare = false;
		}
		
		if ( ( pID == null ) && ( ! isQuickShare ) ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") );
			redirectTo( StringDecoder.decode("") );
			return;
		}

		SharedFolder pubLink = null;
		if ( isQuickShare ) {
			LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") );
			
			pubLink = (SharedFolder)request.getSession().getAttribute( "QSPubLinkHolder" );			
			// Reuses the Quick Share link held in the session, or creates one for the current user
			// and keeps it for later requests.
			if ( pubLink == null ) {
				pubLink = AccessRouter.getInstance().createFolder( dispatcher.getUserId(), false );
				LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") + pubLink.getId() );
				request.getSession().setAttribute( "QSPubLinkHolder", pubLink );
			}
						
		}
		else {
			pubLink = AccessRouter.getInstance().findByLink( pID );
			if ( ( pubLink == null ) && ( !allowAccess ) ) {
				pubLink = (SharedFolder)request.getSession().getAttribute( "QSFolderName4Upload" );
			}			
			LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") + ( (pubLink == null)?StringDecoder.decode(""):pubLink.getId() ) );
		}
		
		// No response is sent when no link is found.
		if ( pubLink == null ) {
			LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") );
			return;
		} 
		
		if ( checkAccess( pubLink ) ) {
			LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") );
			return; // work done. Return to the caller.
		}

		request.getSession().setAttribute( "CurrentPathValue", pubLink.getPath() );
		request.getSession().setAttribute( "CurrentMountingPoint", pubLink.getFolderName() );

		request.setAttribute( StringDecoder.decode(""), true );
		
		// Set the values of end user name and email.
		request.setAttribute( endUserNameAttr, pubLink.getEndUserName() );
		request.setAttribute( endUserEmailAttr, pubLink.getEndUserEmail() );
		// Unlike showSelectedLink, this path hands the SharedFolder itself to the view and makes
		// no pin check.
		request.setAttribute( publicLinkObjectAttr, pubLink );	// Just a reference to the object.
		
		if ( pubLink.isNotifyCreator() ) {
			if ( pubLink.getEndUserCompany().trim().length() > 0 ) {
				request.setAttribute( notifyCreatorAttr, pubLink.getCreator() );
			}
			else {
				LoggingFW.log( 30000, this, StringDecoder.decode("") + pubLink.getCreator() + StringDecoder.decode("") );
			}
		}
		
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") );
		dispatcher.forward( StringDecoder.decode(""), request, response );
	}
	
	/** Invoked when user selects a file or folder for download */
	private void downloadFile() {
		
		String pID = (String)request.getSession().getAttribute( selectedPublicLinkIdAttr );
		
		if ( pID == null ) {
			redirectTo( StringDecoder.decode("") );
			return;
		}
		
		// Only a lookup by link is tried here; an unknown id returns without a response.
		SharedFolder pubLink = AccessRouter.getInstance().findByLink( pID );
		if ( pubLink == null ) {
			return;
		}
		
		if ( checkAccess( pubLink ) ) {
			return;
		}

		String selectedFile = request.getParameter( StringDecoder.decode("") );
		File rootFolder = new File( DownloadExtractor.OUTPUT_FOLDER );
		// Index of the File object in the list of files of the SharedFolder
		int linkCount = Integer.parseInt( request.getParameter( StringDecoder.decode("") ) );
		
		File toBeZipped = (File)pubLink.getFileList().get( linkCount );
	
		if ( ! rootFolder.exists() ) {
			rootFolder.mkdirs();
		}
		// The zip name is the session id joined to the requested name inside the output folder,
		// e.g. "/out" + "ABC" + "x.zip" gives "/out/ABCx.zip".
		File destFile   = new File( rootFolder, request.getSession().getId() + "" + selectedFile);
		
		try {
			// A name containing ".." that resolves outside the output folder is logged and nothing
			// is written.
			if ( ! isInsideFolder( rootFolder, destFile ) ) {
				LoggingFW.log( 40000, this, "Download file name resolves outside the output folder: " + selectedFile );
				return;
			}
			// Setting downloadedFolderNameAttr here is what lets the showSelectedLink call below
			// skip the pin check.
			request.setAttribute( sharedFolderNameAttr, trimLastCharacter( pubLink.getFolderName() ) );
			request.setAttribute( downloadedFolderNameAttr, toBeZipped.getAbsolutePath() );
			
			DownloadExtractor extractor = new DownloadExtractor();
			String[] names = listFileNames( toBeZipped );
			// The extractor returns a folder that is then zipped in full into destFile.
			File centralRepoForDownloads = extractor.extract( request, pubLink.getFolderName(), toBeZipped,  names, pubLink.getCreator() );
			ArchiveUtil.zipDirectoryAll(centralRepoForDownloads.getAbsolutePath(), destFile.getAbsolutePath() );
			
			AuditLogger.getInstance().log( request, 9, StringDecoder.decode("") + selectedFile + StringDecoder.decode("") + centralRepoForDownloads.getAbsolutePath() );
			
			showSelectedLink();
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		} catch (InvalidInputException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
	}	
	
	/** Returns true if file resolves to a location below the base folder */
	private boolean isInsideFolder( File base, File file ) throws IOException {
		// The separator is appended so that "/out" does not match "/output2/x"; canonical paths
		// resolve ".." and symbolic links before the prefix test.
		String basePath = base.getCanonicalPath();
		if ( ! basePath.endsWith( File.separator ) ) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith( basePath );
	}
	
	private void reopenSelectedLink() {
		// Re-runs processLinkId with the stored id, which also clears the Quick Share state.
		String pID = (String) request.getSession().getAttribute( selectedPublicLinkIdAttr );
		
		if ( pID == null ) {
			redirectTo( StringDecoder.decode("") );
			return;
		}
		processLinkId( pID );
	}

	@Override
	protected void reset() {
		// For one command only, the Quick Share metadata is saved at the end of the request.
		LoggingFW.log( 10000, "PublicLinksHandler", StringDecoder.decode("") );
		String actionCommand  = request.getParameter( StringDecoder.decode("") );
		
		if ( ( actionCommand != null ) && ( actionCommand.equals( StringDecoder.decode("") ) ) ) {
			saveQuickShareMeta();
		}		
	}	
}
