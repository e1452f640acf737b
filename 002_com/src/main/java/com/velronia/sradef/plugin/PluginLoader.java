/*
 * Loads per-site plugins from the data folder in two steps: it first extracts matching archives
 * into folders, then loads a plugin from each folder named after an existing site. Extraction runs
 * first so newly unpacked folders are included in the scan. For each folder a dedicated class
 * loader reads that folder's jar, and a config file lists the LifecycleHook classes to create;
 * each one is instantiated, given init, then registered in the caller's items map and in plugins.
 * Failures are logged per archive, folder or class, and the rest carry on.
 */
package com.velronia.sradef.plugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.classloader.SourceClassLoader;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.server.EmbeddedServer;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.model.ItemEntry;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class PluginLoader extends XmlConfigDocument {
	
	/**
	 * Computed once, when the singleton is created, from the configured data folder plus a fixed
	 * suffix.
	 */
	private String dataFolder = StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("");  

	private static PluginLoader instance = null;

	
	private List<PluginEntry> plugins = new ArrayList<PluginEntry>(10);
	
	/**
	 * Loads a plugin from each folder inside the data folder that is named after an existing site
	 * @param items
	 */
	public void loadPlugins(HashMap<String, ItemEntry> items) {
		
		File dataFolderFile = new File(dataFolder);
		// With no data folder nothing is extracted or loaded.
		if (dataFolderFile.exists() == false) {
			return; //nothing to load exit
		}
		//1st extract the archives into their corresponding folders
		extractArchives(dataFolderFile);
		
		// next process for each folder:...
		File[] arr = dataFolderFile.listFiles();
		for (int i = 0; i < arr.length; i++) {
			// Plain files are skipped; only directories are treated as plugin folders.
			if (arr[i].isDirectory()) {
				// The folder name must be a site known to SiteManager; other folders are logged at
				// level 20000 and skipped.
				if (SiteManager.getInstance().siteExists(arr[i].getName()) == false) {
					LoggingFW.log(20000, this, 
							StringDecoder.decode("") + arr[i].getName() + StringDecoder.decode(""));
				} else {
					loadPluginFromFolder(items, arr[i]);
				}
			}
		}
	}



	/** Make on constructor private */
	private PluginLoader() {
	}
	
	private void loadPluginFromFolder(HashMap<String, ItemEntry> items, File folder) {
		
		// The jar is expected inside the folder and named after the folder; if it is missing, the
		// error is logged and the folder is skipped.
		String jarFileName = folder.getAbsolutePath() + FileUtils.DEFAULT_SEPARATOR + folder.getName() +  StringDecoder.decode("");  
		File jarFile = new File(jarFileName);
		if (jarFile.exists() == false) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode("") + jarFileName + StringDecoder.decode("") );
			return;
		} 
		SourceClassLoader customLoader = null;
		// One loader per folder, shared by every class its config lists and stored on each
		// ItemEntry through setSource.
		customLoader = new SourceClassLoader(jarFileName, EmbeddedServer.class.getClassLoader( ));

		String configPath =  folder.getAbsolutePath() + FileUtils.DEFAULT_SEPARATOR + StringDecoder.decode("");  
		// A missing or unreadable config returns without any log entry.
		if ((new File(configPath)).exists() == false ) {
			return;
		}
		if (readConfigFile(configPath) == false ) {
			return;
		}
		try {
			
			NodeList list = document.getDocumentElement().getChildNodes();
			for (int i=0; i < (list.getLength()); i++) {
				Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)node;
					if (node.getNodeName().equals(StringDecoder.decode(""))) {
						ItemEntry ie = new ItemEntry();
						ie.setClassName(elem.getAttribute(""));
						ie.setLabel(elem.getAttribute(StringDecoder.decode("")));
						ie.setCountFromText(elem.getAttribute(StringDecoder.decode("")));
						ie.setSource(customLoader);

						LifecycleHook cm = null;
						PluginEntry pe = new PluginEntry();
						try {

							// The class is loaded with the folder's loader, and newInstance needs
							// an accessible no-arg constructor. A class that is not a
							// LifecycleHook fails the cast and is logged and skipped, and later
							// entries still load.
							Class clazz = customLoader.loadClass(ie.getClassName(), true);
							cm = (LifecycleHook)clazz.newInstance();
							cm.init();
							LoggingFW.log(20000, this, StringDecoder.decode("") + folder.getName());
							// A repeated label replaces the earlier entry in items, while plugins
							// keeps both entries.
							items.put(ie.getLabel(), ie);

							pe.setFolder(folder.getName().toLowerCase());
							pe.setName(ie.getLabel());
							pe.setOrder(ie.getCount());
							pe.setModule(cm);
							plugins.add(pe);
						} catch (Exception ex) {
							LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
						}
					}
				}
			}
			return;
		} catch (Exception ex) {
			// Entries loaded before this failure remain in plugins.
			LoggingFW.log(40000, this, ex.getMessage());
			return;
		}
		

	}

	/**
	 * Extracts the matching archives in the data folder into folders of their own
	 * @param dataFolderFile
	 */
	private void extractArchives(File dataFolderFile) {
		FileNameFilter fnf = new FileNameFilter();
		// The first filter picks the archives to extract; the second, built below, picks which
		// extracted files are moved on.
		fnf.addIncludePattern( StringDecoder.decode(""));  
		File[] arr = dataFolderFile.listFiles(fnf);
		fnf = new FileNameFilter();
		fnf.addIncludePattern(StringDecoder.decode(""));
		for (int i =0 ; i < arr.length; i++) {
			// Drops the last four characters of the file name to get the plugin folder name; for
			// example, "site1.xyz" (9 characters) gives "site1".
			String pluginName  = arr[i].getName().substring(0, (arr[i].getName().length() - 4));
			String outfolder = dataFolderFile.getAbsolutePath() + FileUtils.DEFAULT_SEPARATOR + pluginName + FileUtils.DEFAULT_SEPARATOR;
			File ooo = new File(outfolder);
			if (ooo.exists() == false) {
				ooo.mkdirs();
			}
			try {
				LoggingFW.log(20000, this, StringDecoder.decode("") + arr[i].getName());
				// A VelroniaException here is logged, and the remaining archives are still
				// processed.
				ArchiveUtil.extractArchive(arr[i].getAbsolutePath(), outfolder);

				// Only top-level files in the output folder that match the second filter are
				// considered.
				File[] xFiles = (new File(outfolder)).listFiles(fnf);
				for (int k = 0; k < xFiles.length; k++) {
					// The target is the site directory of the site named like the archive.
					String toLocation = "" + SiteManager.getInstance().getSiteDir(pluginName) + FileUtils.DEFAULT_SEPARATOR + xFiles[k].getName();
					File destination = new File(toLocation);
					// Files with the expected prefix replace any existing file in the site
					// directory; all others are logged as warnings at level 30000 and deleted.
					if (xFiles[k].getName().startsWith(StringDecoder.decode(""))) {
						destination.delete();
						xFiles[k].renameTo(destination);
					} else { // warn not ok
						LoggingFW.log(30000, this, StringDecoder.decode("") + xFiles[k] + StringDecoder.decode(""));
						xFiles[k].delete();
					}
				}
				
				
			} catch (VelroniaException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}

		}
	}


	/**
	 * Lazily created on first call.
	 */
	public static PluginLoader getInstance() {
		if (instance == null)
			instance = new PluginLoader();
		return instance;
	}


}
