/*
 * Serves an administrator settings page: handle reads a request action parameter and routes to one
 * private operation, or to loadConfigAttributes when the action is missing or matches none. The
 * save operations copy request parameters into the shared AppConfig singleton and persist them
 * with saveConfig. They then re-render through a show or load method that copies stored values
 * back into request attributes and forwards to a JSP. Other operations edit the ExtensionChecker
 * host list, switch the plex flag on users held by UserManager, list groups from an LDAP
 * connector, and manage the Quick Share folder, which is FolderPaths folder id 3, and its files.
 * Each branch ends by forwarding to a JSP through dispatchToJsp.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapConnector;
import com.velronia.commons.ldap.LdapClientFactory;
import com.velronia.commons.net.mail.AddressValidator;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.BitUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.scan.MailScanner;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.QuickShareBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.FolderPaths;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.util.ExtensionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Keeps no fields of its own; it works through request, response, dispatchToJsp,
 * setDeeperPageTitle and setBreadcrumbs from SynaManHandler, so each call reads AppConfig afresh.
 */
public class AdvancedConfig extends SynaManHandler {

	/**
	 * Returns false only when the outbound SMTP server is this host and already uses the given port
	 */
	private boolean needsSmtpRestart(int newSmtpServerPort ) {
		
		// A system property compared case-insensitively, with "false" as its default when unset,
		// can force the true result before any port or host is checked.
		if ( System.getProperty(StringDecoder.decode("") , "false").equalsIgnoreCase(StringDecoder.decode("")) ){
			return true;
		}
		
		// Reads the stored port with 0 as the default when the key is unset, so an unset port only
		// matches a new port of 0.
		int currentSmtpServerPort =AppConfig.getInstance().getIntValue("", 0 ); // Current inbound SMTP port
		
		String currentSmtpServerHost = AppConfig.getInstance().getStringValue( "smtpServer" , "" );
		
		// The host counts as local either as the literal "localhost" in any case or when
		// Exemptions.isLocalHost accepts it. Example: smtpServer "localhost" with stored port 25
		// and new port 25 returns false; new port 587 falls through and returns true.
		if ( currentSmtpServerHost.equalsIgnoreCase("localhost") || Exemptions.isLocalHost(currentSmtpServerHost)  ){
			if ( currentSmtpServerPort == newSmtpServerPort ){
				LoggingFW.log(30000 , this , StringDecoder.decode("")  + currentSmtpServerHost + StringDecoder.decode("") );
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Reads the directory settings from the form, stores them in AppConfig, saves, and re-renders
	 * the main form through loadConfigAttributes whether or not the save succeeded.
	 */
	private void saveAdSettings() {
		String adHost = request.getParameter("adHost");

		String adDomain = request.getParameter("adDomain");

		String disableSwitchingDomain = request.getParameter("");

		String adMemberOf = request.getParameter("adMemberOf");
		String ldapType = request.getParameter("ldapType");
		String unattr = request.getParameter("unattr");
		String rdnattr = request.getParameter("rdnattr");
		String uofil = request.getParameter("uofilter");
		// Only ldapType, unattr, rdnattr and uofil get defaults for a missing parameter; adHost,
		// adDomain, adMemberOf and the switching flag are passed to AppConfig as read, possibly
		// null.
		if ( ldapType == null ) ldapType = StringDecoder.decode("");
		if ( unattr == null ) unattr = "";
		if ( rdnattr == null ) rdnattr = "";
		if ( uofil == null ) uofil = "";

		// A checkbox is present in the request only when ticked, so presence alone gives the
		// enabled state.
		boolean adEnabled = request.getParameter(StringDecoder.decode("")) != null;
		try {
			
			// The domain is kept only for one ldapType; any other type stores an empty domain.
			if ( !ldapType.equals(StringDecoder.decode(""))){
				adDomain = "";
			}
			// The short argument is a value type code; in this file 1 goes with text, 2 with
			// numbers and 4 with true/false values.
			AppConfig.getInstance().setConfigValue("adDomain", adDomain, (short) 1);

			AppConfig.getInstance().setConfigValue("", disableSwitchingDomain,
					(short) 1);

			AppConfig.getInstance().setConfigValue("adEnabled",
					adEnabled + "", (short) 4);

			AppConfig.getInstance().setConfigValue("adHost", adHost,
					(short) 1);

			AppConfig.getInstance().setConfigValue("adMemberOf", adMemberOf,
					(short) 1);
			AppConfig.getInstance().setConfigValue("ldapUOFilter", uofil,
					(short) 1);
			AppConfig.getInstance().setConfigValue("ldapUserRDNAttr", rdnattr,
					(short) 1);
			
			AppConfig.getInstance().setConfigValue("ldapUserNameAttr", unattr,
					(short) 1);
			AppConfig.getInstance().setConfigValue("ldapType", ldapType,
					(short) 1);

			// saveConfig runs only after every setConfigValue has returned, so a setter that
			// throws InvalidInputException skips the save and jumps to the catch block.
			AppConfig.getInstance().saveConfig();

			// A license type below 3 adds a page message after a successful save; the settings are
			// saved either way.
			if ( LicBean.getInstance().getLicType() < 3 ){
				request.setAttribute(StringDecoder.decode(""), FileUtil2.formatMessage(StringDecoder.decode("")));
			}
		} catch (InvalidInputException e) {
			// The failure is logged at level 40000 with the exception message, and a fixed message
			// is set for the page.
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		loadConfigAttributes();
	}

	
	/**
	 * Builds one QuickShareBean per entry in the Quick Share folder; a missing folder, or a path
	 * that is not a directory, gives an empty list instead of an error.
	 */
	private List<QuickShareBean> listQuickShares(){
		File f = new File (FolderPaths.getInstance().getFolderPath( 3 ));
		List quickShareBeansList = new ArrayList();
		if ( f.exists() == false || f.isDirectory() == false ) return quickShareBeansList;
		
		File files [] = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			try {
				// An entry that QuickShareBean refuses with InvalidInputException is logged at
				// level 20000 and left out, so one bad entry does not stop the listing.
				quickShareBeansList.add(new QuickShareBean( files[i] ));
			} catch (InvalidInputException e) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage() );
			}
		}
		
		return quickShareBeansList;
		
	}
	
	
	/**
	 * Handles a removal first, then an addition, and lists the hosts last so the page shows the
	 * state after both changes.
	 */
	private void manageBlockedHosts(){
		String blockedHostToDelete = request.getParameter( "" );
		if ( blockedHostToDelete != null ){
			// The list is saved only when removeHost reports that it removed something.
			if ( ExtensionChecker.getInstance().removeHost( blockedHostToDelete ))
			{
				request.setAttribute( StringDecoder.decode("") , StringDecoder.decode("") );
				ExtensionChecker.getInstance().save(); // Save it
			}
		}
		
		// Add a host?
		if ( request.getParameter( StringDecoder.decode("") ) != null ){
			String blockedHostToAdd = request.getParameter( StringDecoder.decode("") );
			// The add trigger was sent without a value, so only an error message is set and
			// nothing is added.
			if (blockedHostToAdd == null) request.setAttribute("errorMsg",StringDecoder.decode(""));
			else {
				// isSafeValue sets its own errorMsg when it rejects the value, so no message is
				// needed here on rejection.
				if ( isSafeValue( blockedHostToAdd )){
					// Each accepted addition is saved right away, before the host list is read for
					// the page.
					ExtensionChecker.getInstance().addHost( blockedHostToAdd , true);
					ExtensionChecker.getInstance().save(); // Save it
					request.setAttribute( StringDecoder.decode("") , StringDecoder.decode("") );
				}
			}
		}
		
		// The hosts are read after both edits, so a host removed or added in this request already
		// shows its new state.
		request.setAttribute( StringDecoder.decode("") , ExtensionChecker.getInstance().getHosts() );
		dispatchToJsp(StringDecoder.decode(""));
		
	}
	
	
	/**
	 * Looks up the user by login; an unknown login sets a message that contains the login. A known
	 * user is saved only when the flag actually changes, so a repeated disable writes nothing.
	 */
	private void disablePlexUser(){
		String disabledEmail = request.getParameter( StringDecoder.decode("") );
		
		UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(disabledEmail);
		if ( userHolder == null ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + disabledEmail + StringDecoder.decode(""));
		}
		else {
			if ( userHolder.isPlex() ){
				userHolder.setPlex(false);
				UserManager.getInstance().save();
			}
			
		}
		// The plex user list is shown in every case, so the page reflects the change or the
		// message.
		showPlexUsers();
	}

