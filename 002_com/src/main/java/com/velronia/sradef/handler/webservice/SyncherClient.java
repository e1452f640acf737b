package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.util.SradefFileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/** 
 * Manages the syncher's behavior 
 * 
 */
public class SyncherClient extends XmlConfigDocument {
	
	public static String getPrimaryServer() {
    	String out = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
    	if ( out.length() == 0) return null;
    	String portNumber = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
    	if ( portNumber.length() > 0) {
    		out += StringDecoder.decode("") + portNumber;
    	}

    	return StringDecoder.decode("") + out + "";
    }
	
	public void fetchTemplateDetails(String xml, StringBuffer applicationTitle, StringBuffer visualFrameworkTitle, StringBuffer startUpPage, StringBuffer version, List<String> icons) {
    	if ( !readConfig(FileUtil2.toInputStream(xml)) ) {
    		// Error reading config file
    		LoggingFW.log(40000, this, StringDecoder.decode(""));
    	}

    	// Get the details of the template
    	applicationTitle.append(getEmbeddedNodeValue(StringDecoder.decode("")));
    	visualFrameworkTitle.append(getEmbeddedNodeValue(StringDecoder.decode("")));
    	startUpPage.append(getEmbeddedNodeValue(StringDecoder.decode("")));
    	version.append(getEmbeddedNodeValue(StringDecoder.decode("")));
    	
    	// Loop through the icons
		NodeList nodes = goDeepAndGetElementNode(StringDecoder.decode(""), 3).getChildNodes();
		for (int j = 0; j < nodes.getLength(); j++) {
			Node subNode = nodes.item(j);
			if (subNode.getNodeType() == Node.ELEMENT_NODE) {
				icons.add(getEmbeddedNodeValue(subNode));
			}
		}
	}
	
	/**
	 * The ExCATEGORY list has a synthetic list including a remote category ID. This method looks in that list
	 * and tries to find the local category which matches the remote category ID
	 *  
	 * @param categoryList list of synced categories
	 * @param parentId remote category ID
	 * @return the local category ID, or -1 if none matches
	 */
	private int findLocalCategoryId(List<CategorySyncHolder> categoryList, int parentId) {
		if (parentId == -1) return -1;
		for ( int j =0; j < categoryList.size(); j++) {
			CategorySyncHolder categorySyncHolder =  categoryList.get(j);
			if (categorySyncHolder.getRemote().getCATID().intValue() == parentId) {
				return categorySyncHolder.getLocal().getCATID();
			}
		}
		return -1;
	}
	
	/**
	 * Returns a list of templates from the central server based on the parameters defined in the application config.  
	 * 
	 * @param templates list that receives the templates
	 * @return false if the templates could not be fetched or read
	 */
	public boolean loadRemoteTemplates(List<Template> templates) {
		String xml;
		try {
			xml = FileUtil2.fetchUrl( getPrimaryServer() + StringDecoder.decode(""));
		} catch (VelroniaException sye) {
			LoggingFW.log(40000, this, sye.getMessage(), sye);
			return false;
		}
    	if ( readConfig(FileUtil2.toInputStream(xml)) == false ) {
    		LoggingFW.log(40000, this, StringDecoder.decode(""));
    		return false;
		}

    	NodeList nodes =  document.getDocumentElement().getChildNodes();
		for (int j = 0; j < nodes.getLength(); j++) {
			
			Node node =  nodes.item(j);
			if ( node.getNodeType() != Node.ELEMENT_NODE) continue;
			
			if ( !node.getNodeName().equals( StringDecoder.decode(""))) continue;
			
			// Save the template information
			Template template = new Template();
			template.setLocal(false);
			template.setMainCategory(getEmbeddedNodeValue(node, StringDecoder.decode("")));
			template.setSubCategory(getEmbeddedNodeValue(node, StringDecoder.decode("")));
			template.setTemplateName(getEmbeddedNodeValue(node, ""));
			template.setDirectory( new File( getEmbeddedNodeValue(node, StringDecoder.decode(""))));
			templates.add(template);
			LoggingFW.log(10000, this, StringDecoder.decode("") +  template.getTemplateName() + StringDecoder.decode(""));
		}
		return true;
	}
	
