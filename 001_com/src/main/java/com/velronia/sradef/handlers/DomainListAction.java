package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.AppConfig;
import com.velronia.sradef.backup.RequestUtil;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.records.RecordStoreAdapter;
import com.velronia.sradef.records.TimedRecord;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainListAction extends BaseHandler {
	private static int MIN_DOMAINS = 3;
	
	@Override
	public boolean execute() {
		String command = request.getParameter( unnamed.D.k(""));
		
		RequestUtil.applyEncoding(request, unnamed.D.k(""));
		if( command == null || command.isEmpty()) {
			listDomains();
		} else if( command.equals( unnamed.D.k(""))) {
			addDomain();
		} else if( command.equals( unnamed.D.k(""))) {
			removeDomain();
		} else {
			setAlertAndRedirect( unnamed.D.k(""), unnamed.D.k(""));
			return true;
		}

		return true;
	}

	private void removeDomain() {
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		String domain = request.getParameter( unnamed.D.k(""));
		if( domain == null || domain.isEmpty()) {
			listDomains();
			return;
		}
		
		try {
			if( siteHeader != null && !siteHeader.isEmpty()) { // This domain is in domain list. Just delete it
				TimedRecord record = new TimedRecord(connection);
				if( record.loadByKey( siteHeader, domain)) {
					record.delete();
				}
				
			} else { 
				RecordStoreAdapter rsa = new RecordStoreAdapter(connection);
				int count = rsa.count( unnamed.D.k("") + quoteLiteral( domain) + "");
				if( count > 0) {
					do {
						rsa.next().delete();
					} while( rsa.hasNext());
				} 
				
			}			
		} catch (SQLException e) {
			LoggingFW.logError( 40000, this, e.getMessage(), e);
		}
		listDomains();
	}

	private void listDomains() {
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		RecordStoreAdapter rsa = new RecordStoreAdapter(connection);
		if( siteHeader == null) siteHeader = "";			// Never allow it to be null
		
		List<String> domains = new ArrayList<String>();
		try {
			int count = siteHeader.isEmpty() ?rsa.countAll() :rsa.count( unnamed.D.k("") + quoteLiteral( siteHeader) + "");
			if( count > 0) {
				do {
					TimedRecord rec = rsa.next();
					if( !siteHeader.isEmpty()) {
						if( rec.getDomain() != null) {						
							// Skip domains ending with the configured domain suffix
							if( rec.getDomain().toLowerCase().endsWith( AppConfig.getInstance().getDomainSuffix().toLowerCase()))
								continue;
							
							domains.add( rec.getDomain().toLowerCase());
						}
					} else
						domains.add( rec.getDomain().toLowerCase());
				} while( rsa.hasNext());
			}
		} catch (SQLException e) {
			LoggingFW.logError( 40000, this, e.getMessage(), e);
			resetReturnUrl();
			return;
		}	
		
		
		Collections.sort( domains);
		
		boolean v_isAdmin = siteHeader.isEmpty();
		boolean c_hideList = false; 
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
		
		redirectTo( unnamed.D.k(""));
	}

	private static String quoteLiteral( String value) {
		if( value == null) return null;
		return value.replace( "\\", "\\\\").replace( "'", "''");
	}

	private void addDomain() {
		String siteHeader = SiteManager.getInstance().readHeaderFor(request);
		String domain = request.getParameter( unnamed.D.k(""));
		if( domain == null || domain.isEmpty()) {
			listDomains();
			return;
		}
		
		if( siteHeader == null || siteHeader.isEmpty())
			siteHeader = request.getParameter( unnamed.D.k("")); // Owner comes from the request when no site header is present
		
		TimedRecord rec = new TimedRecord( connection);
		rec.setCreated(new Timestamp(System.currentTimeMillis()));
		rec.setDomain( domain);
		rec.setOwner( siteHeader);
		rec.save();
		listDomains();
	}
}
