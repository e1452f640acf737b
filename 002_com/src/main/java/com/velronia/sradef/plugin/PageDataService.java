/*
 * Loads custom modules from a mappings file and fans calls out to them in load order. loadMappings
 * must run first; until then the module list is empty, so the lookups return null and filterValue
 * returns its input. Fan-out follows three patterns: first non-null answer wins (resolveRequest,
 * resolveList), a chain in which each module may rewrite the value (filterValue), or a broadcast
 * to every module (install, import, prepare and notify methods). Each module's exception is logged
 * and the loop moves on to the next module. getCustomValue and saveCustomValue read and write
 * ExCUSTOMCONFIG rows keyed by app name, site and parameter name.
 */
package com.velronia.sradef.plugin;

import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.db.ExCUSTOMCONFIG;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.model.ItemEntry;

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
 * Loads the custom modules listed in the mappings file and passes calls on to them.
 */
public class PageDataService extends XmlConfigDocument {
	
	/**
	 * Relative path, so java.io.File resolves it against the process working directory.
	 */
	private static final String configPath = "config/CustomMappings.xml";

	/**
	 * Iteration follows insertion order from the mappings file, not the order value stored on each
	 * entry.
	 */
	private List<ModuleEntry> modules = new ArrayList<ModuleEntry>(10);

	private static PageDataService instance = null;

	/**
	 * Lazily created on first call; the new instance holds no modules until loadMappings runs.
	 */
	public static PageDataService getInstance() {
		if (instance == null)
			instance = new PageDataService();
		return instance;
	}

