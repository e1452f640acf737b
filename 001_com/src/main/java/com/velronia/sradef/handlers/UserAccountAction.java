/*
 * Handles account records owned by a site. execute chooses register or update, forward, activate,
 * verify or confirm steps from a command parameter, and saves settings when there is no command.
 * The owning site comes from the header that SiteManager reads, and record changes go through
 * RecordFinder. Writes proceed only when the stored site header matches the request's. Most write
 * paths end in saveSettings, which saves a ConfigRecord filtered by that header and redirects.
 * execute returns false on every path.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.common.StringUtil;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.records.ConfigRecord;
import com.velronia.sradef.records.RecordFinder;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.net.mail.MailUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

public class UserAccountAction extends BaseHandler {

	/**
	 * The filter is the site header, wrapped by StringUtil when it is not blank. A SQL failure is
	 * logged, but the record is still set as an attribute and the redirect still happens.
	 */
	private void saveSettings() {
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		ConfigRecord record = new ConfigRecord(connection);
		try {
			record.setFilter(StringUtil.wrapIfNotBlank( siteHeader));
			record.save();
		} catch (SQLException e) {
			LoggingFW.logError( 40000, this, e.getMessage(), e);
		}
		request.setAttribute(unnamed.D.k(""), record);
		redirectTo( unnamed.D.k(""));
	}
	
	private void confirmAndUpdate() {
		String id = request.getParameter( unnamed.D.k(""));
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		try {
			RecordFinder finder = new RecordFinder( connection);
			// A record without an owner is stored with a null site header
			if( finder.loadById( new Integer( id)) && (finder.getSiteHeader() == null ? "" : finder.getSiteHeader()).equalsIgnoreCase( siteHeader)) {
				// Runs only when the record exists and its owner matches without regard to case,
				// so a stored null matches an empty header. Otherwise nothing changes, but
				// saveSettings still runs.
				finder.update();
			}
		
		} catch( NumberFormatException nfe) {
			// A missing or non-numeric id makes new Integer throw, which shows an alert and skips
			// saveSettings.
			setAlertAndRedirect( unnamed.D.k(""), unnamed.D.k(""));
			return;
		} catch( SQLException sqe) {
			// A SQL error is logged, the return URL is reset and saveSettings is skipped.
			LoggingFW.logError( 40000, this, sqe.getMessage(), sqe);
			resetReturnUrl();
			return;
		}
		
		saveSettings();
	}
	
	@Override
	public boolean execute() {
		String command = request.getParameter( unnamed.D.k(""));
		// A blank or whitespace-only command saves settings. The first test is exact and the rest
		// are suffix tests, the first match wins, and an unmatched command does nothing.
		if( command != null && command.trim().length() != 0) {
			if( command.equals( unnamed.D.k(""))) {
				registerAccount();
			} else if( command.endsWith( unnamed.D.k(""))) {
				forwardWithParameters();
			} else if( command.endsWith( unnamed.D.k(""))) {
				activateAccount();
			} else if( command.endsWith( unnamed.D.k(""))) {
				redirectToVerify();
			} else if( command.endsWith( unnamed.D.k(""))) {
				confirmAndUpdate();
			}
		} else {
			saveSettings();
		}
		return false;
	}

	private void redirectToVerify() {
		String uid = request.getParameter( unnamed.D.k(""));

		// The admin email value, turned into a string ("null" if it is absent), is followed by a
		// fixed piece and the uid.
		StringBuilder sb = new StringBuilder ( String.valueOf( ServerConfig.getInstance().getAdminEmail())).append( unnamed.D.k("")).append( uid);
		String verifyUrl = sb.toString();
		
		sb = new StringBuilder ( String.valueOf( ServerConfig.getInstance().getAdminEmail())).append( unnamed.D.k(""));
		String afterActivateUrl = sb.toString();
		setAttributesAndRedirect( unnamed.D.k(""), verifyUrl, afterActivateUrl);
	}

	private void forwardWithParameters() {
		copyParametersToAttributes( request, response);
		redirectTo( unnamed.D.k(""));
	}

	private void registerAccount() {
		String uid = request.getParameter( "uid");
		String email = request.getParameter( "");
		// option is 1 whenever the parameter is present, even if it is empty.
		int option = request.getParameter( unnamed.D.k("")) != null ? 1 : 0;
		String id = request.getParameter( unnamed.D.k(""));
		
		// Flags start at 2, and a present option adds bit 4, giving 6.
		int flags = 2;
		if( option != 0)
			flags |= 4;
		
		// Validate input
		StringBuffer sb = new StringBuffer();
		// Messages build up; when uid is null only the first check adds one, since the username
		// test needs a value.
		if( uid == null || uid.trim().length() == 0) sb.append( unnamed.D.k(""));
		if( uid != null && !MailUtil.isValidUsername(uid)) sb.append( unnamed.D.k(""));
		if( email == null || email.trim().length() == 0) sb.append( unnamed.D.k(""));
		// If any message was added, the form is sent back with its parameters and nothing is
		// written.
		if( sb.length() > 0) {
			request.setAttribute( unnamed.D.k(""), sb);
			forwardWithParameters();
			return;
		}
		
		RecordFinder finder = new RecordFinder( connection);
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		// A non-blank id means an existing record is updated; otherwise a new one is built.
		if( id != null && id.trim().length() != 0) { // Update
			try {
				// A record without an owner is stored with a null site header
				if( finder.loadById( new Integer( id)) && (finder.getSiteHeader() == null ? "" : finder.getSiteHeader()).equalsIgnoreCase( siteHeader)) {
					// Fields change only under the same ownership rule that confirmAndUpdate uses.
					finder.setFlags( flags);
					finder.setUid( uid);
					finder.setEmail( email);
					
					finder.commit();
				}
			
			} catch( NumberFormatException nfe) {
				setAlertAndRedirect( unnamed.D.k(""), unnamed.D.k(""));
				return;
			} catch( SQLException sqe) {
				LoggingFW.logError( 40000, this, sqe.getMessage(), sqe);
				resetReturnUrl();
				return;
			}
		} else { // Insert
			finder.setFlags(flags);
			finder.setCreated(new Timestamp(System.currentTimeMillis()));
			finder.setUid(uid);
			finder.setEmail(email);
			// A blank site header is stored as null, which the ownership checks treat as empty.
			finder.setSiteHeader( siteHeader.trim().length() == 0 ? null : siteHeader);
			finder.delete();
		}

		// Both branches, if they do not return early, end by saving settings and redirecting.
		saveSettings();
	}

	private void activateAccount() {
		String id = request.getParameter( unnamed.D.k(""));
		RecordFinder finder = new RecordFinder( connection);
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		try {
			// If no record has this id, nothing is set and no redirect happens.
			if( finder.loadById( new Integer( id))) {
				// A record with no owner can be activated from any site; one with an owner needs
				// an exact, case-sensitive match, or it shows an alert and logs the site and id.
				if( finder.getSiteHeader() != null && !finder.getSiteHeader().equals( siteHeader)) {
					setAlertAndRedirect( unnamed.D.k(""), unnamed.D.k(""));
					LoggingFW.logMessage( 40000, this, new StringBuilder(unnamed.D.k("")).append( siteHeader).append( unnamed.D.k("")).append( id).toString());
					return;
				}
					
				
				int flags = finder.getFlags();
				request.setAttribute( "uid", finder.getUid());
				request.setAttribute( "", finder.getEmail());
				// Bit 4 of the flags picks the value, so flags of 6 set it and flags of 2 give an
				// empty string.
				request.setAttribute( unnamed.D.k(""), (flags & 4) > 0 ? unnamed.D.k("") : "");
				request.setAttribute( unnamed.D.k(""), id);
				redirectTo( unnamed.D.k(""));
			}
		} catch( NumberFormatException nfe) {
			// A missing or non-numeric id shows an alert.
			setAlertAndRedirect( unnamed.D.k(""), unnamed.D.k(""));			
		} catch( SQLException sqe) {
			LoggingFW.logError( 40000, this, sqe.getMessage(), sqe);
			resetReturnUrl();
		}
		
	}

}
