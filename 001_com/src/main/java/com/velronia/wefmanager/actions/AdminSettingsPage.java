/*
 * Serves an administrator settings page. processRequest reads a command parameter and passes
 * control to one handler, which saves or shows SMTP and authentication-delegation settings, Active
 * Directory/LDAP settings, user folder visibility, extension-filter entries or QuickShare
 * settings. Save handlers read request parameters, write them into the shared Settings singleton
 * and persist them with save(). Most handlers then rebuild the page by calling a loader
 * (loadSettings, listUsers or loadQuickShare), which copies stored values into request attributes
 * and calls redirectTo, so the page shows what Settings holds after the write rather than the
 * submitted form. Errors and confirmations reach the page as request attributes set before that
 * final redirect.
 */
package com.velronia.wefmanager.actions;

import com.velronia.common.exceptions.ProcessingException;
import com.velronia.common.exceptions.StoreException;
import com.velronia.ldap.Connector2;
import com.velronia.ldap.ProviderFactory;
import com.velronia.mail.test.LookupCache;
import com.velronia.util.BitMask;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.attachments.AttachmentHandler;
import com.velronia.wefmanager.branding.BrandSettings;
import com.velronia.wefmanager.branding.FolderInfo;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license2.DirectoryResolver;
import com.velronia.wefmanager.license2.ExtensionFilter;
import com.velronia.wefmanager.license2.LicenseChecker;

import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields of its own. request, response and the storeString, storeTable, redirectTo and
 * getMessage helpers come from BaseDiagnosticServlet.
 */
public class AdminSettingsPage extends BaseDiagnosticServlet {

