/*
 * Lists, adds or removes host names tied to a site, choosing the action from a request parameter.
 * Add and remove change rows through ExDOMAINS or DomainList and then call listDomains.
 * listDomains loads the rows, filters and sorts the host names, stores them with display flags as
 * request attributes and dispatches to a JSP. The site name from SiteManager sets the scope: when
 * it is empty, all rows are loaded and the page is in admin mode.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.AppConfig;
import com.velronia.sradef.backup.RequestUtil;
import com.velronia.sradef.db.DomainList;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainListAction extends RequestHelper {
	/**
	 * A site whose list has fewer names than this is marked hidden; the value is also passed to
	 * the page.
	 */
	private static int MIN_DOMAINS = 3;
	
	@Override
	public boolean handle() {
		String command = request.getParameter( unnamed.D.k(""));
		
		RequestUtil.applyEncoding(request, unnamed.D.k(""));
		// A missing or empty command lists the names; an unknown command shows an error; each
		// branch returns true.
		if( command == null || command.isEmpty()) {
			listDomains();
		} else if( command.equals( unnamed.D.k(""))) {
			addDomain();
		} else if( command.equals( unnamed.D.k(""))) {
			removeDomain();
		} else {
			displayError( unnamed.D.k(""), unnamed.D.k(""));
			return true;
		}

		return true;
	}

	private void removeDomain() {
		String siteHeader = SiteManager.getInstance().getSiteName(request);
		String domain = request.getParameter( unnamed.D.k(""));
		if( domain == null || domain.isEmpty()) {
			listDomains();
			return;
		}
		
		try {
			if( siteHeader != null && !siteHeader.isEmpty()) { // This domain is in domain list. Just delete it
				ExDOMAINS record = new ExDOMAINS(dbConnection);
				if( record.fetchBySiteNameAndHost( siteHeader, domain)) {
					record.delete();
				}
				
			} else { 
				// Without a site name, every row matched by the condition on the quoted domain is
				// deleted.
				DomainList rsa = new DomainList(dbConnection);
				int count = rsa.loadWhere( unnamed.D.k("") + quoteLiteral( domain) + "");
				// The count check lets the do/while run only when at least one row was loaded.
				if( count > 0) {
					do {
						rsa.current().delete();
					} while( rsa.next());
				} 
				
			}			
		} catch (SQLException e) {
			// A SQL failure is only logged, and the list is shown anyway.
			LoggingFW.logError( 40000, this, e.getMessage(), e);
		}
		listDomains();
	}

	private void listDomains() {
		String siteHeader = SiteManager.getInstance().getSiteName(request);
		DomainList rsa = new DomainList(dbConnection);
		if( siteHeader == null) siteHeader = "";			// Never allow it to be null
		
		List<String> domains = new ArrayList<String>();
		try {
			// An empty site name loads every row; otherwise the rows are filtered by a condition
			// on the quoted site name.
			int count = siteHeader.isEmpty() ?rsa.load() :rsa.loadWhere( unnamed.D.k("") + quoteLiteral( siteHeader) + "");
			if( count > 0) {
				do {
					ExDOMAINS rec = rsa.current();
					if( !siteHeader.isEmpty()) {
						// For a site, null host names are skipped, and names ending in the
						// configured suffix are dropped whatever their case.
						if( rec.getHOSTNAME() != null) {						
							// Skip domains ending with the configured domain suffix
							if( rec.getHOSTNAME().toLowerCase().endsWith( AppConfig.getInstance().getDomainSuffix().toLowerCase()))
								continue;
							
							domains.add( rec.getHOSTNAME().toLowerCase());
						}
					} else
						domains.add( rec.getHOSTNAME().toLowerCase());
				} while( rsa.next());
			}
		} catch (SQLException e) {
			LoggingFW.logError( 40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}	
		
		
		// Names were lowercased before this, so the sort does not depend on their case.
		Collections.sort( domains);
		
		boolean v_isAdmin = siteHeader.isEmpty();
		boolean c_hideList = false; 
		// Admin mode is always hidden; a site with 2 names gives 2 < 3, so its list is hidden too.
		if( siteHeader.isEmpty() || domains.size() < MIN_DOMAINS)
			c_hideList = true;
		
		request.setAttribute(unnamed.D.k(""), domains);
		request.setAttribute( unnamed.D.k(""), v_isAdmin);
		request.setAttribute( unnamed.D.k(""), c_hideList);
		request.setAttribute( unnamed.D.k(""), MIN_DOMAINS);
		request.setAttribute( unnamed.D.k(""), siteHeader+unnamed.D.k("")+AppConfig.getInstance().getDomainSuffix());
		
		if( siteHeader == null || siteHeader.isEmpty())
			request.setAttribute( unnamed.D.k(""), unnamed.D.k(""));
		else
			request.setAttribute( unnamed.D.k(""), siteHeader);
		
		dispatchToJsp( unnamed.D.k(""));
	}

	/**
	 * Doubles backslashes and single quotes, so O'B\x becomes O''B\\x; a null value stays null.
	 */
	private static String quoteLiteral( String value) {
		if( value == null) return null;
		return value.replace( "\\", "\\\\").replace( "'", "''");
	}

	private void addDomain() {
		String siteHeader = SiteManager.getInstance().getSiteName(request);
		String domain = request.getParameter( unnamed.D.k(""));
		if( domain == null || domain.isEmpty()) {
			listDomains();
			return;
		}
		
		if( siteHeader == null || siteHeader.isEmpty())
			siteHeader = request.getParameter( unnamed.D.k("")); // Owner comes from the request when no site header is present
		
		ExDOMAINS rec = new ExDOMAINS( dbConnection);
		// The creation time comes from the server clock, and the list is shown again after the
		// insert.
		rec.setCREATEDON(new Timestamp(System.currentTimeMillis()));
		rec.setHOSTNAME( domain);
		rec.setSITENAME( siteHeader);
		rec.insert();
		listDomains();
	}
}
