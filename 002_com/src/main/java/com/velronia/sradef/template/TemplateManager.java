/*
 * Holds one shared, lazily created set of templates, kept both as a master list and as per-tag
 * lists. The private constructor calls load, which runs only in host-based mode: on a first run it
 * scans the local templates folder and passes each loaded template through addTemplate, and
 * otherwise it hands the master list to SyncherClient. addTemplate and removeTemplate keep the
 * list and the tag index in step. The find methods filter by the folder name of each template,
 * either by an exact name or by a prefix followed by an underscore, or by tag.
 */
package com.velronia.sradef.template;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.webservice.SyncherClient;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Keeps the loaded templates and indexes them by their tags.
 */
public class TemplateManager {
	/**
	 * Set on the first getInstance call, so the templates are read at that moment and not before.
	 */
	private static TemplateManager instance = null;

	public static final String TEMPLATE_IMAGE_TB_JPG = "TemplateImageTB.jpg";

	public static final String TEMPLATE_IMAGE_JPG = "TemplateImage.jpg";

	public static final String USAGE_HTM = "Usage.htm";

	public static final String TEMPLATE_RESOURCES_TXT = "TemplateResources.txt";

	public static final String TEMPLATE_META = "Template.meta";

	/**
	 * Master list; findByPrefix hands back this very list when the prefix is blank, so callers
	 * then share it.
	 */
	private List<Template> templateList = new ArrayList<Template>(100);

	public static final String TEMPLATES_DIR = "templates";

	public static final String SAMPLE_HTM = "Sample.htm";

	public static final String DOWNLOAD_DIR = "dnload/";

	public static final String RESOURCES_DIR = "resources/";

	/**
	 * Maps each trimmed tag to its templates, so a template tagged "a|b" sits in two lists;
	 * indexTemplate creates the lists on demand.
	 */
	private Hashtable<String, List<Template>> templatesByTag = new Hashtable<String, List<Template>>(53);

	public static final String BLANK_SUFFIX = "";

	public static final String BLANK = "";

	public static final String DEFAULT_BODY_JSP = "DefaultBody.jsp";

	public static final String EXTENDED_STYLES_CSS = "extendedStyles.css";

	public static final String HEADER_JSP = "Header.jsp";

	public static final String FOOTER_JSP = "Footer.jsp";

	public static final String HEADER_BAK = "Header.bak";

	public static final String CENTER_BODY_BAK = "CenterBody.bak";

	public static final String FOOTER_BAK = "Footer.bak";

	/**
	 * Load the templates on/during start
	 */
	private TemplateManager() {
		load();
	}