	/**
	 * Saves the listen-IP and port configurations of the inbound SMTP server
	 * and the smart-host(if used)
	 */
	private void saveSmtpSettings() {
		
		// inbound SMTP binding IP and its three ports
		String ip 		= request.getParameter("inboundSmtpBindingIP");
		String sPort 	= request.getParameter("inboundSmtpPort");
		String sPort2 	= request.getParameter("inboundSmtpPort2");
		String sPort2SSL = request.getParameter("inboundSmtpPortSSL");
		// A missing or empty port field becomes "0" before it is stored. For example, a blank
		// second port is saved as "0" rather than as an empty string.
		if( sPort == null || sPort.length() == 0 ) 
			sPort = "0";
		if( sPort2 == null || sPort2.length() == 0 )
			sPort2 = "0";
		if( sPort2SSL == null || sPort2SSL.length() == 0 )
			sPort2SSL = "0";
		
		String smartHost = request.getParameter("useSmartHost");
		String smartHostMinSize = request.getParameter("minEmailSizeForSmtp");
		// These booleans are checkbox-style: each is true when the parameter is present at all,
		// whatever its value, and false when the browser leaves it out.
		boolean isOpenRelay = request.getParameter(StringDecoder.decode( "" )) != null;
		boolean addToLocalQueue = request.getParameter("" ) != null ;
		boolean addHtmlLinkToMsg = request.getParameter("addHtmlLinkAsMimeAttachment") != null;
		
		// The three delegation values are stored as received. Only the port is checked below, but
		// both the port and the encryption type are later passed through Integer.parseInt for
		// LookupCache.
		String authDelegateEncType = request.getParameter("authDelegateEncType");
		String authDelegateHost = request.getParameter("authDelegateHost");
		String authDelegatePort = request.getParameter("authDelegatePort");

		String XeamsIP = request.getParameter(StringDecoder.decode( "" ));
		// ignore if it is not an integer
		int trustLevel = 7;
		try{
			trustLevel = Integer.parseInt( request.getParameter("" ));
		}catch(NumberFormatException nfe) {
			Logger2.log(30000, this,
					StringDecoder.decode( "" ));
		}
		
		if( ip.equals(StringDecoder.decode( "" )) ) {
			ip = ""; // reset the value
		}
		
		// A non-integer primary port leaves port at 0 for the clash check and records a message.
		// The raw sPort text is still what gets stored further down.
		int port = 0;
		try {
			port = Integer.parseInt( sPort );
		}catch(NumberFormatException nfValidate) {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}
		
		// Reject an inbound port that clashes with the local SMTP server
		if( smartHost.equals(StringDecoder.decode("")) && ! canUseSmtpPort( port ) ) {
			// On a clash nothing is written. The page is rebuilt from the stored settings and the
			// method returns before any Settings.set call.
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			loadSettings();
			return;
		}
		
		// A non-numeric delegation port is replaced by "0", so the Integer.parseInt call for
		// LookupCache below receives a number. A message is also added for the page.
		if( ! FileUtils.isNumeric( authDelegatePort ) ) {
			authDelegatePort = "0";
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}
		
		// Only the sum of the three stored ports is captured, and it is taken before any write. It
		// is compared with the sum after save to decide whether the schedulers are restarted.
		int oldPorts = 
			Settings.getInstance().getInt( "inboundSmtpPort", 0 ) + 
			Settings.getInstance().getInt( "inboundSmtpPort2", 0 ) + 
			Settings.getInstance().getInt( "inboundSmtpPortSSL", 0 );

		try {		

			//***************	Update Authentication Delegation settings	*****************************
			// 1. Update the stored settings
			// 2. Update runtime configuration of LookupCache
			if( ! Settings.getInstance().set("authDelegateEncType", authDelegateEncType)				)	Settings.getInstance().define("authDelegateEncType", authDelegateEncType, (short) 2);
			// set returns false when the key does not exist yet, and define then creates it with
			// the value and a numeric code. The same set-or-define pattern repeats for every key
			// in this block.
			if( ! Settings.getInstance().set("authDelegateHost"   , authDelegateHost)				)	Settings.getInstance().define("authDelegateHost",    authDelegateHost, (short) 1);
			if( ! Settings.getInstance().set("authDelegatePort"   , authDelegatePort)					)	Settings.getInstance().define("authDelegatePort",    authDelegatePort, (short) 2);
			
			// The running LookupCache is reconfigured as soon as the delegation values are stored,
			// before the inbound SMTP keys are written and before save().
			LookupCache.getInstance().configure( authDelegateHost, Integer.parseInt( authDelegatePort ) , Integer.parseInt( authDelegateEncType ) );
			
			

			//***************	Update Inbound SMTP Settings	*************************************************************************************
			if( ! Settings.getInstance().set("inboundSmtpBindingIP", ip)							)	Settings.getInstance().define("inboundSmtpBindingIP", ip, (short) 1);
			if( ! Settings.getInstance().set("inboundSmtpPort", sPort)								)	Settings.getInstance().define("inboundSmtpPort", sPort, (short) 2);
			if( ! Settings.getInstance().set("inboundSmtpPort2", sPort2)							)	Settings.getInstance().define("inboundSmtpPort2", sPort2, (short) 2);
			if( ! Settings.getInstance().set("inboundSmtpPortSSL", sPort2SSL)						)	Settings.getInstance().define("inboundSmtpPortSSL", sPort2SSL, (short) 2);

			if( ! Settings.getInstance().set("useSmartHost", smartHost)								)	Settings.getInstance().define("useSmartHost", smartHost, (short) 4);
			if( ! Settings.getInstance().set("addHtmlLinkAsMimeAttachment", "" + addHtmlLinkToMsg)	)	Settings.getInstance().define("addHtmlLinkAsMimeAttachment", "" + addHtmlLinkToMsg, (short) 4);
			if( ! Settings.getInstance().set("inboundSmtpIsOpenRelay", "" + isOpenRelay)			)	Settings.getInstance().define("inboundSmtpIsOpenRelay", "" + isOpenRelay, (short) 4);
			if( ! Settings.getInstance().set(""       , "" + addToLocalQueue)					)	Settings.getInstance().define("", "" + addToLocalQueue, (short) 4);

			if( ! Settings.getInstance().set("", "" + trustLevel)									)	Settings.getInstance().define("", "" + trustLevel, (short) 2);
			
			if( ! Settings.getInstance().set("minEmailSizeForSmtp", smartHostMinSize)				)	Settings.getInstance().define("minEmailSizeForSmtp", smartHostMinSize, (short) 1);
			
			if( ! Settings.getInstance().set("XeamsIP", XeamsIP)									)	Settings.getInstance().define("XeamsIP", XeamsIP, (short) 1);

			// save() persists all the set and define calls above. A StoreException jumps to the
			// catch, which skips the success attribute and the scheduler check and sets an error
			// attribute instead.
			Settings.getInstance().save();
			
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			// Example: stored ports 25, 0, 0 before and 2525, 0, 0 after give sums of 25 and 2525,
			// so the schedulers are stopped and started again. When the two sums are equal, the
			// schedulers are left as they are.
			int newPorts = 
				Settings.getInstance().getInt( "inboundSmtpPort", 0 ) + 
				Settings.getInstance().getInt( "inboundSmtpPort2", 0 ) + 
				Settings.getInstance().getInt( "inboundSmtpPortSSL", 0 );

			if( newPorts != oldPorts ) {
				// Ports are changed. Restart the schedulers
				AttachmentHandler.getInstance().stopSchedulers();
				AttachmentHandler.getInstance().startSchedulers();					
			}

		}catch(StoreException ex) {
			Logger2.log(40000, this,
					new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString()	);
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}
		
		// Runs after both success and StoreException, so the page always shows what Settings holds
		// after the attempt.
		loadSettings();
	}

