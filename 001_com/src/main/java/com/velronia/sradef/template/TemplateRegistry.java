/*
 * Lazily created singleton that holds the loaded Template objects in one list, and in
 * templatesByPrefix indexes them under each trimmed token of their main category. The private
 * constructor runs initialize, which loads nothing unless the server config requires auth. When
 * auth is required and the site is configured, it scans the templates directory; otherwise it
 * passes the list to RestoreTask. addTemplate and removeTemplate keep the list and the index in
 * step. The lookups filter by a directory name that starts with a prefix plus an underscore, and
 * getPrefixCounts tallies those leading prefixes.
 */
package com.velronia.sradef.template;

import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.export.RestoreTask;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class TemplateRegistry {
	
	public static final String centerBodyPage 		= "CenterBody.jsp";
	public static final String stylesPath			= "resources/styles.css";
	public static final String sampleFile			= "Sample.htm";	
	public static final String templateThumbnail 	= "TemplateImageTB.jpg";
	public static final String extendedStylesFile 	= "extendedStyles.css";

	public static final String centerBodyBackup 	= "CenterBody.bak";
	public static final String footerPage		 	= "Footer.jsp";
	public static final String downloadDir 			= "dnload/";
	public static final String templateImage 		= "TemplateImage.jpg";
	public static final String defaultBodyPage 		= "DefaultBody.jsp";
	public static final String blank 				= "";
	public static final String templatesDir 		= "templates";
	public static final String usageFile 			= "Usage.htm";
	public static final String resourcesDir			= "resources/";


	/**
	 * Sorted once after a directory scan; later additions are appended unsorted.
	 */
	private List<Template> templates = new ArrayList<Template>(100);
	public static final String headerPage   = "Header.jsp";
	public static final String footerBackup = "Footer.bak";
	
	public static final String templateResourcesFile = "TemplateResources.txt";

	public static final String templateMetaFile = "Template.meta";	
	
	private static TemplateRegistry instance = null;

	/**
	 * Maps each category token to the templates filed under it; one template can sit under several
	 * keys.
	 */
	private Hashtable<String, List<Template>> templatesByPrefix = new Hashtable<String, List<Template>>(53);
	
	
	public void indexResources(Template t){
		// Put this template into all the indexes
		String prefix = t.getMainCategory();

		// Each trimmed token of the main category becomes an index key for this template.
		Tokenizer tokens = new Tokenizer(prefix, unnamed.D.k(""));

		for(int i =0; i < tokens.countTokens(); i ++){
			indexByPrefix(tokens.getToken(i).trim(), t);
		}
	}	

	public void addTemplate(Template t){
		// There is no duplicate check, so adding the same template twice lists it twice and
		// indexes it twice.
		templates.add(t);
		indexResources(t);
	}

	private void loadTemplates(){
		File dir = new File(templatesDir);
		
		// If the directory has not been created, skip it...
		if (!dir.exists()){
			return;
		}

		File[] files = dir.listFiles();
		
		if (files == null){
			// If the directory cannot be listed, skip it...
			return;
		}
	
		for(int i=0; i < files.length; i ++){
			// Only subdirectories are tried, and only those whose loadTemplate returns true are
			// added.
			if (files[i].isDirectory()){
				Template t = new Template();
				if (t.loadTemplate(files[i], true)){
					addTemplate(t);
				}
			}
		}

		Collections.sort(templates);
	}

	private void loadRemoteTemplates(){
		Logger2.log(20000, this, unnamed.D.k(""));
		new RestoreTask().loadSourceFiles(templates);
	}


	public Template findTemplate(String dir){
		for(int i=0; i < templates.size(); i++){
			// Linear search on the exact directory name; returns the first match, or null when
			// none matches.
			if (templates.get(i).getDirectory().getName().equals(dir)){
				return templates.get(i);
			}
		}
		
		return null;
	}
	
	
	public void removeTemplate(Template t){
		templates.remove(t);
		
		// Get prefixes		
		String prefix = t.getMainCategory();

		Tokenizer tokens = new Tokenizer(prefix, unnamed.D.k(""));

		// Removes the template from every index list named by its category tokens; a token with no
		// list is logged at 30000. Emptied lists stay in the table, so their keys still appear in
		// renderIndex.
		for(int i =0; i < tokens.countTokens(); i ++){
			String resourceType = tokens.getToken(i).trim();

			List list = templatesByPrefix.get(resourceType);

			if (list != null){
				list.remove(t);
			}else{
				Logger2.log(30000, this, unnamed.D.k("") + t.getDirectory().getPath());
			}
		}
	}	
	private TemplateRegistry(){
		initialize();
	}

	
	/**
	 * This method returns a list of templates given a prefix.
	 */
	public List<Template> findTemplatesByPrefix(String prefix, String meta){
		// meta selects the index list and prefix filters it.
		List<Template> list = templatesByPrefix.get(meta);

		if (list == null){
			// It's plausible that there is no record in this list
			list = new ArrayList<Template>();
		}
		
		if (prefix == null || prefix.trim().length() == 0){
			// A blank prefix returns the index list itself, unsorted, or a fresh empty list, so
			// changes a caller makes to the returned list reach the index.
			return list;
		}
		
		List<Template> result = new ArrayList<Template>();		
		
		for (int i=0; i < list.size(); i++){
			String name = list.get(i).getDirectory().getName();
			// The underscore is required: prefix news matches news_daily but not newsletter_a or a
			// directory named just news.
			if (name.startsWith(prefix + "_")){
				result.add(list.get(i));
			}
		}

		Collections.sort(result);
		
		return result;
	}
	
	
	public void indexByPrefix(String c, Template t){
		List<Template> list = templatesByPrefix.get(c);
		
		if (list == null){
			// Creates the list the first time a key is used.
			list = new ArrayList<Template>(10);
			templatesByPrefix.put(c, list);
		}
		
		list.add(t);
	}

	public static TemplateRegistry getInstance(){
		// The first call builds the instance and runs the whole load; later calls reuse it.
		if (instance == null){
			instance = new TemplateRegistry();
		}
		
		return instance;
	}

	public List<Template> listTemplatesWithPrefix(String prefix){
		if (prefix == null || prefix.trim().length() == 0){
			// A blank prefix hands back the registry's own list, not a copy; otherwise a new
			// sorted list of matches is returned.
			return templates;
		}

		List<Template> result = new ArrayList<Template>();		

		for (int i=0; i < templates.size(); i++){
			String name = templates.get(i).getDirectory().getName();
			if (name.startsWith(prefix + "_")){
				result.add(templates.get(i));
			}
		}
		Collections.sort(result);

		return result;
	}
	
	
	private void initialize(){
		// Without required auth the registry stays empty.
		if (!ServerConfig.getInstance().isAuthRequired()){
			return;
		}
		
		if (SiteManager.getInstance().isSiteConfigured()){
			loadTemplates();
		}else{
			loadRemoteTemplates();
		}
	}
	
	/**
	 * This method builds a listing of all indexed keys in sorted order; the
	 * given key is rendered differently from the others.
	 */
	public String renderIndex(String prefix){
		// Collects every index key, including keys whose lists are empty, sorts them, and renders
		// the key equal to prefix through the other branch.
		StringBuffer result = new StringBuffer(2048);
		
		List<String> list = new ArrayList<String>(20);

		Enumeration<String> keys = templatesByPrefix.keys();
		
		while(keys.hasMoreElements()){
			list.add(keys.nextElement());
		}
		
		Collections.sort(list);
	
		result.append(unnamed.D.k(""));
		for (int i=0; i < list.size(); i++){
			if (list.get(i).equals(prefix)){
				result.append(unnamed.D.k("")).append(list.get(i)).append(unnamed.D.k("")).append(list.get(i)).append(unnamed.D.k(""));
			}else{
				result.append(unnamed.D.k("")).append(list.get(i)).append(unnamed.D.k("")).append(list.get(i)).append(unnamed.D.k(""));
			}
		}
		
		return result.toString();
	}
	
	public List<PrefixCount> getPrefixCounts(){
		List<PrefixCount> counts = new ArrayList<PrefixCount>();
		
		Hashtable<String, PrefixCount> prefixTable = new Hashtable<String, PrefixCount>();	
		for (int i=0; i < templates.size(); i++){
			String name = templates.get(i).getDirectory().getName();
			int index = name.indexOf('_');
			
			// Takes the text before the first underscore; names without one, or starting with one,
			// are skipped. For news_a, news_b, shop_x and misc, the result holds news with 2 and
			// shop with 1.
			if (index > 0){
				String prefix = name.substring(0, index);
				
				PrefixCount pc = prefixTable.get(prefix);
				
				if (pc == null){
					pc = new PrefixCount();
					pc.setPrefix(prefix);
					pc.setCount(1);
					prefixTable.put(prefix, pc);
				}else{
					pc.setCount(pc.getCount() + 1);
				}
				
			}
		}
		
		// Order follows the Hashtable's values and is not sorted.
		counts.addAll(prefixTable.values());
		
		return counts;
	}

}