	/**
	 * Shows a list of Exchange hosts
	 *
	 */
	private void listExchangeHosts(){
		
		
		// With no adHost configured the connector is never created; a message is set and the page
		// is forwarded at once.
		if ( AppConfig.getInstance().getStringValue("adHost" , "").equals( "" ) ){
			request.setAttribute( StringDecoder.decode("") , StringDecoder.decode("") );
			dispatchToJsp(StringDecoder.decode("")); 
		}
		else {
			String ldapHost = AppConfig.getInstance().getStringValue("adHost" );
			
			// The ltExchange connector type is requested from LdapClientFactory and queried with
			// the stored adHost.
			LdapConnector connector = LdapClientFactory.getInstance().getConnector( LdapClientFactory.LdapType.ltExchange );
			try {
				List<String> hosts = connector.listUserGroups(ldapHost);
				// A null or empty result sets a message and forwards; the return stops the method
				// from reaching the second dispatchToJsp below.
				if ( hosts == null || hosts.size() == 0 ){
					request.setAttribute( StringDecoder.decode("") , StringDecoder.decode("") );
					dispatchToJsp(StringDecoder.decode(""));
					return;
				}
				else {
					// The result is built as one string: fixed opening text, then each returned
					// entry between a fixed prefix and suffix in list order, then fixed closing
					// text.
					StringBuffer buffer = new StringBuffer();
					buffer.append(StringDecoder.decode("")); //$NON-NLS-1$
					buffer.append(StringDecoder.decode("")); //$NON-NLS-1$
					for (int i = 0; i < hosts.size(); i++) {
						buffer.append(StringDecoder.decode("")).append(hosts.get(i)).append(StringDecoder.decode("")); //$NON-NLS-1$
					}
					buffer.append(StringDecoder.decode("")); //$NON-NLS-1$
					request.setAttribute( StringDecoder.decode("") , buffer.toString() );
				}
			} catch (VelroniaException e) {
				// A connector failure is logged at level 40000 and a message is set; control then
				// falls through to the same dispatch as the success path.
				LoggingFW.log( 40000 , this , StringDecoder.decode("") + e.getMessage() ); //$NON-NLS-1$
				request.setAttribute( StringDecoder.decode("") , StringDecoder.decode("") ); //$NON-NLS-1$
				 
			}
			
		
			dispatchToJsp(StringDecoder.decode("")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Filters UserManager's users down to those whose isPlex is true and forwards them as the
	 * users attribute, with the enablePublicLinks setting alongside.
	 */
	private void showPlexUsers(){
		request.setAttribute( "enablePublicLinks" , AppConfig.getInstance().getStringValue("enablePublicLinks" , StringDecoder.decode("") ));
		List users = UserManager.getInstance().getUsers();
		// The starting capacity is only a size hint: with 10 users it is 10 / 2 + 2 = 7, and the
		// list grows if more users qualify.
		List plexUsers= new ArrayList((users.size() / 2 + 2));
		for (int i = 0; i < users.size(); i++) {
			// Every element of the users list is cast to UserHolder, so the list must hold only
			// UserHolder objects.
			if( ((UserHolder)users.get(i)).isPlex()){
				plexUsers.add( users.get(i) );
			}
		}
		request.setAttribute( "users", plexUsers);
		dispatchToJsp(StringDecoder.decode(""));
	}
	


	/**
	 * Save Quick Share Settings
	 *
	 */
	private void saveQuickShareSettings() {
		// The license status is checked before any form value is read, so a limited license
		// changes nothing that the form sent.
		LicenseChecker2 licenseChecker = new LicenseChecker2();
		int licType = licenseChecker.getLicenseStatus( true );

		// Below license type 3 the flag bit 512 is forced on and saved, which showQuickShare reads
		// as the feature being off. The feature-limit message is then set and the page shown.
		if (  licType < 3 ){ // Not Enterprise
			
			AppConfig.getInstance().setFlag(512L , true);
			AppConfig.getInstance().saveConfig();
			
			
			featureLimitedToEE();
			showQuickShare();
			return;
			
		} 
		
		// The Quick Share checkbox is absent when unticked, so absence means the feature is to be
		// disabled.
		boolean disableQuickShare = request.getParameter( StringDecoder.decode("") ) == null;
		String quickShareFolder = request.getParameter(StringDecoder.decode(""));

		// An unparseable or missing day count falls back to 15, the same default that
		// showQuickShare uses when reading it.
		int numDays = FileUtil2.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 15 );
		// getOrCreateFolder makes sure the current folder exists before its path is compared with
		// the requested one.
		String currentQuickShareFolder = FolderPaths.getInstance().getOrCreateFolder( 3 ).getAbsolutePath();
		long flags = AppConfig.getInstance().getLongValue( "flags", 0L);

		// Only bit 512 is changed and the other bits of flags are kept. Example: flags 768, which
		// is 512 + 256, becomes 256 when the feature is enabled and stays 768 when it is disabled.
		if (disableQuickShare){
			flags = BitUtils.setBits(flags, 512L);
		} 
		else flags = BitUtils.clearBits(flags, 512L);
		
		/**
		 * Move the existing directory to the new one 
		 */
		File currentFolder = new File( currentQuickShareFolder );
		File newFolder = new File( quickShareFolder );
		
		// File.equals compares the two abstract paths, so only a differently written path starts
		// the copy and delete.
		if ( !currentFolder.equals(newFolder )){
			
			if ( !newFolder.exists() ){
				// If the new folder cannot be created, the method returns with an error before any
				// setting is stored, and the old folder is left alone.
				if ( !newFolder.mkdirs() ){
					request.setAttribute( "errorMsg" , StringDecoder.decode(""));
					showQuickShare();
					return;
				}
			} 
			List skipExistringList = new ArrayList();
			
			// The tree is copied before the old folder is deleted, so files exist in the new place
			// first; the delete follows the copy with no check in between.
			FileUtil.copyTree(currentFolder, newFolder, skipExistringList );
			
			FileUtil.deleteRecursively(currentFolder);
			
		}
		
		
		try {
			String errorMessage = null;
			
			String maxSize = request.getParameter(StringDecoder.decode(""));
			// A size that parses to zero or less is replaced by a fixed value and sets an error
			// message, but the other settings are still saved.
			long maxSizeLong = FileUtil2.parseSize( maxSize );
			
			if ( maxSizeLong <= 0 ) {
				maxSize = StringDecoder.decode("");
				errorMessage = StringDecoder.decode("");
			}
			
			AppConfig.getInstance().setConfigValue("numDaysQuickShare" , numDays + "" , (short) 2 );
			AppConfig.getInstance().setConfigValue("qsPath" , quickShareFolder, (short) 1 );
			// The whole flags value is written back as a decimal string, including bits this
			// method did not touch.
			AppConfig.getInstance().setConfigValue("flags" , flags + "" , (short) 2 );
			AppConfig.getInstance().setConfigValue("maxSizeForQSReceiving" , maxSize, (short) 1 );


			AppConfig.getInstance().saveConfig();
			
			
			// Either the size error or a success message is shown, never both.
			if ( errorMessage != null ){
				request.setAttribute( "errorMsg" , errorMessage );
			}
			else {
				request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
			}
			
		} catch (InvalidInputException e) {
			// A save failure is only logged at level 40000; no message is set for the page before
			// it is shown.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
		}
		showQuickShare();
	}
	

	
	/**
	 * This methods loads all the attributes
	 */
	private void loadConfigAttributes() {
		// Each stored setting is copied into a request attribute so the JSP can fill the form; the
		// method ends by forwarding to that JSP.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), Brander.getInstance().getBrandingFolder().getAbsolutePath());
		// Text settings are copied as stored, with an empty string when unset.
		request.setAttribute("publicIPForUrl", AppConfig.getInstance().getStringValue("publicIPForUrl", ""));
		request.setAttribute("privateIPForUrl", AppConfig.getInstance().getStringValue("privateIPForUrl", ""));
		
		request.setAttribute("inboundSmtpBindingIP", AppConfig.getInstance().getStringValue("inboundSmtpBindingIP" , ""));
		request.setAttribute("inboundSmtpPort", AppConfig.getInstance().getStringValue("inboundSmtpPort" , "0"));
		request.setAttribute("inboundSmtpPort2", AppConfig.getInstance().getStringValue("inboundSmtpPort2" , "0"));
		request.setAttribute("inboundSmtpPortSSL", AppConfig.getInstance().getStringValue("inboundSmtpPortSSL" , "0"));
		
		request.setAttribute("httpIP", Exemptions.getAddressReport(AppConfig.getInstance().getStringValue("httpIP")));
		// This replaces the raw inboundSmtpBindingIP set a few lines above, so the page gets the
		// Exemptions.getAddressReport form of the address.
		request.setAttribute("inboundSmtpBindingIP", Exemptions.getAddressReport(AppConfig.getInstance().getStringValue("inboundSmtpBindingIP")));
		
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("smtpServer" , ""));
		request.setAttribute("", AppConfig.getInstance().getStringValue("", StringDecoder.decode("")));
		
		request.setAttribute("minEmailSizeForSmtp", AppConfig.getInstance().getStringValue("minEmailSizeForSmtp" , ""));
		// Pattern used for the checkbox fields below: the stored text is compared
		// case-insensitively with one value, and a match yields a fixed marker while anything else
		// yields an empty string.
		String configValue = AppConfig.getInstance().getStringValue("useSSLForPublicLinks" , StringDecoder.decode(""));
		configValue = configValue.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "" ;
		request.setAttribute("useSSLForPublicLinks", configValue );
		
		configValue = AppConfig.getInstance().getStringValue("enablePublicLinks" , StringDecoder.decode("") );
		configValue = configValue.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "";
		request.setAttribute("enablePublicLinks", configValue );
		
		
		configValue = AppConfig.getInstance().getStringValue( "" , "false" );
		configValue = configValue.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "" ;
		request.setAttribute(StringDecoder.decode(""), configValue );
		
		configValue = AppConfig.getInstance().getStringValue("allowBrowserSwitching" , StringDecoder.decode("") );
		configValue = configValue.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "" ;
		request.setAttribute("allowBrowserSwitching", configValue );
		
		configValue = AppConfig.getInstance().getStringValue("enableNotes" , StringDecoder.decode(""));
		configValue = configValue.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "";
		request.setAttribute("enableNotes", configValue );
		
		
		configValue = AppConfig.getInstance().getStringValue("allowSubDirs4PublicFolders" , StringDecoder.decode(""));
		configValue = configValue.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "";
		request.setAttribute("allowSubDirs4PublicFolders", configValue );
		
		// Same marker-or-empty mapping, driven by AppConfig.getBooleanValue instead of a string
		// comparison.
		configValue = AppConfig.getInstance().getBooleanValue( "" ) ? StringDecoder.decode("") : "" ;
		request.setAttribute("", configValue );
		
		
		configValue = AppConfig.getInstance().getBooleanValue( "addHtmlLinkAsMimeAttachment" ) ? StringDecoder.decode("") : "" ;
		request.setAttribute("addHtmlLinkAsMimeAttachment", configValue );
		
		configValue = AppConfig.getInstance().getStringValue("overwriteExistingFileWhenUploading" , "false").equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), configValue );
		