	/**
	 * Enables a user by setting CacheFolder.setHidden( true )
	 */
	private void enableUser() {
		String userName = request.getParameter(StringDecoder.decode( "" ));
		
		AccountManager am = AccountManager.getInstance();
		CacheFolder acFolder = am.findFolder(userName);
		// An unknown name only produces an error attribute. The user list is shown either way.
		if( acFolder == null ) {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}else {
			// The folder changes, and AccountManager saves, only when the flag actually flips, so
			// repeating the command writes nothing.
			if( ! acFolder.isHidden() ) {
				acFolder.setHidden( true );
				am.save();
			}
		}
		// listUsers shows exactly the folders whose hidden flag is true, so a folder handled here
		// appears in that list afterwards.
		listUsers();
	}
	
	/**
	 * Loads the current settings into the request
	 */
	private void loadSettings() {
		
		// Only reads Settings, BrandSettings and LicenseLimits; nothing in this method writes a
		// setting.
		request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		request.setAttribute(StringDecoder.decode( "" ), BrandSettings.getInstance().getHomeDirectory().getAbsolutePath());
		request.setAttribute("publicIPForUrl", Settings.getInstance().getValue("publicIPForUrl", ""));
		request.setAttribute("privateIPForUrl", Settings.getInstance().getValue("privateIPForUrl", ""));
		
		request.setAttribute("inboundSmtpBindingIP"	, Settings.getInstance().getValue("inboundSmtpBindingIP", ""));

		request.setAttribute("inboundSmtpPort"	, Settings.getInstance().getValue("inboundSmtpPort", "0"));
		request.setAttribute("inboundSmtpPort2" , Settings.getInstance().getValue("inboundSmtpPort2", "0"));
		request.setAttribute("inboundSmtpPortSSL" , Settings.getInstance().getValue("inboundSmtpPortSSL", "0"));
		request.setAttribute("httpIP" , NetworkUtils.formatAddressTable( Settings.getInstance().getString( "httpIP" )));
		// This second write to inboundSmtpBindingIP replaces the raw value set a few lines above.
		// The page therefore receives the formatted address table.
		request.setAttribute("inboundSmtpBindingIP" , NetworkUtils.formatAddressTable( Settings.getInstance().getString( "inboundSmtpBindingIP" )));

		
		request.setAttribute(StringDecoder.decode( "" ), Settings.getInstance().getValue( "smtpServer", "" ));				
		request.setAttribute(""       	, Settings.getInstance().getValue( "", StringDecoder.decode( "" ) ));
		request.setAttribute("minEmailSizeForSmtp"	, Settings.getInstance().getValue( "minEmailSizeForSmtp", "" ));
		
		// Each flag from here on becomes either a decoded marker or the empty string, depending on
		// whether the stored value matches, so the page only has to test for a non-empty value.
		request.setAttribute("useSSLForPublicLinks"   ,
				Settings.getInstance().getValue("useSSLForPublicLinks", StringDecoder.decode( "" )).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"");

		request.setAttribute("enablePublicLinks"   ,
				Settings.getInstance().getValue("enablePublicLinks", StringDecoder.decode( "" )).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"");

		request.setAttribute(StringDecoder.decode( "" ), 
				Settings.getInstance().getValue( "", "false" ).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"" );

		request.setAttribute("allowBrowserSwitching"   ,
				Settings.getInstance().getValue("allowBrowserSwitching", StringDecoder.decode( "" )).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"");
		
		request.setAttribute("enableNotes"   ,
				Settings.getInstance().getValue("enableNotes", StringDecoder.decode( "" )).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"");
		
		request.setAttribute("allowSubDirs4PublicFolders"   ,
				Settings.getInstance().getValue("allowSubDirs4PublicFolders", StringDecoder.decode( "" )).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"");
		
		request.setAttribute(""   ,
				Settings.getInstance().getBoolean( "" ) ?StringDecoder.decode( "" ) :"" );		

		request.setAttribute("addHtmlLinkAsMimeAttachment"   ,
				Settings.getInstance().getBoolean( "addHtmlLinkAsMimeAttachment" ) ?StringDecoder.decode( "" ) :"" );

		request.setAttribute(StringDecoder.decode( "" )   ,
				Settings.getInstance().getValue( "overwriteExistingFileWhenUploading", "false" ).equalsIgnoreCase(StringDecoder.decode( "" ))?StringDecoder.decode( "" ):"" );

		request.setAttribute(StringDecoder.decode( "" )   ,
				Settings.getInstance().getBoolean( "fileLockingEnabled" ) ?StringDecoder.decode( "" ) :"" );

		request.setAttribute("autoRestart"   ,
				Settings.getInstance().getBoolean( "autoRestart" ) ?StringDecoder.decode( "" ) :"" );

		// A missing AutoUpdate key counts as on: containsKey returning false short-circuits to the
		// marker, so only a stored false clears it. showIntroVideo below follows the same rule.
		request.setAttribute(StringDecoder.decode( "" )   ,
				Settings.getInstance().containsKey("AutoUpdate") == false || Settings.getInstance().getBoolean( "AutoUpdate") ?StringDecoder.decode( "" ) :"" );
		
		request.setAttribute("showIntroVideo"   ,
				Settings.getInstance().containsKey("showIntroVideo") == false || Settings.getInstance().getBoolean( "showIntroVideo") ?StringDecoder.decode( "" ) :"" );
		
			

		
		// Set only when bit 256 of the stored flags value is on. flags defaults to 0, so a missing
		// key leaves the marker empty.
		request.setAttribute(StringDecoder.decode( "" )   ,
				BitMask.isSet( Settings.getInstance().getLong( "flags", 0L ), 256L ) ?StringDecoder.decode( "" ) :"" );

		// The marker is set when disableDragDropUpload equals "false", which is also the default.
		// It is therefore present unless another value, such as "true", was stored.
		request.setAttribute(StringDecoder.decode( "" )   ,
				Settings.getInstance().getValue( "disableDragDropUpload", "false" ).equalsIgnoreCase("false") == true ?StringDecoder.decode( "" ) :"" );

		
		// The delegation port and encryption type are read as ints, so a missing key shows as "0"
		// rather than as an empty field.
		request.setAttribute("authDelegateEncType", "" + Settings.getInstance().getInt( "authDelegateEncType", 0 ));
		request.setAttribute("authDelegateHost", Settings.getInstance().getValue( "authDelegateHost", "" ));
		request.setAttribute("authDelegatePort", "" + Settings.getInstance().getInt( "authDelegatePort", 0 ));

		
		request.setAttribute(StringDecoder.decode( "" ), Settings.getInstance().getValue( "XeamsIP", "" ));

		request.setAttribute(""   , Settings.getInstance().getValue( "", "" ));

		request.setAttribute("adHost"  , Settings.getInstance().getValue( "adHost" , "" ));
		request.setAttribute("adDomain"  , Settings.getInstance().getValue( "adDomain" , "" ));
		request.setAttribute(StringDecoder.decode( "" ) , Settings.getInstance().getValue( "userHomeRoot" , "" ));
		request.setAttribute("adMemberOf" , Settings.getInstance().getValue( "adMemberOf" , "" ));

		request.setAttribute(StringDecoder.decode( "" ) , Settings.getInstance().getValue( "adEnabled" , "false" ).equalsIgnoreCase(StringDecoder.decode( "" ))? StringDecoder.decode( "" ):"" );
		request.setAttribute("ldapType" , Settings.getInstance().getValue( "ldapType" , StringDecoder.decode( "" ) ));		
		request.setAttribute("unattr" , Settings.getInstance().getValue( "ldapUserNameAttr" , "" ));
		request.setAttribute("rdnattr" , Settings.getInstance().getValue( "ldapUserRDNAttr" , "" ));
		request.setAttribute("uofilter" , Settings.getInstance().getValue( "ldapUOFilter" , "" ));
		request.setAttribute(StringDecoder.decode( "" ) , Settings.getInstance().getInt( "acdHomeDir" , 0 )+"");
		
		if( Settings.getInstance().getBoolean("autoUpdateTemplate4TB")) {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}else {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}
		
		// License type
		if( LicenseLimits.getInstance().isEnterpriseLevel() ) {
			request.setAttribute(StringDecoder.decode( "" ), "");			
		}else {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}

		// Smart host counts as off when it is explicitly disabled or no SMTP server is saved
		if( (! Settings.getInstance().getValue("useSmartHost" , "" ).equals("") 
				&& Settings.getInstance().getBoolean( "useSmartHost" )==false )
				||  Settings.getInstance().getString("smtpServer" ).trim().length()<=0) {
			// Example: useSmartHost unset ("") with smtpServer "mail" takes the else branch, so
			// the smart host shows as on. useSmartHost "false", or a blank smtpServer whatever
			// useSmartHost says, takes this branch.
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			request.setAttribute(StringDecoder.decode( "" ), "");
		}else{
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));									
			request.setAttribute(StringDecoder.decode( "" ), "");									
		}
		
		if( Settings.getInstance().getBoolean( "inboundSmtpIsOpenRelay" ))
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		else
			request.setAttribute(StringDecoder.decode( "" ), "");

		request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		// redirectTo is the last step, after every attribute is set. saveSmtpSettings and
		// saveActiveDirectorySettings rely on this call to finish their request.
		redirectTo( StringDecoder.decode( "" ) );
	}
	
	/**
	 * Loads the QuickShare settings page
	 */
	private void loadQuickShare() {
		// Sets up the same breadcrumb as processRequest. This method is also the last call in
		// saveQuickShare and deleteQuickShareFile, so it sets the breadcrumb for those paths too.
		storeString(StringDecoder.decode( "" ));
		// Required by browser trail
		storeTable(new String[][] {
				{ "Home", StringDecoder.decode( "" ) },
				{ StringDecoder.decode( "" ),
						response.encodeURL(StringDecoder.decode( "" )) },
				{ StringDecoder.decode( "" ), StringDecoder.decode( "" ) } });

		long flags 		  = Settings.getInstance().getLong( "flags", 0L );
		// QuickShare counts as enabled when bit 512 of flags is clear, so a missing flags key (0)
		// shows it as enabled.
		boolean enabled   = BitMask.isSet( flags, 512L ) == false;
		request.setAttribute(StringDecoder.decode( "" )   , enabled ?StringDecoder.decode( "" ) : "" );
		// The folder shown is DirectoryResolver directory 3. The day count falls back to 15 when
		// numDaysQuickShare is not stored.
		request.setAttribute(StringDecoder.decode( "" ), DirectoryResolver.getInstance().getDirectory(3).getAbsolutePath());
		request.setAttribute(StringDecoder.decode( "" ), Settings.getInstance().getInt( "numDaysQuickShare", 15 )+"" );
		request.setAttribute(StringDecoder.decode( "" ), Settings.getInstance().getValue( "maxSizeForQSReceiving", StringDecoder.decode( "" ) ));
		// A license status below 3 only adds an attribute; the stored settings and files are still
		// shown.
		if( new LicenseChecker().getLicenseStatus( true ) < 3 ) {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		}
		
		// List down all the files in QS folder
		List<FolderInfo> fileList = listQuickShareFiles();
		request.setAttribute(StringDecoder.decode( "" ), fileList );
		
		redirectTo( StringDecoder.decode( "" ) );
	}
	
	private void processPendingRequest() {
		String extension = request.getParameter("");
		
		if( extension != null ) {
			// The filter is saved and a confirmation set only when accept returns true. Otherwise
			// the stored filter is left unchanged.
			if( ExtensionFilter.getInstance().accept(extension) ) {
				request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" )); 
				ExtensionFilter.getInstance().save();
			}
		}
		
		if( request.getParameter(StringDecoder.decode( "" )) != null ) {
			String path = request.getParameter(StringDecoder.decode( "" ));
			if( path == null ) {
				request.setAttribute("errorMsg", StringDecoder.decode( "" )); 
			}else {
				// When isValidPath returns false it has already set errorMsg, so nothing more is
				// done here. The current entries are still listed below.
				if( isValidPath( path ) ==false )
					;
				else {
					// The new path entry is added and the filter saved before the entries are read
					// at the end, so the page lists it immediately.
					ExtensionFilter.getInstance().add(path,true);
					ExtensionFilter.getInstance().save();

					request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" )); 
				}
			}
		}

		
		request.setAttribute(StringDecoder.decode( "" ) , ExtensionFilter.getInstance().getEntries());
		
		redirectTo( StringDecoder.decode( "" ) );
	}
	
	private void listUsers() {

		// Here enablePublicLinks receives the raw stored value, unlike loadSettings, which turns
		// it into a marker or an empty string.
		request.setAttribute("enablePublicLinks"   ,
				Settings.getInstance().getValue("enablePublicLinks", StringDecoder.decode( "" )));

		
		AccountManager am = AccountManager.getInstance();
		List acfolders = am.getFolders();
		// The capacity is only a sizing hint: 10 folders start with 10/2 + 2 = 7 slots, and the
		// list grows if more folders qualify. Only folders whose hidden flag is true are added.
		List<CacheFolder> list = new ArrayList(acfolders.size()/2 +2 );
		CacheFolder acFolder;
		for( int i=0; i < acfolders.size(); i++ ) {
			acFolder = (CacheFolder)acfolders.get(i);
			if( acFolder.isHidden() == false  ) 
				continue;
			list.add( acFolder );
		}
		request.setAttribute("users", list);	

		redirectTo( StringDecoder.decode( "" ) );
	}
	
	
	
	@Override
	public boolean processRequest() {
		// The base class processRequest runs before the breadcrumb and the dispatch. Its return
		// value is ignored.
		super.processRequest();

		// Required by browser trail
		storeString(StringDecoder.decode( "" ));
		storeTable(new String[][] {
				{ "Home", StringDecoder.decode( "" ) },
				{ StringDecoder.decode( "" ),
						response.encodeURL(StringDecoder.decode( "" )) },
				{ StringDecoder.decode( "" ), StringDecoder.decode( "" ) } });
		
		
		// Parse the incoming command
		String cmd = (String) request.getParameter(StringDecoder.decode( "" ));

		// Each command is compared with equals after a null check. A missing or unrecognised
		// command falls through to the final else and shows the main settings page.
		if ( cmd!=null && cmd.equals(StringDecoder.decode( "" )) ) {
			saveSmtpSettings();
		} else if ( cmd!=null && cmd.equals(  StringDecoder.decode( "" )) ) {						
			saveActiveDirectorySettings();
		}else if(cmd!=null && cmd.equals( StringDecoder.decode( "" ))) {
			loadAdGroups();
		}else if(cmd!=null && cmd.equals(  StringDecoder.decode( "" ) )) {
			listUsers();
		}else if(cmd!=null && cmd.equals(  StringDecoder.decode( "" )) ) {
			enableUser();
		}else if(cmd!=null && cmd.equals(  StringDecoder.decode( "" )) ) {
			disableUser();			
		}else if(cmd!=null && cmd.equals( StringDecoder.decode( "" ))) {
			processPendingRequest();
		}else if(cmd!=null && cmd.equals( StringDecoder.decode( "" ))) {
			loadQuickShare();
		}else if(cmd!=null && cmd.equals(  StringDecoder.decode( "" ))) {
			saveQuickShare();
		}else if(cmd!=null && cmd.equals(  StringDecoder.decode( "" ))) {
			deleteQuickShareFile();
		}else
			loadSettings();

		// Returns true for every command, including failures that are reported through request
		// attributes.
		return true;
	}


	
	/**
	 * Saves the QuickShare settings
	 */
	private void saveQuickShare() {
		
		// Without the required license the input is ignored and QuickShare is set back to disabled
		if( new LicenseChecker().getLicenseStatus( true ) < 3 ) {
			// On this path adjustValue is called with 512 and true and saved. getMessage and the
			// QuickShare page follow, and no request parameter is read.
			Settings.getInstance().adjustValue(512L, true);
			Settings.getInstance().save();
			getMessage();
			loadQuickShare();
			return;
		} 
		
		
		
		String disable = request.getParameter(StringDecoder.decode( "" ));
		// The field works as a disable checkbox: its absence means enabled.
		boolean enabled = disable == null;
		String qsPath  = request.getParameter(StringDecoder.decode( "" ));
		// 15 is passed to toInt as its second argument, the same value loadQuickShare uses when
		// numDaysQuickShare is not stored.
		int numDays	   = FileUtils.toInt(request.getParameter(StringDecoder.decode( "" )), 15);
		// The current folder is read before any setting changes, so it still names the old
		// location for the move below.
		String oldPath = DirectoryResolver.getInstance().getDirectory(3).getAbsolutePath();
		
		long flags = Settings.getInstance().getLong( "flags", 0L );
		if( enabled ) {
			flags = BitMask.setLongBits(flags, 512L );
		}else{
			flags = BitMask.clearLongBits( flags, 512L);
		}
		
		// if the old and new paths are different then move existing files to new path
		File f1 = new File( oldPath );  
		File f2 = new File( qsPath  );
		// File.equals compares path text, not the directory the path resolves to. Only an
		// identical path skips the move, and a relative path that reaches the same folder still
		// counts as different.
		if( f1.equals( f2 ) == false ) {

			// Create the directory if it does not exists 
			if( f2.exists() == false ) {
				// If mkdirs fails, the method stops before moving files or saving settings. The
				// error and the unchanged QuickShare page are shown.
				if( f2.mkdirs() == false ) {
					request.setAttribute("errorMsg", StringDecoder.decode( "" ));
					loadQuickShare();
					return;
				}
			}
			
			// Move existing files from old to new
			List failed = new ArrayList();
			// Files are moved first, then the old folder is removed recursively. Both steps happen
			// before the settings save below.
			FileUtils2.moveFiles(f1, f2, failed);
			FileUtils2.deleteRecursively(f1);
		}
				
		try {
			// Verify if the limit is greater than zero otherwise show error
			String maxSizeQsReceiving = request.getParameter(StringDecoder.decode( "" ));
			String errorMsg = null;
			// A size that parses to zero or less is replaced with a fixed default, and an error
			// message is kept. The save still runs, so the other fields are stored anyway.
			if( FileUtils.parseSize(maxSizeQsReceiving) <= 0 ) {
				maxSizeQsReceiving = StringDecoder.decode( "" );
				errorMsg = StringDecoder.decode( "" ); 
			}
			
			Settings.getInstance().setOrDefine("numDaysQuickShare", numDays+"", (short) 2);
			Settings.getInstance().setOrDefine("qsPath", qsPath, (short) 1);
			// flags is written back whole as decimal text, so the other bits it held when read at
			// the start of this method are kept.
			Settings.getInstance().setOrDefine("flags", flags+"", (short) 2);
			Settings.getInstance().setOrDefine("maxSizeForQSReceiving",maxSizeQsReceiving , (short) 1);

			Settings.getInstance().save();
			if( errorMsg == null )
				request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" )); 
			else
				request.setAttribute("errorMsg", errorMsg);
		}catch(StoreException ex) {
			Logger2.log(40000, this,
					new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString());
		}
		// Also reached after a StoreException, which only writes a log entry and sets no message
		// attribute.
		loadQuickShare();
	}
	
	/**
	 * Saves the Active Directory / LDAP settings
	 */
	private void saveActiveDirectorySettings() {
		String adHost = request.getParameter("adHost");
		String adDomain = request.getParameter("adDomain");
		String userRoot = request.getParameter("" );
		String adMemberOf = request.getParameter("adMemberOf");
		String ldapType = request.getParameter("ldapType");
		String uofilter = request.getParameter("uofilter");
		String attr = request.getParameter("unattr");
		String rdnattr = request.getParameter("rdnattr");
		
		// Defaulting ldapType keeps the equals check below from hitting null. uofilter, attr and
		// rdnattr are stored as empty strings rather than null.
		if(ldapType==null)
			ldapType=StringDecoder.decode( "" );
		if(uofilter==null)
			uofilter="";
		if( attr==null)
			attr = "";
		if( rdnattr == null )
			rdnattr = "";

		// Enable Active Directory Support
		boolean enable = request.getParameter(StringDecoder.decode( "" )) != null;
			
		try{			
			// Clear the domain unless ldapType matches
			if( ! ldapType.equals(StringDecoder.decode( "" )) ) {
				adDomain = "";
			}
			Settings.getInstance().setOrDefine("adDomain", adDomain, (short) 1);
			Settings.getInstance().setOrDefine("", userRoot, (short) 1);
			// adEnabled is stored from checkbox presence as the text "true" or "false".
			Settings.getInstance().setOrDefine("adEnabled", enable+"", (short) 4);
			Settings.getInstance().setOrDefine("adHost", adHost, (short) 1);
			Settings.getInstance().setOrDefine("adMemberOf", adMemberOf, (short) 1);

			Settings.getInstance().setOrDefine("ldapUOFilter", uofilter, (short) 1);
			Settings.getInstance().setOrDefine("ldapUserRDNAttr", rdnattr, (short) 1);
			Settings.getInstance().setOrDefine("ldapUserNameAttr", attr, (short) 1);			
			Settings.getInstance().setOrDefine("ldapType", ldapType, (short) 1);
			Settings.getInstance().save();

			// Only enterprise and above licenses can use AD
			if( LicenseLimits.getInstance().getLevel() < 3 ) {
				// The license check runs after save, so the settings are stored at every level. A
				// lower level only adds a message to the page.
				request.setAttribute(StringDecoder.decode( "" ), FileUtils.format(StringDecoder.decode( "" )));
			}

		}catch(StoreException ex) {
			Logger2.log(40000, this,
					new StringBuilder( StringDecoder.decode( "" )).append( ex.getMessage() ).toString());
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		
		loadSettings();
	}
	
	/**
	 * Returns an empty list when the QuickShare path is missing or is not a directory, so
	 * loadQuickShare can always set the attribute.
	 */
	private List<FolderInfo> listQuickShareFiles(){
		// List down all the files in QS folder
		List<FolderInfo> fileList = new ArrayList();			
		
		// This path comes from resolveDirectoryPath(3), while the path that loadQuickShare
		// displays comes from getDirectory(3).
		File f = new File(DirectoryResolver.getInstance().resolveDirectoryPath(3));
		if( f.exists() ==false  || f.isDirectory() == false )
			return fileList;
		
		
		// Every entry, file or subfolder, becomes a FolderInfo. An entry that throws
		// StoreException is logged and skipped, so the rest are still listed.
		for( File f1 : f.listFiles() ) {
			try {
				fileList.add( new FolderInfo(f1));
			}catch(StoreException ex) {
				Logger2.log(20000, this, 
						new StringBuilder(StringDecoder.decode( "" )).append( ex.getMessage() ).toString());
			}
		}

		return fileList;
	}
	
	/**
	 * Loads the groups from the configured AD host
	 */
	private void loadAdGroups() {
		
		// Without a stored adHost no lookup is tried. An error attribute is set and the page is
		// redirected at once.
		if(Settings.getInstance().getValue( "adHost" , "" ).equals("")) {
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			redirectTo( StringDecoder.decode( "" ) );
			return;
		}
		
		String adHost = Settings.getInstance().getString(  "adHost"  );
		Connector2 ads = ProviderFactory.getInstance().getProvider(ProviderType.ACTIVE_DIRECTORY);
		List groups = null;
		try{
			groups = ads.getGroups(adHost);
			// A null or empty group list is reported as an error and redirects before any string
			// is built.
			if( groups == null || groups.size() == 0 ) {
				request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
				redirectTo( StringDecoder.decode( "" ) );
				return;				
			}
			
			// The groups are joined into one string: a fixed opening, then each group name between
			// a fixed prefix and suffix, then a fixed closing. Two groups give the opening, two
			// wrapped names and the closing.
			StringBuffer strBufGroups = new StringBuffer();
			strBufGroups.append(StringDecoder.decode( "" ));
			
			strBufGroups.append( StringDecoder.decode( "" ));
			for( int i=0; i < groups.size(); i++ ) {
				strBufGroups.append( StringDecoder.decode( "" ) ).append( (String)groups.get(i)).append(StringDecoder.decode( "" ));
			}
			strBufGroups.append(StringDecoder.decode( "" ));
			
			
			request.setAttribute(StringDecoder.decode( "" ), strBufGroups.toString() );
		}catch(ProcessingException ex) {
			Logger2.log(40000, this,
					new StringBuilder( StringDecoder.decode( "" )).append( ex.getMessage() ).toString());
			request.setAttribute(StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		
		redirectTo( StringDecoder.decode( "" ));
	}
	
	private boolean isValidPath( String fileName ) {
		// The checks run in order and stop at the first failure: angle brackets first, then the
		// required prefix. Each failure sets errorMsg before returning false, and
		// processPendingRequest relies on that message.
		if( fileName.indexOf('<' ) >=0|| fileName.indexOf('>')>=0 ) {
			request.setAttribute("errorMsg", StringDecoder.decode( "" )); 
			return false;
		}
		if( ! fileName.startsWith( StringDecoder.decode( "" ))) {
			request.setAttribute("errorMsg", StringDecoder.decode( "" )); 
			return false;			
		}
		
		return true;
	}
	
	/**
	 * Disables a user by setting CacheFolder.setHidden( false )
	 */
	private void disableUser() {
		String userName = request.getParameter(StringDecoder.decode( "" ));
		
		AccountManager am = AccountManager.getInstance();
		CacheFolder acFolder = am.findFolder(userName);
		if( acFolder == null ) {
			// Unlike enableUser, the error text here includes the submitted user name.
			request.setAttribute(StringDecoder.decode( "" ), new StringBuilder(StringDecoder.decode( "" )).append( userName ).append(StringDecoder.decode( "" )).toString());
		}else {
			// Only a hidden folder is changed. listUsers no longer shows it afterwards, because it
			// lists only hidden folders.
			if( acFolder.isHidden() ) {
				acFolder.setHidden( false );
				am.save();
			}
		}
		listUsers();	
	}
	
	private void deleteQuickShareFile() {
		String fileName = request.getParameter(StringDecoder.decode( "" ));
		if( fileName != null ) {
			// only files directly inside the QuickShare folder, never the folder itself or its parent
			String name = new File(fileName).getName();
			if( name.length() > 0 && ! name.equals(".") && ! name.equals("..") ) {
				// getName keeps only the last path element. For example, "../../x.txt" deletes
				// x.txt inside the QuickShare folder, and "a/.." gives ".", which is refused
				// above. A missing parameter just shows the page.
				File f = new File(DirectoryResolver.getInstance().resolveDirectoryPath(3),name);
				FileUtils.delete(f);
			}
		}
		loadQuickShare();
	}
	
	private boolean canUseSmtpPort( int smtpPort ) {
		// A system property can turn the check off; when it matches, any port is accepted.
		if( System.getProperty(StringDecoder.decode( "" ), "false" ).equalsIgnoreCase(StringDecoder.decode( "" )) ==true )
			return true;
		
		// The port to compare is read from Settings with a default of 0, so when nothing is
		// stored, only a requested port of 0 can clash.
		int resolvedSmtpPort = Settings.getInstance().getInt("", 0);

		String smtpServer = Settings.getInstance().getValue("smtpServer", "");
		// Example: smtpServer "localhost" with a stored port of 25 and a requested port of 25 logs
		// and returns false. A remote host name returns true for any port, because the port is
		// compared only for local servers.
		if( smtpServer.equalsIgnoreCase("localhost") || NetworkUtils.isLocalHost(smtpServer) ) {
			if( resolvedSmtpPort == smtpPort ) {
				Logger2.log(30000, this,
						new StringBuilder( StringDecoder.decode( "" ) ).append(smtpServer).append(StringDecoder.decode( "" )).toString());
				return false;
			}
		}
		
		return true;
	}
	
}
