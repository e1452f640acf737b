/*
 * Builds the status page by running four checks in a fixed order and forwarding to a JSP with
 * their results as request attributes. handle lets the parent handler run, may reconfigure web
 * ports on request, then calls the checks. Each check can short-circuit when a certain request
 * parameter is present, setting placeholder attributes without contacting the firewall manager,
 * version check, account URL or mailer. The firewall and configuration singletons supply the data,
 * and no check result changes the control flow in handle.
 */
package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.util.IntListConfig;
import com.velronia.wefmanager.firewall.FirewallManager;
import com.velronia.wefmanager.handler.SynaManHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.net.mail.MailUtil;

import unnamed.SyBaseServlet;

import java.util.List;

public class StatusPage extends SynaManHandler {

	
	/**
	 * Returns false only for port status 4 or 2, each after appending a message; status 3 appends
	 * a message but still passes, any other status passes silently, and an id of zero or less is
	 * never checked.
	 */
	private boolean checkStatus(StringBuffer err, int acctId) {
		if( acctId > 0 ) {
			int status = FirewallManager.getInstance().checkPort(acctId);
			if( status == 3 ) {
				err.append(SyBaseServlet.decode("")).append(acctId).append(
						SyBaseServlet.decode("")
						);
			}else if( status == 4) {
				err.append(SyBaseServlet.decode("")).append(acctId).append(
					SyBaseServlet.decode("")
						);
				return false;
			}else if( status == 2) {
				err.append(SyBaseServlet.decode("")).append(acctId).append(
					SyBaseServlet.decode("")
						);
				return false;
			}
		}
		return true;
	}
	
	
	private boolean checkSetupState() {
		// With the parameter present the version check is skipped and true is returned.
		if( request.getParameter(SyBaseServlet.decode("")) != null ) {
			request.setAttribute(SyBaseServlet.decode(""), "");
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			return true;
		}
		try {
			if( VersionManager.getInstance().checkForNewVersion() ) {
				request.setAttribute(SyBaseServlet.decode(""), "");
			}else {
				request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			}
		}catch( VelroniaException p ) {
			LoggingFW.logException(40000, this, SyBaseServlet.decode("") + p.getMessage(), p);
			request.setAttribute(SyBaseServlet.decode(""), "");
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			return false;
		}
		request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
		return true;
	}
	
	
	private void loadAccountStatus() {
	
		if( request.getParameter(SyBaseServlet.decode("")) != null ) {
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			
			return;
		}
		
		int firewallsetup = FirewallManager.getInstance().isFirewallEnabled();
		// Codes 100, 1 and 200 all count as set up, but the port checks below run only for code 1.
		if( firewallsetup == 100 || firewallsetup == 1 || firewallsetup == 200 ) {
			request.setAttribute(SyBaseServlet.decode(""), SyBaseServlet.decode(""));
		}else {
			request.setAttribute(SyBaseServlet.decode(""), "");
		}
		
		String verify = SyBaseServlet.decode("");
		StringBuffer err = new StringBuffer();
		// All three checks always run, so err gathers messages for every warned or failing port,
		// while verify only changes when at least one check fails.
		if( firewallsetup == 1 ) {
			if( !this.checkStatus( err, AppConfig.getInstance().getIntValue( "", -1))) {
				verify = SyBaseServlet.decode("");
			}
			if( !this.checkStatus( err, AppConfig.getInstance().getIntValue( "", -1))) {
				verify = SyBaseServlet.decode("");
			}
			if( !this.checkStatus( err, AppConfig.getInstance().getIntValue( "", -1))) {
				verify = SyBaseServlet.decode("");
			}
		}	
		
		request.setAttribute(SyBaseServlet.decode(""), "" + verify );
		request.setAttribute(SyBaseServlet.decode(""), err);
		
	}

	
	private void checkAccounts() {
		String lihome = AppConfig.getInstance().getStringValue( "", "");
		StringBuffer buff = new StringBuffer();
		
		// A missing setting reads as -1, which keeps that id out of the query string below.
		int focus = AppConfig.getInstance().getIntValue( "", -1 );
		int cadb = AppConfig.getInstance().getIntValue( "", -1 );
		int ldap = AppConfig.getInstance().getIntValue( "", -1 );
		// Status 0 means not checked; it is kept when the short-circuit parameter is present or no
		// id is positive.
		int status_cadb = 0;
		int status_focus = 0;
		int status_ldap = 0;
		if( request.getParameter(SyBaseServlet.decode("")) != null ) {
			request.setAttribute(SyBaseServlet.decode(""), status_ldap + "");
			request.setAttribute(SyBaseServlet.decode(""), status_cadb + "");
			request.setAttribute(SyBaseServlet.decode(""), status_focus + "");
			request.setAttribute( "", ldap);
			request.setAttribute( "", cadb);
			request.setAttribute( "", focus);
			return;
		}
		// Positive ids are joined with a separator; for example ldap 5, cadb -1 and focus 7 give
		// 5, separator, 7.
		if( ldap > 0 ) {
			buff.append(ldap);
		}
		if( cadb > 0 ) {
			if( buff.length() > 0 ) {
				buff.append(SyBaseServlet.decode(""));
			}
			buff.append(cadb);
		}
		if( focus > 0 ) {
			if( buff.length() > 0 ) {
				buff.append(SyBaseServlet.decode(""));
			}
			buff.append(focus);
		}
		if( buff.length() > 0 ) {
			String url = lihome + SyBaseServlet.decode("") + buff.toString();
			try {
				// The fetched text is parsed as integers; an id found in that list gets status 1,
				// any other id, including a -1 setting, gets 2.
				String content = FileUtil2.fetchUrl(url, 30000);
				IntListConfig list = new IntListConfig(content);
				List approved = list.parseIntegers();
				if( approved.contains(ldap)) { status_ldap=1; }else { status_ldap=2; }
				if( approved.contains(cadb)) { status_cadb=1; }else { status_cadb=2; }
				if( approved.contains(focus)) { status_focus=1; }else { status_focus=2; }
			}catch( Throwable t ) {
				LoggingFW.log(40000, this, t.getMessage());
				status_ldap=3;
				status_cadb=3;
				status_focus=3;
			}
		}
		
		request.setAttribute(SyBaseServlet.decode(""), status_ldap + "");
		request.setAttribute(SyBaseServlet.decode(""), status_cadb + "");
		request.setAttribute(SyBaseServlet.decode(""), status_focus + "");
		request.setAttribute( "", ldap);
		request.setAttribute( "", cadb);
		request.setAttribute( "", focus);
	}