	/**
	 * Goes to every loaded module with no isActive check; importData and prepareFiles work the
	 * same way.
	 */
	public void installFiles(List<File> uzBucket, List<File> dZipBucket) {
		for (int i = 0; i < modules.size(); i++) {
			try {
				modules.get(i).getModule().installFiles(uzBucket, dZipBucket);
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
	}

	public void importData(Connection conn, File dzipFile, String siteName, String extraParam) {
		for (int i = 0; i < modules.size(); i++) {
			try {
				modules.get(i).getModule().importData(conn, dzipFile, siteName, extraParam);
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}

	}

	/**
	 * First match wins: inactive modules are skipped, a null answer moves on, and the first
	 * non-null page is returned. With A inactive, B returning null and C returning "x", the result
	 * is "x" and later modules are not asked.
	 */
	public String resolveRequest(Connection conn, String pageName, String siteName, HttpServletRequest req) {
		for (int i = 0; i < modules.size(); i++) {
			try {
				if (modules.get(i).getModule().isActive()) {
					String aPageData = modules.get(i).getModule().renderPage(conn, pageName, "", siteName, req);
					if (aPageData != null) {
						return aPageData;
					}
				}
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		return null;
	}

	/**
	 * Chains active modules: each one sees the value as left by the previous one, and a null
	 * answer keeps it. With input "a", module 1 returning "b" and module 2 returning null, the
	 * result is "b".
	 */
	public String filterValue(Connection conn, int code, int op, long startTime, long endTime, String value, String siteName, HttpServletRequest req) {
		String aPageData = null;
		for (int i = 0; i < modules.size(); i++) {
			try {
				if (modules.get(i).getModule().isActive()) {
					// Arguments go by position: value fills the varName slot and siteName the
					// cmsContent slot of transformValue.
					aPageData = modules.get(i).getModule().transformValue(conn, code, op, startTime, endTime, value, siteName, req);
					if (aPageData != null) {
						value = aPageData;
					}
				}
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		return value;
	}

	public String getCustomValue(Connection conn, CustomModule cm, String siteName, String param, String defaultValue) {

		ExCUSTOMCONFIG result = new ExCUSTOMCONFIG(conn);
		// The lookup key is the module's app name, the site name and the parameter name; with no
		// matching row the caller's default is returned.
		if (result.fetchByPk(cm.getAppName(), siteName, param) == false) {
			return defaultValue;
		} else {
			return result.getPVALUE();
		}
	}

	/**
	 * Same first-non-null rule as resolveRequest, but asks fetchRows for rows; extra is passed as
	 * fetchRows' param.
	 */
	public List<String[]> resolveList(Connection conn, String siteName, String extra, HttpServletRequest req) {
		for (int i = 0; i < modules.size(); i++) {
			try {
				if (modules.get(i).getModule().isActive()) {
					List<String[]> aPageData = modules.get(i).getModule().fetchRows(conn, extra, siteName, req);
					if (aPageData != null) {
						return aPageData;
					}
				}
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		return null;
	}

	/**
	 * Reads the mappings file and loads the modules it lists.
	 * 
	 * @param items
	 */
	public boolean loadMappings(HashMap<String, ItemEntry> items) {

		// A missing file returns false before items or modules are touched.
		if ((new File(configPath)).exists() == false) {
			return false;
		}
		// readConfigFile fills the inherited document field that is read below.
		if (readConfigFile(configPath) == false) {
			return false;
		}
		try {

			// Only direct children of the root element are examined, and only element nodes with
			// the expected tag name become modules.
			NodeList list = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element) node;
					if (node.getNodeName().equals(StringDecoder.decode(""))) {
						ItemEntry ie = new ItemEntry();
						ie.setClassName(elem.getAttribute("class"));
						ie.setLabel(elem.getAttribute(StringDecoder.decode("")));
						ie.setCountFromText(elem.getAttribute(StringDecoder.decode("")));

						CustomModule cm = null;
						ModuleEntry pe = new ModuleEntry();
						try {
							// The class needs an accessible no-arg constructor and must implement
							// CustomModule; otherwise the exception is logged and only this entry
							// is skipped.
							cm = (CustomModule) Class.forName(ie.getClassName()).newInstance();
							cm.init();
							// init runs before isReady so the module can prepare itself; the
							// result becomes the item's enabled flag.
							ie.setEnabled(cm.isReady());
							// Items are keyed by label, so a repeated label replaces the earlier
							// item while modules keeps both entries.
							items.put(ie.getLabel(), ie);

							pe.setName(ie.getLabel());
							pe.setOrder(ie.getCount());
							pe.setModule(cm);
							modules.add(pe);
						} catch (Exception ex) {
							LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(),
									ex);
						}
					}
				}
			}
			// Returns true even when some entries failed to load.
			return true;
		} catch (Exception ex) {
			// Modules added before this failure stay in the list even though false is returned.
			LoggingFW.log(40000, this, ex.getMessage());

		}

		return false;
	}

	public void prepareFiles(Connection conn, File dZipFile, String siteName) {
		for (int i = 0; i < modules.size(); i++) {
			try {
				modules.get(i).getModule().prepareFiles(conn, dZipFile, siteName);
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
	}

	/** Make on constructor private */
	private PageDataService() {
	}

	public void notifySiteCopied(ExSITE newSite, ExSITE copy) {
		Connection conn = null;

		try {
			// With no pooled connection the failure is logged and no module is notified.
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
			return;
		}

		for (int i = 0; i < modules.size(); i++) {
			try {
				if (modules.get(i).getModule().isActive()) {
					modules.get(i).getModule().onSiteCopy(conn, newSite, copy);
				}
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}

		// Exceptions from each module are caught inside the loop, so they do not skip this
		// discard.
		ConnectionPool.getInstance().discard(conn);
	}

	public void notifyAppRemoved(String appName) {
		Connection conn = null;

		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
			return;
		}

		for (int i = 0; i < modules.size(); i++) {
			try {
				if (modules.get(i).getModule().isActive()) {
					// The app name is passed in cleanup's siteName slot.
					modules.get(i).getModule().cleanup(conn, appName);
				}
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		ConnectionPool.getInstance().discard(conn);

	}

	public void notifyAppInstalled(String appName) {
		Connection conn = null;

		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
			return;
		}

		for (int i = 0; i < modules.size(); i++) {
			try {
				// Entries without a module are skipped before isActive is called.
				if (modules.get(i).getModule() != null) {
					if (modules.get(i).getModule().isActive()) {
						modules.get(i).getModule().onInstall(conn, appName);
					}
				}
			} catch (Exception ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		ConnectionPool.getInstance().discard(conn);

	}

	/**
	 * Returns the modules that are active.
	 * 
	 * @return
	 */
	public List<ModuleEntry> getEnabledModules() {

		// A new list on each call, so callers can change it without altering modules; the
		// ModuleEntry objects themselves are shared.
		List<ModuleEntry> v = new ArrayList<ModuleEntry>(10);
		for (int i = 0; i < modules.size(); i++) {
			if (modules.get(i).getModule().isActive()) {
				v.add(modules.get(i));
			}
		}

		return v;
	}

	/**
	 * Works as an upsert: with no row for the key it inserts one, otherwise it updates only the
	 * value through post. SQL errors are logged and not thrown.
	 */
	public void saveCustomValue(Connection conn, CustomModule cm, String siteName, String param, String value) {

		ExCUSTOMCONFIG result = new ExCUSTOMCONFIG(conn);
		if (result.fetchByPk(cm.getAppName(), siteName, param) == false) {

			result.setAPPNAME(cm.getAppName());
			result.setPNAME(param);
			result.setPVALUE(value);
			// A blank site name such as "  " is stored as a null site name on insert.
			if (siteName == null || siteName.trim().length() == 0) {
				result.setSITENAME(null);
			} else {
				result.setSITENAME(siteName);
			}
			try {
				result.insert();
			} catch (SQLException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		} else {
			result.setPVALUE(value);
			try {
				result.post();
			} catch (SQLException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
	}

	

}