	/**
	 * Ensures that the parent for a specific category is valid.
	 *  
	 * @param categoryList List of new categories 
	 * @param category this category should be already in 'categoryList' and this is where we are trying to set the other two fields
	 * @param index Index of the 'category' in the categoryList
	 * @return true if we were successful
	 */
	private boolean linkCategoryParent(List<CategorySyncHolder> categoryList, ExCATEGORY category, int index) {
		int parentId = categoryList.get(index).getRemote().getPARENTID();
		for (int j = 0; j < categoryList.size(); j++) {
			if ( categoryList.get(j).getRemote().getCATID().intValue() == parentId) {
				category.setPARENTID(categoryList.get(j).getLocal().getCATID()); // What if parent is also new to us?
				category.setPARENTTREE(categoryList.get(j).getLocal().getPARENTTREE() + StringDecoder.decode("") + category.getPARENTID().toString());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fixes the category IDs and Parent Tree of remotely inserted categories.
	 * 
	 * @param c Connection
	 * @param categoryList list of synced categories
	 * @return always true
	 */
	public boolean fixCategories(Connection c, List<CategorySyncHolder> categoryList) {
		for ( int j =0; j < categoryList.size(); j++) {
			if ( categoryList.get(j).getLocal() != null) continue;

			ExCATEGORY category = new ExCATEGORY(c);
			category.setDESCRIPTION(categoryList.get(j).getRemote().getDESCRIPTION());
			category.setSITENAME(categoryList.get(j).getRemote().getSITENAME());
			if ( categoryList.get(j).getRemote().getPARENTID().intValue() == -1) {
				category.setPARENTID(categoryList.get(j).getRemote().getPARENTID());
				category.setPARENTTREE(categoryList.get(j).getRemote().getPARENTTREE());	    					
			} else {
				if ( !linkCategoryParent(categoryList, category, j) ) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + category.getDESCRIPTION());
					continue;
				}
			}

			try {
				category.insert();
				LoggingFW.log(20000, this, StringDecoder.decode("") + category.getDESCRIPTION() + StringDecoder.decode("") + category.getPARENTID() + StringDecoder.decode("") + category.getPARENTTREE() );
			} catch (SQLException sqle) {
				LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			}
			category.setReadOnly();
			categoryList.get(j).setLocal(category);
		}
		return true;
	}
	
	/**
	 * Downloads the images listed in the XML from the primary server when the local copy is missing or older.
	 * 
	 * @param c Connection
	 * @param siteName Site Name
	 * @param xml XML listing the images
	 * @return false if the xml could not be read
	 */
	public boolean downloadImages(Connection c, String siteName, String xml) {
		if ( readConfig(FileUtil2.toInputStream(xml)) == false ) {
    		LoggingFW.log(40000, this, StringDecoder.decode(""));
    		return false;
		}

    	NodeList nodes =  document.getDocumentElement().getChildNodes();
		for (int j = 0; j < nodes.getLength(); j++) {
			
			Node node =  nodes.item(j);
			if ( node.getNodeType() != Node.ELEMENT_NODE) continue;
						
			Element eleNode = (Element) node;
			if ( !node.getNodeName().equals( "")) continue;

			String path = eleNode.getAttribute("");
			long lastModified = Long.parseLong( eleNode.getAttribute(StringDecoder.decode("")));

			String targetFolder = new FileUpload().getUploadPathForAnySite("", siteName);
			String targetFileName = path.substring( path.lastIndexOf('/'));

			// Check the timestamp. If the remote file is newer, download it again
			File f = new File( targetFolder + targetFileName );
			if ( !isDirectlyInside(new File( targetFolder + "/"), f)) {
				LoggingFW.log(40000, this, "Image path outside of the upload folder: " + path);
				continue;
			}
			if ( !f.exists() || f.lastModified() < lastModified) {
				if ( !HttpFetcher.downloadToPath( f.getAbsolutePath(), getPrimaryServer() + path)) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + getPrimaryServer() + path);
				} 
			}
		}
		return true;
	}

	private static boolean isDirectlyInside(File folder, File f) {
		try {
			File parent = f.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(folder.getCanonicalFile());
		} catch (IOException ioe) {
			return false;
		}
	}
	
	public boolean fixPages(String wsUrl, Connection connection, String siteName, List<CategorySyncHolder> c, List<PageSyncHolder> pages) throws VelroniaException {
		for ( int i = 0; i < pages.size(); i++) {
			
			// Fetch the page
			String xml = wsUrl + StringDecoder.decode("") + pages.get(i).getRemoteId();
			xml = FileUtil2.fetchUrl(xml);
			if ( readConfig(FileUtil2.toInputStream(xml)) == false ) {
	    		LoggingFW.log(40000, this, StringDecoder.decode("") + pages.get(i).getRemoteId());
	    		return false;
			}

			// Get the page attributes
	    	String subject = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String content = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String keyword = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String description = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String category = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String actualTargetName = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String translationLanguage = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	String lastModified = getEmbeddedNodeValue(StringDecoder.decode(""));
	    	if ( translationLanguage != null && translationLanguage.trim().length() == 0) translationLanguage = null;
	    	if ( keyword != null && keyword.trim().length() == 0) keyword = null;
	    	if ( description != null && description.trim().length() == 0) description = null;

	    	// Insert/Update page		
	    	ExMAPPING mapping = new ExMAPPING(connection);
	    	try {
	    		if ( pages.get(i).isNew() || mapping.fetchByShortName(actualTargetName, siteName)) {
	    			mapping.setCATID(new Integer( findLocalCategoryId(c, Integer.parseInt(category))));
	    			mapping.setDESCRIPTION(description);
	    			mapping.setKEYWORD(keyword);
	    			mapping.setLASTMODIFIED(new Timestamp(Long.parseLong(lastModified)));
	    			mapping.setSHORTNAME(actualTargetName);
	    			mapping.setSITENAME(translationLanguage);
	    			mapping.setSUBJECT(subject);
	    			if (pages.get(i).isNew() ) {
	    	    		LoggingFW.log(10000, this, StringDecoder.decode("") + pages.get(i).getRemoteId() + StringDecoder.decode("") + subject);
	    				mapping.insert();
	    			} else {
	    	    		LoggingFW.log(10000, this, StringDecoder.decode("") + pages.get(i).getRemoteId() + StringDecoder.decode("") + subject);
	    				mapping.post();
	    			}

	    			// Save the page physically
					SradefFileUtils temp = new SradefFileUtils();
					temp.saveFile(mapping.getID(), content, translationLanguage);
	    		} else {
	    			LoggingFW.log(40000, this, StringDecoder.decode("") + actualTargetName);
	    		}
	    	} catch (SQLException sqle) {
	    		LoggingFW.log(40000, this, sqle.getMessage(), sqle);
	    	}
		}
		return true;
	}
	
	/**
	 * Reads the list of categories from the xml.
	 * 
	 * @param c Connection
	 * @param siteName Site Name 
	 * @param xml Site info xml
	 * @param categoryList list that receives the categories
	 * @return false if the xml could not be read
	 */
	public boolean loadCategoriesFromXML(Connection c, String siteName, String xml, List<CategorySyncHolder> categoryList) {
		if ( readConfig(FileUtil2.toInputStream(xml)) == false ) {
    		LoggingFW.log(40000, this, StringDecoder.decode(""));
    		return false;
		}

    	NodeList nodes =  document.getDocumentElement().getChildNodes();
		for (int j = 0; j < nodes.getLength(); j++) {
			
			Node node =  nodes.item(j);
			if ( node.getNodeType() != Node.ELEMENT_NODE) continue;
						
			Element eleNode = (Element) node;
			if ( !node.getNodeName().equals( StringDecoder.decode(""))) continue;

			String categoryName = eleNode.getAttribute(StringDecoder.decode(""));
			
			// Save the category
			CategorySyncHolder temp = new CategorySyncHolder();
			temp.getRemote().setCATID(new Integer( eleNode.getAttribute(StringDecoder.decode(""))));
			temp.getRemote().setDESCRIPTION(categoryName);
			temp.getRemote().setPARENTID(new Integer( eleNode.getAttribute(StringDecoder.decode(""))));
			temp.getRemote().setPARENTTREE(eleNode.getAttribute(StringDecoder.decode("")));
			
			// Is this category part of the local db
			ExCATEGORY category = new ExCATEGORY(c);
			try {
				if (category.fetchByCategoryName(categoryName, siteName) ) {
					category.setReadOnly();
					temp.setLocal(category);
				}
			} catch (SQLException sqle) {
				LoggingFW.log(40000, this, sqle.getMessage(), sqle);
			} // Any sql error
			categoryList.add(temp);
		}
		return true;
	}
	
	/**
	 * Reads the page list from the xml and collects the pages that are new or newer than the local copy.
	 * The comparison is over by name and not the ID. 
	 * 
	 * @param c Connection
	 * @param siteName Site Name
	 * @param xml Page list xml
	 * @param pages list that receives the pages to sync
	 * @return false if the xml could not be read
	 */
	public boolean loadPagesFromXML(Connection c, String siteName, String xml, List<PageSyncHolder> pages) {
		if ( readConfig(FileUtil2.toInputStream(xml)) == false ) {
    		LoggingFW.log(40000, this, StringDecoder.decode(""));
    		return false;
		}

    	NodeList nodes =  document.getDocumentElement().getChildNodes();
    	SradefFileUtils temp = new SradefFileUtils();
		for (int j = 0; j < nodes.getLength(); j++) {
			
			Node node =  nodes.item(j);
			if ( node.getNodeType() != Node.ELEMENT_NODE) continue;
						
			Element eleNode = (Element) node;
			if ( !node.getNodeName().equals( StringDecoder.decode(""))) continue;

			String shortName = eleNode.getAttribute(StringDecoder.decode(""));
			String remoteId = eleNode.getAttribute("");

			ExMAPPING m;
			if ( (m = temp.findMapping(c, shortName, siteName)) == null) {
				// This page is new
				PageSyncHolder p = new PageSyncHolder();
				p.setRemoteId( Integer.parseInt(remoteId));
				p.setNew(true);
				pages.add(p);
			} else {
				// This page exists. Do we need to update it?
				Timestamp remoteTs = new Timestamp(Long.parseLong( eleNode.getAttribute(StringDecoder.decode(""))));
				if ( m.getLASTMODIFIED().before(remoteTs)) {
					PageSyncHolder p = new PageSyncHolder();
					p.setRemoteId( Integer.parseInt(remoteId));
					p.setNew(false);
					pages.add(p);
				}
			}
		}
		return true;
	}
}
