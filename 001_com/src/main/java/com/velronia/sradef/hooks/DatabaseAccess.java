/*
 * Keeps one shared list of mapping providers built from config/CustomMappings.xml and forwards
 * events and lookups to them. Callers first get the single instance through getInstance.
 * loadMappings then fills the list, and before that the forwarding methods have no provider to
 * call. Event methods notify providers in list order and log a provider's failure so the rest
 * still run. resolveMapping and resolveList stop at the first enabled provider that answers, while
 * resolveValue chains every answer. applyMapping and lookupMapping skip the providers and read or
 * write mapping rows directly through SqlRecord, keyed by the provider's name.
 */
package com.velronia.sradef.hooks;

import com.velronia.common.config.AbstractConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.model.Attribute2;
import com.velronia.sradef.records.Session2;
import com.velronia.sradef.records.SqlRecord;
import com.velronia.pool.ConnectionPool;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Loads the mapping providers declared in config/CustomMappings.xml and 
 * forwards calls to them. 
 */
public class DatabaseAccess extends AbstractConfig {
	

	private static final String CONFIG_PATH = "config/CustomMappings.xml";
	/**
	 * Holds providers in the order their elements appear in the file. loadMappings only appends,
	 * so a second successful call adds a further entry for each element.
	 */
	private List<ProviderEntry> providers = new ArrayList<ProviderEntry>(10);
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static DatabaseAccess instance = null;
	
	private DatabaseAccess() {}