		configValue = AppConfig.getInstance().getBooleanValue( "fileLockingEnabled" )? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), configValue );
		
		
		configValue = AppConfig.getInstance().getBooleanValue( "autoRestart"  )? StringDecoder.decode("") : "";
		request.setAttribute("autoRestart", configValue );
		
		// The marker is dropped only when AutoUpdate is configured and false, so an unset key
		// counts as enabled; showIntroVideo below follows the same rule.
		configValue = AppConfig.getInstance().isConfigured( "AutoUpdate") && ! AppConfig.getInstance().getBooleanValue( "AutoUpdate" )?  "" :  StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode(""), configValue );
		
		configValue = AppConfig.getInstance().isConfigured( "showIntroVideo") && ! AppConfig.getInstance().getBooleanValue( "showIntroVideo" )?  "" :  StringDecoder.decode("");
		request.setAttribute( "showIntroVideo" , configValue );
		
		
		// The marker reflects bit 256 of the flags value, which defaults to 0 when unset.
		configValue = BitUtils.hasBits( AppConfig.getInstance().getLongValue( "flags" , 0L) , 256L ) ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), configValue );
		
		
		// The marker is set when disableDragDropUpload equals "false", which is also the default,
		// so an unset key shows upload as enabled.
		configValue = AppConfig.getInstance().getStringValue( "disableDragDropUpload", "false").equalsIgnoreCase( "false" )? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode(""), configValue );

		
		// Number settings are turned into strings with "" + value, giving "0" when unset.
		request.setAttribute("authDelegateEncType", "" + AppConfig.getInstance().getIntValue("authDelegateEncType" , 0 ));
		request.setAttribute("authDelegateHost", AppConfig.getInstance().getStringValue("authDelegateHost" , ""));
		request.setAttribute("authDelegatePort", "" + AppConfig.getInstance().getIntValue("authDelegatePort" ,0 ));
		String xeamsIp = AppConfig.getInstance().getStringValue("XeamsIP", "" );
		request.setAttribute(StringDecoder.decode(""), xeamsIp );
		
		String xeamsUrl = AppConfig.getInstance().getStringValue("", "" );
		request.setAttribute("", xeamsUrl );
		
		configValue = AppConfig.getInstance().getStringValue("adHost", "" );
		request.setAttribute("adHost", configValue);
		configValue = AppConfig.getInstance().getStringValue("adDomain", "" );
		request.setAttribute("adDomain", configValue);
		configValue = AppConfig.getInstance().getStringValue("userHomeRoot", "" );
		request.setAttribute(StringDecoder.decode(""), configValue);

		configValue = AppConfig.getInstance().getStringValue("adMemberOf", "" );
		request.setAttribute("adMemberOf", configValue);

		configValue = AppConfig.getInstance().getStringValue("adEnabled", "false" ).equalsIgnoreCase( StringDecoder.decode("") )? StringDecoder.decode("") : "" ;
		request.setAttribute(StringDecoder.decode(""), configValue);

		request.setAttribute("ldapType",  AppConfig.getInstance().getStringValue("ldapType", StringDecoder.decode("")));
		request.setAttribute("unattr",  AppConfig.getInstance().getStringValue("ldapUserNameAttr", ""));
		request.setAttribute("rdnattr",  AppConfig.getInstance().getStringValue("ldapUserRDNAttr", ""));
		request.setAttribute("uofilter",  AppConfig.getInstance().getStringValue("ldapUOFilter", ""));
		request.setAttribute(StringDecoder.decode(""),  "" + AppConfig.getInstance().getIntValue("acdHomeDir", 0));
		
		// One of two fixed values is stored under the same attribute, depending on
		// autoUpdateTemplate4TB.
		boolean tbAutoMode = AppConfig.getInstance().getBooleanValue("autoUpdateTemplate4TB");
		if ( tbAutoMode ) request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		else request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Enterprise-or-higher licenses get an empty string; other licenses get a fixed value.
		if ( LicBean.getInstance().isEntOrHigher() ) request.setAttribute(StringDecoder.decode(""), "" );
		else request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		
		// Smart host turned off, or no outbound SMTP server set
		if ( ! AppConfig.getInstance().getStringValue("useSmartHost","" ).equals("") && ! AppConfig.getInstance().getBooleanValue("useSmartHost")
				|| AppConfig.getInstance().getStringValue("smtpServer").trim().length() <= 0 ) {
			request.setAttribute(StringDecoder.decode("") , StringDecoder.decode("") );
			request.setAttribute(StringDecoder.decode("") , "");
		}
		else {
			request.setAttribute(StringDecoder.decode("") , StringDecoder.decode("") );
			request.setAttribute(StringDecoder.decode("") , "");
		}

		// The open relay flag picks a marker or an empty string for its attribute.
		if ( AppConfig.getInstance().getBooleanValue( "inboundSmtpIsOpenRelay" ) ) {
			request.setAttribute(StringDecoder.decode("") , StringDecoder.decode(""));
		}
		else request.setAttribute(StringDecoder.decode(""), "");
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * saves SMTP Settings
	 */
	private void saveSmtpSettings() {

		// Reads every SMTP and delegate field first, then validates, then stores everything in one
		// pass and saves once.
		String inboundSmtpBindingIP = request
				.getParameter("inboundSmtpBindingIP");
		String inboundSmtpPort = request.getParameter("inboundSmtpPort");
		String inboundSmtpPort2 = request.getParameter("inboundSmtpPort2");
		String inboundSmtpPortSSL = request.getParameter("inboundSmtpPortSSL");
		
		// A missing or empty port field is stored as "0".
		if ( inboundSmtpPort == null || inboundSmtpPort.isEmpty() ) {
			inboundSmtpPort = "0";
		}
		if ( inboundSmtpPort2 == null || inboundSmtpPort2.isEmpty() ) {
			inboundSmtpPort2 = "0";
		}
		if ( inboundSmtpPortSSL == null || inboundSmtpPortSSL.isEmpty() ) {
			inboundSmtpPortSSL = "0";
		}	
		
		
		String useSmartHost = request.getParameter("useSmartHost");

		
		String minEmailSizeForSmtp = request
				.getParameter("minEmailSizeForSmtp");
		// The checkbox fields become booleans by their presence in the request.
		boolean isOpenRelay =  request
				.getParameter(StringDecoder.decode("")) != null;

		boolean isSslForPublicLinks = request
				.getParameter("") != null;
		
		boolean addHtmlLinkAsMimeAttachment = request
				.getParameter("addHtmlLinkAsMimeAttachment") != null;
		String authDelegateEncType = request.getParameter("authDelegateEncType");
		String authDelegateHost = request.getParameter("authDelegateHost");
		String authDelegatePort = request.getParameter("authDelegatePort");
		String xeamsIP = request.getParameter(StringDecoder.decode(""));
		
		
		
		// The mode defaults to 7; Integer.parseInt throws NumberFormatException for a missing
		// parameter as well as for bad text, so both cases log at level 30000 and keep 7.
		int sslMode = 7;
		try {
			sslMode = Integer.parseInt( request.getParameter( "" ));
		} catch (NumberFormatException e) {
			
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			sslMode = 7;
		}
		// A binding IP equal to one fixed value is stored as an empty string.
		if ( inboundSmtpBindingIP.equals( StringDecoder.decode("") ) ) inboundSmtpBindingIP = "";
		int inboundSmtpPortInt = 0;
		try {
			// A bad primary port sets a message but leaves inboundSmtpPortInt at 0, which is then
			// passed to needsSmtpRestart.
			inboundSmtpPortInt = Integer.parseInt(inboundSmtpPort);

			
		} catch (NumberFormatException e) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		// When useSmartHost matches one value and needsSmtpRestart returns false, nothing is
		// stored: a message is set and the form re-rendered before any AppConfig call.
		if ( useSmartHost.equals(StringDecoder.decode("") ) && needsSmtpRestart(inboundSmtpPortInt) == false ){
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			loadConfigAttributes();
			return;
		}

		
		// A non-numeric delegate port is replaced by "0" with a message, so the Integer.parseInt
		// on it below gets a number.
		if ( FileUtil2.isNumeric(authDelegatePort) == false ){
			authDelegatePort="0";
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		
		// The three stored ports are summed before saving and summed again after. Example: 25, 0
		// and 465 give 490; saving 25, 587 and 465 gives 1077, so the workers are restarted.
		int maxPort = AppConfig.getInstance().getIntValue( "inboundSmtpPort" , 0  ) 
		+  AppConfig.getInstance().getIntValue( "inboundSmtpPort2" , 0  )
		+  AppConfig.getInstance().getIntValue( "inboundSmtpPortSSL" , 0  );

		
		try {

			// Pattern used for every setting below: when setConfigValue returns false, the key is
			// added with addConfigValue and the given type code.
			if (!AppConfig.getInstance().setConfigValue("authDelegateEncType",  authDelegateEncType )){
				AppConfig.getInstance().addConfigValue("authDelegateEncType",  authDelegateEncType  , (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("authDelegateHost", authDelegateHost)){
				AppConfig.getInstance().addConfigValue("authDelegateHost",  authDelegateHost  , (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("authDelegatePort",  authDelegatePort )){
				AppConfig.getInstance().addConfigValue("authDelegatePort",  authDelegatePort  , (short) 2);
			}
			// The address validator is given the new delegate host, port and encryption type
			// before the values are saved with saveConfig.
			AddressValidator.getInstance().configure(authDelegateHost, Integer.parseInt(authDelegatePort) , Integer.parseInt(authDelegateEncType));
			

			if (!AppConfig.getInstance().setConfigValue(
					"inboundSmtpBindingIP", inboundSmtpBindingIP)) {
				AppConfig.getInstance().addConfigValue(
						"inboundSmtpBindingIP", inboundSmtpBindingIP,
						(short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue(
					"inboundSmtpPort", inboundSmtpPort)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpPort",
						inboundSmtpPort,
						(short) 2);
			}
			
			if (!AppConfig.getInstance().setConfigValue(
					"inboundSmtpPort2", inboundSmtpPort2)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpPort2",
						inboundSmtpPort2,
						(short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue(
					"inboundSmtpPortSSL", inboundSmtpPortSSL)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpPortSSL",
						inboundSmtpPortSSL,
						(short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("useSmartHost",
					useSmartHost)) {
				AppConfig.getInstance().addConfigValue("useSmartHost",
						useSmartHost, (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("addHtmlLinkAsMimeAttachment",
					addHtmlLinkAsMimeAttachment + "")) {
				AppConfig.getInstance().addConfigValue("addHtmlLinkAsMimeAttachment",
						addHtmlLinkAsMimeAttachment + "", (short) 4);
			}
			
			if (!AppConfig.getInstance().setConfigValue(
					"inboundSmtpIsOpenRelay", isOpenRelay + "")) {
				AppConfig.getInstance().addConfigValue(
						"inboundSmtpIsOpenRelay", isOpenRelay + "",
						(short) 4);
			}
			
			if (!AppConfig.getInstance().setConfigValue(
					"", isSslForPublicLinks + "")) {
				AppConfig.getInstance().addConfigValue(
						"", isSslForPublicLinks + "",
						(short) 4);
			}
			
			if (!AppConfig.getInstance().setConfigValue(
					"", sslMode + "")) {
				AppConfig.getInstance().addConfigValue(
						"", sslMode + "",
						(short) 2);
			}
			

			
			if (!AppConfig.getInstance().setConfigValue(
					"minEmailSizeForSmtp", minEmailSizeForSmtp)) {
				AppConfig.getInstance().addConfigValue(
						"minEmailSizeForSmtp", minEmailSizeForSmtp,
						(short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue(
					"XeamsIP", xeamsIP)) {
				AppConfig.getInstance().addConfigValue(
						"XeamsIP", xeamsIP,
						(short) 1);
			}
			// All the values above are persisted together by this one saveConfig call.
			AppConfig.getInstance().saveConfig();

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
			int currentMaxPort = AppConfig.getInstance().getIntValue( "inboundSmtpPort" , 0  ) 
			+  AppConfig.getInstance().getIntValue( "inboundSmtpPort2" , 0  ) 
			+  AppConfig.getInstance().getIntValue( "inboundSmtpPortSSL" , 0  );
			
			// Workers are stopped and then started only when the port sum changed, so a save that
			// keeps the same sum leaves them running.
			if ( currentMaxPort != maxPort ){
				MailScanner.getInstance().stopWorkers();
				MailScanner.getInstance().startWorkers();
			}

		} catch (InvalidInputException e) {
			// The failure is logged at level 40000 and a message is set; the re-render below runs
			// in either case.
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		loadConfigAttributes();
	}

	/**
	 * Shows Quick Share
	 */
	private void showQuickShare(){
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][]{ {"Home" , "app"} ,{ StringDecoder.decode("") , response.encodeURL( StringDecoder.decode("")) } , { StringDecoder.decode("") , StringDecoder.decode("") }});
		

		// The marker is set when bit 512 is clear, so a set bit shows the feature as off.
		String val = !BitUtils.hasBits( AppConfig.getInstance().getLongValue( "flags" , 0L) , 512L ) ? StringDecoder.decode("") : "";
		request.setAttribute(StringDecoder.decode("") , val );

		
		// getOrCreateFolder creates the folder if needed, so the page always shows a path that
		// exists.
		String currentQuickShareFolder = FolderPaths.getInstance().getOrCreateFolder( 3 ).getAbsolutePath();
		request.setAttribute(StringDecoder.decode(""), currentQuickShareFolder);
		// 15 days is used when the setting is unset, matching the default in
		// saveQuickShareSettings.
		int numDays = AppConfig.getInstance().getIntValue("numDaysQuickShare", 15 );
		request.setAttribute(StringDecoder.decode(""),  numDays + "" );
		

		String maxSizeForQSReceiving = AppConfig.getInstance().getStringValue( "maxSizeForQSReceiving" , StringDecoder.decode("") );
		request.setAttribute(StringDecoder.decode(""), maxSizeForQSReceiving );
		
		LicenseChecker2 licenseChecker = new LicenseChecker2();
		int licType = licenseChecker.getLicenseStatus( true );

		// Below license type 3 an extra attribute is set so the page can show the limited state.
		if ( licType < 3 ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		// The file list comes from listQuickShares, which skips entries that cannot be read as a
		// QuickShareBean.
		request.setAttribute( StringDecoder.decode("") , listQuickShares() );
		
		
		dispatchToJsp(StringDecoder.decode(""));
		
		
	}

	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.handler.SynaManHandler#handle()
	 */
	@Override
	public boolean handle() {
		// super.handle runs before the page title, breadcrumbs and action lookup.
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][]{ {"Home" , "app"} , { StringDecoder.decode("") , response.encodeURL( StringDecoder.decode("")) } , { StringDecoder.decode("") , StringDecoder.decode("") }});
		// The action is compared against each fixed value in turn and the first match runs; a null
		// action skips every comparison and reaches the default branch.
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			saveSmtpSettings();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveAdSettings();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			listExchangeHosts();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			showPlexUsers();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			enablePlexUser();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			disablePlexUser();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			manageBlockedHosts();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			showQuickShare();
		}
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveQuickShareSettings();
		} 
		else if (action != null && action.equals(StringDecoder.decode(""))) {
			deleteQuickShareFile();
		} 
		else
		{
			// With no matching action the main settings form is rendered.
			loadConfigAttributes();
		}
		
		
		
		// Returns true on every path, including those that set an error message.
		return true;
	}
	
	
	
	
	/**
	 * Rejects a value that holds '<' or '>' anywhere, or that does not start with one fixed
	 * prefix; each rejection sets its own errorMsg before returning false.
	 */
	private boolean isSafeValue( String val ){
		int lastTagChar = val.indexOf('<');
		if ( lastTagChar >= 0 ){
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		lastTagChar = val.indexOf('>');
		if ( lastTagChar >= 0 ){
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		
		// The prefix check runs only after both angle-bracket checks have passed.
		if ( val.startsWith( StringDecoder.decode("") ) == false ){
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		
		return true;
	}


	/**
	 * Deletes one entry, file or folder, inside the Quick Share folder and then shows the page
	 * again.
	 */
	private void deleteQuickShareFile(){
		String filename = request.getParameter( StringDecoder.decode("") );
		// A missing parameter deletes nothing and only shows the page. Example:
		// "sub/../report.pdf" reduces to "report.pdf" in the folder, while "a/.." reduces to ".."
		// and is refused.
		if ( filename != null ){
			// Only a bare file name, never empty, "." or "..", so neither the Quick Share folder nor anything outside it can be deleted
			String name = new File( filename ).getName();
			if ( name.length() > 0 && !name.equals(".") && !name.equals("..") )
				FileUtil2.deleteRecursively(new File( FolderPaths.getInstance().getFolderPath(3)   , name));
		}
		// The page is shown whether or not anything was deleted.
		showQuickShare();
	}
	
	
	
	/**
	 * Mirror of disablePlexUser: an unknown login sets a fixed message, and a known user is saved
	 * only when the flag goes from off to on.
	 */
	private void enablePlexUser(){
		String enableEmail = request.getParameter( StringDecoder.decode("") );
		UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(enableEmail);
		if ( userHolder == null ){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else {
			if ( !userHolder.isPlex() ){
				userHolder.setPlex(true);
				UserManager.getInstance().save();
			}
			
		}
		// The plex user list is shown afterwards in every case.
		showPlexUsers();
	}

}