	private void verifyCredentials() {
	
		int status = 0;
		String error = "";
	
		String uid = AppConfig.getInstance().getStringValue( "");
		if( request.getParameter(SyBaseServlet.decode("")) != null ) {
			request.setAttribute(SyBaseServlet.decode(""), status+ "");
			request.setAttribute(SyBaseServlet.decode(""), error);
			request.setAttribute("", uid);
			return;
		}
		
		MailUtil decoder = getMailer(SyBaseServlet.decode(""));
		String sub = SyBaseServlet.decode("");
		String to = SyBaseServlet.decode("");
		try {
			// An exception with error code 1 gives status 1, any other code 2; the message is kept
			// for the page.
			decoder.appendMessage(uid, "", "", sub , to);
		}catch( VelroniaException p ) {
			if( p.getErrorCode() == 1 ) {
				status = 1;
			}else {
				status = 2;
			}
			error = p.getMessage();
		}
		
		// The second attempt runs only after the first succeeds, with a different configured id
		// that then replaces uid in the attribute; success gives 100, failure 3.
		if( status == 0 ) {
			uid = AppConfig.getInstance().getStringValue( SyBaseServlet.decode(""), SyBaseServlet.decode(""));
			try {
				decoder.appendMessage(uid, "", "", sub , to);
				status = 100;
			}catch( VelroniaException p ) {
				status = 3;
				error = p.getMessage();
			}
		}
		
		request.setAttribute(SyBaseServlet.decode(""), status+ "");
		request.setAttribute(SyBaseServlet.decode(""), error);
		request.setAttribute("", uid);
	}
	
	
	@Override
	public boolean handle() {

		// The parent handler runs first; its return value is not used.
		super.handle();
		
		String dosync = request.getParameter(SyBaseServlet.decode(""));
		if( dosync != null && dosync.equals(SyBaseServlet.decode("")) ) {
			FirewallManager.getInstance().configureWebPorts();
		}
		this.checkSetupState();
		this.checkAccounts();
		this.verifyCredentials();
		this.loadAccountStatus();

		this.dispatchToJsp(SyBaseServlet.decode(""));
		return true;
	}
	
}