	/**
	 * Passes the file listings taken before and after a change to every provider
	 */
	public void onFilesChanged(List<File> listingBefore, List<File> listingAfter) {
		// Every provider gets this event, whether or not it is enabled; an exception from one is
		// logged and the loop moves on to the next.
		for (int i=0; i<providers.size(); i++) {
			try {
				providers.get(i).getProvider().syncFiles(listingBefore, listingAfter);
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Inserts or updates one row identified by provider name, scope and key. A new row stores key
	 * as its value and value as its description, while an existing row only gets its description
	 * replaced. SQL failures are logged and not thrown, so the caller cannot tell whether the
	 * write happened.
	 */
	public void applyMapping(Connection conn, MappingProvider provider, String scopeId, String key, String value) {
		
		SqlRecord sr = new SqlRecord(conn);
		if (!sr.recordExists(provider.getName(), scopeId, key)) {
			sr.setKey(provider.getName());
			sr.setValue(key);
			sr.setDescription(value);
			
			// A null or blank scope is saved as a null sub key, so "  " trims to length 0 and is
			// stored the same as no scope.
			if (scopeId == null || scopeId.trim().length() == 0)
				sr.setSubKey(null);
			else
				sr.setSubKey(scopeId);
			
			try {
				sr.insert();
			}
			catch (SQLException e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
		else {
			sr.setDescription(value);
			try {
				sr.update();
			}
			catch (SQLException e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Borrows a pooled connection and calls prepare on each non-null, enabled provider. If no
	 * connection can be had, it logs the error and returns without calling any provider.
	 */
	public void onRemove(String type) {
		Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return;
		}
		
		for (int i=0; i<providers.size(); i++) {
			
			try {
				if (providers.get(i).getProvider() != null && providers.get(i).getProvider().isEnabled()) {
					providers.get(i).getProvider().prepare(conn, type);
				}
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
		
		// Reached after the loop because every provider failure is caught inside it, so the
		// connection goes back to the pool.
		ConnectionPool.getInstance().releaseConnection(conn);
	}
	
	
	/**
	 * Returns a new list of the enabled entries only; the entries are the shared ones, so changing
	 * one changes the registry.
	 */
	public List<ProviderEntry> getProviders() {
		List<ProviderEntry> result = new ArrayList<ProviderEntry>(10);
		for (int i=0; i<providers.size(); i++) {
			if (providers.get(i).getProvider().isEnabled())
				result.add(providers.get(i));
		}
		return result;
	}
	
	
	/**
	 * Returns defaultValue when no row matches the provider name, scope and key; otherwise returns
	 * the value the record object holds after the existence check.
	 */
	public String lookupMapping(Connection conn, MappingProvider provider, String scopeId, String key, String defaultValue) {
		SqlRecord sr = new SqlRecord(conn);
		
		if (!sr.recordExists(provider.getName(), scopeId, key)) {
			return defaultValue;
		}
		return sr.getValue();
	}
	
	
	/**
	 * Asks enabled providers in list order and returns the first non-null answer. A provider that
	 * throws is logged and skipped, and null means no provider answered.
	 */
	public String resolveMapping(Connection conn, String type, String scopeId, HttpServletRequest request) {
		String result;
		for (int i=0; i<providers.size(); i++) {
			try {
				if (providers.get(i).getProvider().isEnabled()) {
					result = providers.get(i).getProvider().resolve(conn, type, "", scopeId, request);
					
					if (result != null) {
						return result;
					}
				}
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
		
		return null;
	}	
	

	/**
	 * Uses the same connection handling as onRemove, but calls remove on each enabled provider.
	 */
	public void onUpdate(String type) {
		Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return;
		}
		
		for (int i=0; i<providers.size(); i++) {
			
			try {
				if (providers.get(i).getProvider().isEnabled()) {
					providers.get(i).getProvider().remove(conn, type);
				}
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}			
		}
		
		ConnectionPool.getInstance().releaseConnection(conn);		
	}
	
	
	/**
	 * Instantiates the providers declared in the configuration file and registers
	 * them in the given map. Returns false if the file is missing or cannot be read
	 */
	public boolean loadMappings(HashMap<String, Attribute2> allMappingProviders) {
		
		// Check if the configuration file exists
		File configFile = new File(CONFIG_PATH); 
		// The path is relative, so it resolves against the process working directory; a missing
		// file returns false and adds no provider.
		if (! configFile.exists() ) {
			return false;
		}
		
		// Open the *.xml config file
		if (!loadDocument(CONFIG_PATH)) {
			return false;
		}
		
		try {
			NodeList list = document.getDocumentElement().getChildNodes();
			// Only element children of the root are read; text and comment nodes between them are
			// skipped.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					
					if (node.getNodeName().equals(StringDecoder.decode(""))) {
						Attribute2  map  = new Attribute2();
						map.setDescription(element.getAttribute("class"));	
						map.setText(element.getAttribute(StringDecoder.decode("")));
						map.setCountFromText(element.getAttribute(StringDecoder.decode("")));

						// Try to create an instance of this class. If we cannot then skip it  
						MappingProvider mp = null;
						ProviderEntry entry = new ProviderEntry();

						try {
							// The class attribute must name a MappingProvider that has a public
							// no-argument constructor. Any failure here, including a wrong type,
							// goes to the catch below and skips only this element.
							mp = (MappingProvider) Class.forName(map.getDescription()).newInstance();							
							mp.reset();
							
							// The map entry is keyed by the element's text, so a later element
							// with the same text replaces the earlier attribute.
							map.setSubscribed(mp.isSubscribed());
							
							allMappingProviders.put(map.getText(), map);
							
							entry.setKey(map.getText());
							// The order is stored on the entry, but the list stays in file order
							// because entries are only appended.
							entry.setOrder(map.getCount());
							entry.setProvider(mp);
							providers.add(entry);
						}
						catch (Exception e) {
							LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
						}						
					}
				}
			}
		}
		catch (Exception e) {
			// Returns false if walking the document fails, yet providers already appended stay
			// registered.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	}
	
	
	/**
	 * Like onFileAdded, this reaches every provider whether or not it is enabled. It uses the
	 * caller's connection, which is not released here.
	 */
	public void onFileStored(Connection conn, File srcFile, String type, String userFriendlyName) {
		for (int i=0; i<providers.size(); i++) {
			try {
				providers.get(i).getProvider().storeAs(conn, srcFile, type, userFriendlyName);
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}		
	}	
	
	public void onFileAdded(Connection conn, File srcFile, String type) {
		for (int i=0; i<providers.size(); i++) {
			try {
				providers.get(i).getProvider().store(conn, srcFile, type);
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
	}	
	

	
	

	/**
	 * Returns the first non-null row list from an enabled provider, passing scopeId and type to
	 * listRows in that order; returns null when no provider answers.
	 */
	public List<String[]> resolveList(Connection conn, String type, String scopeId, HttpServletRequest request) {
		List<String[]> resultRows;
		for (int i=0; i<providers.size(); i++) {
			try {
				if (providers.get(i).getProvider().isEnabled()) {
					resultRows = providers.get(i).getProvider().listRows(conn, scopeId, type, request);
					
					if (resultRows != null) {
						return resultRows;
					}
				}
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
		
		return null;
	}


	/**
	 * Borrows a pooled connection and asks each enabled provider to copy from src to dst, logging
	 * any failure and continuing.
	 */
	public void onMove(Session2 src, Session2 dst) {

		Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		}
		catch (SQLException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return;
		}
		
		for (int i=0; i<providers.size(); i++) {
			
			try {
				if (providers.get(i).getProvider().isEnabled()) {
					providers.get(i).getProvider().copy(conn, src, dst);
				}
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
		
		ConnectionPool.getInstance().releaseConnection(conn);		
	}	
	
	
	/**
	 * Chains enabled providers: each non-null result replaces op and is passed as op to the next
	 * provider. For example, with op "a", if the first provider returns "b" and the second returns
	 * null, the result is "b". If no provider answers, the original op comes back.
	 */
	public String resolveValue(Connection conn, int uRef, int pRef, long bill, long rev, String op, String msg, HttpServletRequest request) {
		String result;
		for (int i=0; i<providers.size(); i++) {
			try {
				if (providers.get(i).getProvider().isEnabled()) {
					result = providers.get(i).getProvider().process(conn, uRef, pRef, bill, rev, op, msg, request);
					
					if (result != null) {
						op = result;
					}
					
				}
			}
			catch (Exception e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
			}
		}
		
		return op;
	}	
	
	
	/**
	 * Creates the instance on the first call; nothing here loads providers.
	 */
	public static DatabaseAccess getInstance() {
		if (instance == null)
			instance = new DatabaseAccess();
		return instance;
	}
}