	/**
	 * Builds the markup listing all tags, marking the selected one.
	 * 
	 * @param selectedTag
	 *            Default selected
	 */
	public String renderTagList(String selectedTag) {
		StringBuffer sb = new StringBuffer(2048);
		List keys = new ArrayList(20);

		// The keys are copied out and sorted so the tags render alphabetically, whatever the
		// hashtable's own order.
		for (Enumeration en = templatesByTag.keys(); en.hasMoreElements();) {
			keys.add(en.nextElement());
		}

		Collections.sort(keys);

		sb.append(StringDecoder.decode(""));
		for (int i = 0; i < keys.size(); i++) {
			// The selected tag is matched by exact, case-sensitive equals; a null selectedTag
			// marks nothing.
			if (((String) keys.get(i)).equals(selectedTag)) {
				sb.append(StringDecoder.decode(""))
						.append((String) keys.get(i))
						.append(StringDecoder.decode(""))
						.append((String) keys.get(i))
						.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""))
						.append((String) keys.get(i))
						.append(StringDecoder.decode(""))
						.append((String) keys.get(i))
						.append(StringDecoder.decode(""));
			}
		}
		return sb.toString();
	}

	public void indexTemplate(String tag, Template template) {
		List myList = (List) templatesByTag.get(tag);
		if (myList == null) {
			myList = new ArrayList(10);
			templatesByTag.put(tag, myList);
		}
		myList.add(template);
	}

	public static TemplateManager getInstance() {
		if (instance == null) {
			instance = new TemplateManager();
		}
		return instance;
	}

	/**
	 * Indexes the template under each tag of its pipe delimited main category.
	 */
	public void indexByTags(Template template) {
		// For example, a main category of "News | Sports" yields the tags "News" and "Sports" once
		// trimmed.
		String tags = template.getMainCategory();
		Tokenizer tknzr = new Tokenizer(tags, "|"); // Tokenize tokens by the
													// pipe character
		for (int i = 0; i < tknzr.countTokens(); i++) {
			indexTemplate(tknzr.getToken(i).trim(), template);
		}
	}

	public void addTemplate(Template template) {
		// Both steps are needed, because removeTemplate undoes both the list entry and every tag
		// entry.
		templateList.add(template);
		indexByTags(template);
	}

	/**
	 * Loads the templates through the SyncherClient.
	 */
	private void loadRemoteTemplates2() {
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		SyncherClient sc = new SyncherClient();
		// The master list itself is passed, so templates loaded here land in the same list that
		// the find methods read.
		sc.loadRemoteTemplates(templateList);
	}

	/**
	 * Load templates from the sub folders of the local templates folder.
	 */
	private void loadLocalTemplates() {
		File parent = new File(TEMPLATES_DIR);
		Template template;
		// A missing folder or a failed listing leaves the list empty rather than failing.
		if (!parent.exists()) {
			return;
		}
		File files[] = parent.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Only subfolders count; a template is added only when its load returns true.
			if (files[i].isDirectory()) {
				template = new Template();
				if (template.load(files[i], true)) {
					addTemplate(template);
				}
			}
		}
		// Sorted once, by the natural order of Template, after every folder has been read.
		Collections.sort(templateList);
	}

	private void load() {
		// Outside host-based mode nothing loads, so every lookup returns empty results or null.
		if (!StaticConfig.getInstance().isHostBased()) {
			return;
		}
		if (SiteManager.getInstance().isFirstRun()) {
			loadLocalTemplates();
		} else {
			loadRemoteTemplates2();
		}
	}

	/**
	 * Removes the template from the list and from every tag index.
	 */
	public void removeTemplate(Template template) {
		templateList.remove(template);
		String tags = template.getMainCategory();
		// The tags are split the same way as in indexByTags; if the main category changed after
		// indexing, the old lists keep the template and a warning is logged.
		Tokenizer tkzr = new Tokenizer(tags, "|");
		for (int i = 0; i < tkzr.countTokens(); i++) {
			String tag = tkzr.getToken(i).trim();
			List list = (List) templatesByTag.get(tag);
			if (list != null) {
				list.remove(template);
			} else {
				LoggingFW.log(30000, this, 
						StringDecoder.decode("")
						+ template.getDirectory().getPath());
			}
		}
	}

	/**
	 * 
	 * @param prefix
	 * @return The templates whose folder name starts with the prefix followed
	 *         by an underscore, or all templates if the prefix is empty.
	 */
	public List<Template> findByPrefix(String prefix) {
		if (prefix == null || prefix.trim().length() == 0) {
			return templateList;
		}
		List list = new ArrayList();
		for (int i = 0; i < templateList.size(); i++) {
			File folder = templateList.get(i).getDirectory();
			// The underscore is appended, so the prefix "news" matches "news_1" but not
			// "newsletter".
			if (folder.getName().startsWith(prefix + "_")) {
				list.add(templateList.get(i));
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Combined prefix and tag filter.
	 */
	public List<Template> findByPrefixAndTag(String prefix, String tag) {
		// An unknown tag gives an empty list; with a blank prefix the index list itself is
		// returned, unsorted.
		List list, list2 = (List) templatesByTag.get(tag);
		if (list2 == null) {
			list2 = new ArrayList();
		}
		if (prefix == null || prefix.trim().length() == 0) {
			return list2;
		}
		list = new ArrayList();
		for (int i = 0; i < list2.size(); i++) {
			File folder = ((Template) list2.get(i)).getDirectory();
			if (folder.getName().startsWith(prefix + "_")) {
				list.add(list2.get(i));
			}
		}
		Collections.sort(list);
		return list;
	}

	public List<TemplateCategory> getCategoryCounts() {
		ArrayList list = new ArrayList();
		String prefix;
		int pos;
		Hashtable hash = new Hashtable();
		for (int i = 0; i < templateList.size(); i++) {
			prefix = templateList.get(i).getDirectory().getName();
			pos = prefix.indexOf('_');
			// Names with no underscore, or starting with one, are skipped. For example, "news_a",
			// "news_b" and "blog_x" give news=2 and blog=1.
			if (pos <= 0) {
				continue;
			}
			prefix = prefix.substring(0, pos);
			TemplateCategory tc = (TemplateCategory) hash.get(prefix);
			if (tc == null) {
				tc = new TemplateCategory();
				tc.setName(prefix);
				tc.setCount(1);
				hash.put(prefix, tc);
			} else {
				tc.setCount(tc.getCount() + 1);
			}
		}
		// The categories come out in the hashtable's own order, which is not sorted.
		list.addAll(hash.values());
		return list;
	}

	public Template findByName(String name) {
		for (int i = 0; i < templateList.size(); i++) {
			File folder = templateList.get(i).getDirectory();
			// Returns the first template whose folder name matches exactly, or null when none
			// does.
			if (folder.getName().equals(name)) {
				return templateList.get(i);
			}
		}
		return null;
	}
	
}
