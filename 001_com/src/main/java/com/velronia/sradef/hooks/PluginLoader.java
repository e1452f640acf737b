package com.velronia.sradef.hooks;

import com.velronia.common.config.AbstractConfig;
import com.velronia.config.ProcessingException;
import com.velronia.config.classloader.ArchiveClassLoader;
import com.velronia.logging.Logger2;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.model.Attribute2;
import com.velronia.server.EmbeddedTomcatLauncher;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.FileUtils;
import com.velronia.util.PatternFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Given the directories of the extracted plugin archives, this class loads any hooks 
 * that implement the Plugin interface and initializes those hooks. 
 * 
 */
public class PluginLoader extends AbstractConfig {

	private static PluginLoader instance = null;
	
	private String 			pluginDir;
	private List<LoadedPlugin>	loadedPlugins;
	
	private PluginLoader() {
		super();
		this.pluginDir = ServerConfig.getInstance().getHomeDir() + StringDecoder.decode("");
		loadedPlugins = new ArrayList<LoadedPlugin>(10);
	}
	
	public void loadPlugins(HashMap<String, Attribute2> allMappingProviders) {
		File rootDir = new File(pluginDir);
		if (!rootDir.exists())
			return;

		extractArchives(rootDir);

		File[] rootFiles = rootDir.listFiles();
		for (int i = 0; i < rootFiles.length; i++) {
			if (rootFiles[i].isDirectory()) {

				// First check the name of the plugin, then load it
				SiteManager sm = SiteManager.getInstance();
				if (sm.siteExists(rootFiles[i].getName())) {
					loadPluginDirectory(allMappingProviders, rootFiles[i]);
				}
				else {
					Logger2.log(20000, this, 
						StringDecoder.decode("") + rootFiles[i].getName() + StringDecoder.decode(""));
				}
			}
		}
	}

	public static PluginLoader getInstance() {
		if (instance == null) {
			instance = new PluginLoader();
		}
		return instance;
	}

	/**
	 * Extracts each matching archive in the plug-in folder into its own
	 * directory, moves the accepted extracted files to the site directory
	 * and deletes the others
	 */
	private void extractArchives(File pluginFile) {

		// Get the list of archive file
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(StringDecoder.decode(""));
		File[] files = pluginFile.listFiles(filter);

		// Filter for the files taken from within the archive
		PatternFileFilter filter2 = new PatternFileFilter();
		filter2.addInclude(StringDecoder.decode(""));

		for (int i = 0; i < files.length; i++) {

			// Extract the archive
			String siteName = files[i].getName().substring(0, files[i].getName().length() - 4);
			String targetDir = pluginFile.getAbsolutePath() + FileUtils.FILE_SEPARATOR + siteName + FileUtils.FILE_SEPARATOR;
			File f = new File(targetDir);

			if (!f.exists()) {
				f.mkdirs();
			}

			try {
				Logger2.log(20000, this, StringDecoder.decode("") + files[i].getName());
				ArchiveUtil.extractArchive(files[i].getAbsolutePath(), targetDir);

				// Move the extracted files that pass the filter to the
				// directory of the site
				File gotHim = new File(targetDir);
				File[] resultingFiles = gotHim.listFiles(filter2);

				for (int k = 0; k < resultingFiles.length; k++) {
					String destPath = SiteManager.getInstance().getSitePath(siteName) + FileUtils.FILE_SEPARATOR + resultingFiles[k].getName();
					File dFile = new File(destPath);
					if (resultingFiles[k].getName().startsWith(StringDecoder.decode(""))) {
						// Delete the old file
						dFile.delete();
						// Rename the newly extracted file
						resultingFiles[k].renameTo(dFile);
					}
					else {
						Logger2.log(30000, this, StringDecoder.decode("") + resultingFiles[k] + StringDecoder.decode(""));
						resultingFiles[k].delete();
					}
				}

			}
			catch (ProcessingException e) {
				Logger2.logException(40000, this, e.getMessage(), e);
			}
		}
	}
	
	

	
	/**
	 * Loads the plugins declared in the given plugin directory, using a class
	 * loader over the archive file in that directory
	 */
	private void loadPluginDirectory(HashMap<String, Attribute2> allMappingProviders, File libPath2) {
		
		String jar = libPath2.getAbsolutePath() + FileUtils.FILE_SEPARATOR + libPath2.getName() + StringDecoder.decode("");
		File jarFile = new File(jar);
		if (!jarFile.exists()) {
			Logger2.log(40000, this, StringDecoder.decode("") + libPath2.getAbsolutePath()
				+ StringDecoder.decode("") + jar + StringDecoder.decode(""));
			return;
		}

		ArchiveClassLoader classLoader = new ArchiveClassLoader(jar, EmbeddedTomcatLauncher.class.getClassLoader());

		// Load the config file
		String configPath = libPath2.getAbsolutePath() + FileUtils.FILE_SEPARATOR + StringDecoder.decode("");
		File configFile = new File(configPath);
		if (!configFile.exists()) {
			return;
		}

		// Open the config file
		if (!loadDocument(configPath)) {
			return;
		}

		try {
			NodeList list = document.getDocumentElement().getChildNodes();
			
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					if (node.getNodeName().equals(StringDecoder.decode(""))) {

						Attribute2 map = new Attribute2();

						map.setDescription(element.getAttribute(""));
						map.setText(element.getAttribute(StringDecoder.decode("")));
						map.setCountFromText(element.getAttribute(StringDecoder.decode("")));
						map.setSource(classLoader);

						// Try to create an instance of this class. If we cannot
						// then skip it
						Class loadedClass = null;
						Plugin handler = null;
						LoadedPlugin lp = new LoadedPlugin();
						
						try {
							loadedClass = classLoader.loadClass(map.getDescription(), true);
							handler = (Plugin) loadedClass.newInstance();
							handler.init();
							Logger2.log(20000, this, StringDecoder.decode("") + libPath2.getName());
							allMappingProviders.put(map.getText(), map);
							
							
							lp.setFolder(libPath2.getName().toLowerCase());
							lp.setKey(map.getText());
							lp.setPriority(map.getCount());
							lp.setHandler(handler);
							loadedPlugins.add(lp);
						}
						catch (Exception e) {
							Logger2.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
						}
					}
				}
			}
		}
		catch (Exception e) {
			Logger2.log(40000, this, e.getMessage());
			return;
		}
	}
	
	
}
