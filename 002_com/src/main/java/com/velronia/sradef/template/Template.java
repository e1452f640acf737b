/*
 * Models one page template kept as a directory holding Template.meta, Header.jsp, Footer.jsp,
 * CenterBody.jsp and a resources folder. For a local template, load checks the metadata, tag
 * syntax, required files and header markers, copies a default stylesheet and only then marks the
 * template valid. Marking a template remote through setLocal(false) makes it valid at once; its
 * files are pulled from the primary server, once, the first time a file getter runs. getTags
 * collects the distinct $SYN_VAR tags across the three page files, and render replaces the tags in
 * one file with output built from the matching caller-supplied items. useBackup switches the file
 * getters to the .bak copies, and restoreBackup copies those .bak files back over the live ones.
 */
package com.velronia.sradef.template;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.webservice.SyncherClient;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Template implements Comparable<Template> {

	/**
	 * Matches "$SYN_VAR(" followed by one character other than ')' and then every character up to,
	 * but not including, the next '$'. For example, "$SYN_VAR(Image,logo)$ rest" yields the match
	 * "$SYN_VAR(Image,logo)".
	 */
	private static final String SYN_VAR_PATTERN = "\\$SYN_VAR\\([^\\)][^\\$]*";
	private String templateName;
	private String mainCategory;
	private String subCategory;
	private File directory;
	/**
	 * Set to true only by a successful load, by setLocal(false) or by restoreBackup. getTags
	 * returns null while it is false.
	 */
	private boolean valid = false;
	private String description;
	private String error;
	/**
	 * Once useBackup sets it, the header, footer and center body getters return the .bak files;
	 * nothing here resets it.
	 */
	private boolean backup;
	private boolean local;
	/**
	 * Guards fetchFromServer so it runs once per instance. It is set even when the fetch fails, so
	 * a failed download is not retried.
	 */
	private boolean downloaded;

	/**
	 * These hold the same property names that load reads from Template.meta.
	 */
	public static final String MAIN_CATEGORY_KEY = "MainCategory";
	public static final String SUB_CATEGORY_KEY = "SubCategory";
	public static final String DESCRIPTION_KEY = "Description";
	public static final String TEMPLATE_NAME_KEY = "TemplateName";

	/**
	 * Strips the 9-character "$SYN_VAR(" prefix and the final character of a match, then hands the
	 * rest to TemplateItem.parse. For example, "$SYN_VAR(Image,logo)" becomes "Image,logo". A
	 * match of 11 characters or fewer is rejected, so at least two characters always reach the
	 * parser.
	 */
	private TemplateItem parseTag(String content) {
		if (content == null || content.length() <= 11) {
			return null;
		}

		content = content.substring(9, content.length() - 1);
		TemplateItem item = new TemplateItem();
		if (item.parse(content)) {
			return item;
		}

		// Logs the parse failure with the directory name, so directory must already be set when
		// this runs.
		LoggingFW
				.log(40000, this, unnamed.M.B("") + directory.getName() + unnamed.M.B("") + content);
		return null;
	}

	/**
	 * Downloads Header, Footer etc. of a remote template from the server into
	 * a local template directory.
	 */
	private void fetchFromServer() {

		// Every later getter call after the first one returns here without touching the network.
		if (downloaded == true) {
			return;
		}

		// Rebuilds directory under a folder taken from a system property (empty by default) plus a
		// fixed subfolder, keeping only the last name of the previous directory. directory must
		// therefore be set before the first fetch.
		directory = new File(System.getProperty(unnamed.M.B(""), "") + FileUtil2.FILE_SEPARATOR + unnamed.M.B("") + FileUtil2.FILE_SEPARATOR + directory.getName());
		if (directory.exists() == false) {
			directory.mkdirs();
		}

		String templateName = directory.getName();

		// The request URL joins the primary server, the controller path, a fixed suffix and the
		// template name.
		String templateServletParameters = SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + templateName;

		try {
			String html = FileUtil2.fetchUrl(templateServletParameters);
			List<String> resources = new ArrayList<String>(20);
			StringBuffer header = new StringBuffer();
			StringBuffer footer = new StringBuffer();
			StringBuffer centerBody = new StringBuffer();
			StringBuffer metaData = new StringBuffer();

			SyncherClient loader = new SyncherClient();
			// Fills the four buffers and the resource path list from the fetched page. Each file
			// write below replaces any earlier copy.
			loader.fetchTemplateDetails(html, header, footer, centerBody, metaData, resources);
			FileUtil2.writeFile(new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Header.jsp"), header.toString());
			FileUtil2.writeFile(new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Footer.jsp"), footer.toString());
			FileUtil2.writeFile(new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "CenterBody.jsp"), centerBody.toString());
			FileUtil2.writeFile(new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Template.meta"), metaData.toString());

			// Create the resources directory, if necessary

			File resFolder = new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "resources/");
			if (!resFolder.exists()) {
				resFolder.mkdirs();
			}

			// Each resource is saved under the text after the last '=' in its URL, so
			// "...?file=logo.png" is saved as resources/logo.png. If the URL has no '=',
			// lastIndexOf returns -1 and the whole URL becomes the file name.
			for (int z = 0; z < resources.size(); z++) {
				String url = SyncherClient.getPrimaryServer() + resources.get(z);
				int index = url.lastIndexOf('=');
				String fileName = url.substring(index + 1);
				String targetPath = directory.getPath() + FileUtil2.FILE_SEPARATOR + "resources/" + fileName;
				// Skips any name whose canonical target falls outside the resources folder, such
				// as one containing "../".
				if (!isInsideFolder(resFolder, new File(targetPath))) {
					LoggingFW.log(40000, this, "Skipping resource with invalid file name: " + fileName);
					continue;
				}
				HttpFetcher.downloadToPath(targetPath, url);
			}

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		downloaded = true;
	}

	/**
	 * Adds a trailing separator to the base path so that a sibling such as "resources2/x" does not
	 * pass the prefix test for "resources". If either path cannot be resolved, the method answers
	 * false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Leaves an existing extendedStyles.css alone. Otherwise it copies the default from a
	 * subfolder of the data folder, and logs instead of failing when that default is missing or
	 * the copy throws.
	 */
	private void copyExtendedStyles() {
		File newFile = new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "resources/" + "extendedStyles.css");
		if (newFile.exists()) {
			return;
		}

		File orig = new File(StaticConfig.getInstance().getDataFolder() + unnamed.M.B("") + FileUtil2.FILE_SEPARATOR + "extendedStyles.css");
		if (orig.exists() == false) {
			LoggingFW.log(40000, this, unnamed.M.B(""));
			return;
		}

		try {
			FileUtil2.copyFile(orig, newFile);
			LoggingFW.log(20000, this, unnamed.M.B("") + directory.getPath());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Matches with TemplateItem.equals and returns the caller's list element, not the parsed tag.
	 * That way render works with the supplied item's values. A null or empty list gives null.
	 */
	private TemplateItem findTag(TemplateItem item, List<TemplateItem> items) {
		if (items == null || items.size() == 0) {
			return null;
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(item)) {
				return items.get(i);
			}
		}
		return null;
	}

	public void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}

	public boolean isLocal() {
		return local;
	}

	/**
	 * Passing false marks the template valid without checking any files. Setting local back to
	 * true later does not clear that flag.
	 */
	public void setLocal(boolean local) {
		this.local = local;

		if (local == false) {
			valid = true; // Remote templates are treated as valid
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A new template is local, uses the live files and has not been downloaded. It stays invalid
	 * until load, restoreBackup or setLocal(false) runs.
	 */
	public Template() {
		backup = false;
		local = true;
		downloaded = false;
	}

	/**
	 * A local template gets a path relative to the controller; a remote one is prefixed with the
	 * primary server. getDirectory must not be null. getFullUrl builds its value the same way.
	 */
	public String getUrl() {
		if (local) {
			return StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getDirectory().getName();
		} else {

			return SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getDirectory().getName();
		}
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	/**
	 * @return the templateName
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * @return the subCategory
	 */
	public String getSubCategory() {
		return subCategory;
	}

	public String getMainCategory() {
		return mainCategory;
	}

	public boolean isValid() {
		return valid;
	}

	public void useBackup() {
		backup = true;
	}

	/**
	 * Fails at the first match of a fixed pattern whose character at end + 1 is not '$', appending
	 * the matched text to errors. A read failure appends the exception message instead.
	 */
	private boolean checkTags(File file, StringBuffer errors) {
		String html = null;
		try {
			html = FileUtil2.readFile(file);

			List<RegexMatch> list = new ArrayList<RegexMatch>();
			String pattern = unnamed.M.B("");
			RegexUtils.findAll(html, pattern, list);

			for (int i = 0; i < list.size(); i++) {
				RegexMatch match = list.get(i);
				if (html.length() >= (match.getEnd() + 1) && html.charAt(match.getEnd() + 1) != '$') {
					errors.append(match.getMatchedText() + unnamed.M.B(""));
					return false;
				}
			}
		} catch (IOException e) {
			errors.append(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sorts by the number after the first '_' in the directory name, higher numbers first, and
	 * names without '_' sort after those with one. For example, "tpl_10" comes before "tpl_3". If
	 * neither name has '_', the result is 0; equal numbers give 1.
	 */
	@Override
	public int compareTo(Template t) {
		int ret = 0;
		String name = this.directory.getName();
		String otherName = t.directory.getName();
		int i = name.indexOf('_');
		int j = otherName.indexOf('_');
		if (i != -1 || j != -1) {
			try {
				if (i == -1) {
					ret = 1;
				} else if (j == -1) {
					ret = -1;
				} else {
					int x = Integer.parseInt(name.substring(i + 1));
					int y = Integer.parseInt(otherName.substring(j + 1));
					if (x > y) {
						ret = -1;
					} else {
						ret = 1;
					}
				}
			} catch (Exception ex) {
				if (this.directory != null && t.directory != null) {
					if (this.directory.lastModified() > t.directory.lastModified()) {
						ret = -1;
					} else {
						ret = 1;
					}
				} else {
					ret = 0;
				}
			}
		}
		return ret;
	}

	/**
	 * A blank category becomes "Other". The link markup is chosen by matching url, ignoring case,
	 * against fixed values. One branch applies only when the category is "Restaurant", and the
	 * last two branches depend on a configuration flag. Only the final branch includes startupID
	 * and url.
	 */
	private void appendLink(StringBuffer result, String startupID, String filename, String label, String url, String category) {
		if (category == null || category.trim().length() == 0) {
			category = "Other";
		}
		if (url.equalsIgnoreCase(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if (url.equalsIgnoreCase(unnamed.M.B("")) || url.equalsIgnoreCase(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if (url.equalsIgnoreCase(unnamed.M.B("")) || url.equalsIgnoreCase(unnamed.M.B("")) || url.equalsIgnoreCase(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if (url.equalsIgnoreCase(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if (url.equalsIgnoreCase(unnamed.M.B("")) || url.equalsIgnoreCase(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if (url.equalsIgnoreCase(unnamed.M.B("")) || url.equalsIgnoreCase(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if ((url.equalsIgnoreCase(unnamed.M.B("")) || url.equalsIgnoreCase(unnamed.M.B(""))) && category.equals("Restaurant")) {
			result.append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else if (AppConfig.getInstance().getBooleanValue(unnamed.M.B(""))) {
			result.append(unnamed.M.B("")).append(url).append(unnamed.M.B("")).append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		} else {
			result.append(unnamed.M.B("")).append(startupID).append(unnamed.M.B("")).append(url).append("")
			.append(label).append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
		}
	}

	/**
	 * Returns the header file for the template. This uses the backup option,
	 * if it is set
	 * 
	 * @return the headerFile
	 */
	public File getHeaderFile() {
		// Fetching first matters for a remote template because fetchFromServer replaces directory
		// before the path below is built.
		if (local == false) {
			fetchFromServer();
		}

		if (backup) {
			return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Header.bak");
		} else {
			return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Header.jsp");
		}
	}

	public File getResourcesDir() {
		if (local == false) {
			fetchFromServer();
		}

		return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "resources/");
	}

	/**
	 * Only Header.jsp and Footer.jsp are checked here. The result depends on the errors buffer
	 * staying empty, not on what checkTags returns. A missing file fails here through its read
	 * error, before load's own existence check runs.
	 */
	private boolean checkFiles(String startupDirectory, StringBuffer errors) {
		// Check individual files for tags syntax
		File headerFile = new File(startupDirectory + FileUtil2.FILE_SEPARATOR + "Header.jsp");
		File footerFile = new File(startupDirectory + FileUtil2.FILE_SEPARATOR + "Footer.jsp");

		checkTags(headerFile, errors);
		checkTags(footerFile, errors);

		if (errors.length() == 0) {
			return true;
		}
		return false;
	}

	public String getFullUrl() {
		if (local) {
			return StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getDirectory().getName();
		} else {
			return SyncherClient.getPrimaryServer() + StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getDirectory().getName();
		}
	}

	/**
	 * @return the backup
	 */
	public boolean isBackup() {
		return backup;
	}

	/**
	 * Returns the footer file for the template. This uses the backup option, if
	 * it is set
	 * 
	 * @return the footerFile
	 */
	public File getFooterFile() {
		if (local == false) {
			fetchFromServer();
		}
		if (backup) {
			return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Footer.bak");
		} else {
			return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Footer.jsp");
		}
	}

	/**
	 * Checks run in this order: meta file exists, required fields present, tag syntax, the three
	 * page files exist, header markers. Only after all of them pass does the method copy the
	 * stylesheet and set valid. When delete is true, the directory is removed recursively on every
	 * failure except a tag-syntax failure or an IOException.
	 */
	public boolean load(File startupDirectory, boolean delete) {
		// Load the file Template.meta
		File templateFile = new File(startupDirectory.getPath() + FileUtil2.FILE_SEPARATOR + "Template.meta");

		if (templateFile.exists() == false) {
			LoggingFW
			.log(30000, this, unnamed.M.B("") + startupDirectory.getName() + unnamed.M.B(""));
			if (delete) {
				FileUtil2.deleteRecursively(startupDirectory);
			}
			return false;
		}

		// Load the meta file and check for necessary fields
		Properties meta = new Properties();

		try {
			// FileReader decodes with the platform default charset, and the properties are read
			// from that text.
			FileReader reader = new FileReader(templateFile);
			meta.load(reader);
			reader.close();

			templateName = meta.getProperty("TemplateName");
			mainCategory = meta.getProperty("MainCategory");
			subCategory = meta.getProperty("SubCategory");
			description = meta.getProperty("Description");

			// directory is assigned before validation, so it stays set even when load later
			// returns false.
			directory = startupDirectory;

			if (templateName == null || mainCategory == null || subCategory == null || description == null || templateName.length() == 0
					|| mainCategory.length() == 0 || subCategory.length() == 0 || description.length() == 0) {
				LoggingFW
				.log(30000, this, unnamed.M.B("") + startupDirectory.getName() + unnamed.M.B(""));
				error = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
				if (delete) {
					FileUtil2.deleteRecursively(startupDirectory);
				}

				return false;
			}

			StringBuffer errors = new StringBuffer();
			// This failure records the error but never deletes the directory, even when delete is
			// true.
			if (checkFiles(startupDirectory.getPath(), errors) == false) {
				LoggingFW
				.log(40000, this, unnamed.M.B("") + startupDirectory.getPath() + unnamed.M.B("")
						+ errors.toString());
				error = unnamed.M.B("") + errors.toString();
				return false;
			}

			File header = new File(startupDirectory.getPath() + FileUtil2.FILE_SEPARATOR + "Header.jsp");
			File footer = new File(startupDirectory.getPath() + FileUtil2.FILE_SEPARATOR + "Footer.jsp");
			File centerBody = new File(startupDirectory.getPath() + FileUtil2.FILE_SEPARATOR + "CenterBody.jsp");

			if (!header.exists() || !footer.exists() || !centerBody.exists()) {
				LoggingFW.log(30000, this, unnamed.M.B("") + startupDirectory.getName() + unnamed.M.B(""));
				error = unnamed.M.B("") + startupDirectory.getName() + unnamed.M.B("");
				if (delete) {
					FileUtil2.deleteRecursively(startupDirectory);
				}
				return false;
			}

			StringBuffer errorMessages = new StringBuffer();
			// Only the header is checked for markers; the footer and center body are not.
			if (checkMarkers(header, errorMessages) == false) {

				LoggingFW
				.log(30000, this, unnamed.M.B("") + startupDirectory.getPath() + unnamed.M.B("")
						+ header.getName() + unnamed.M.B("") + errorMessages.toString());
				error = unnamed.M.B("") + header.getName() + unnamed.M.B("") + errorMessages.toString();
				if (delete) {
					FileUtil2.deleteRecursively(startupDirectory);
				}
				return false;
			}

			copyExtendedStyles();
			valid = true; // This will be true if we reach all the way up to here

			return true;
		} catch (IOException e) {
			// An IOException is logged, but error is left unchanged.
			LoggingFW.log(40000, this, unnamed.M.B("") + startupDirectory.getName() + unnamed.M.B("") + e.getMessage(), e);

		}
		return false;
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * Rebuilds the file by copying the text between matches and replacing each match with output
	 * from its matching item in items. A tag that fails to parse or has no matching item is
	 * dropped from the output. A read failure returns an empty string.
	 */
	public String render(File headerFile, List<TemplateItem> items, String country) {
		StringBuffer header = new StringBuffer(4096);

		// First Replace the tags
		String html;
		try {
			html = FileUtil2.readFile(headerFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + headerFile.getAbsolutePath() + unnamed.M.B("") + e.getMessage(), e);

			return "";
		}

		List<RegexMatch> list = new ArrayList<RegexMatch>(10);
		RegexUtils.findAll(html, SYN_VAR_PATTERN, list);

		int startIndex = 0;
		String startupID = StaticConfig.getInstance().getControllerPath();

		for (int i = 0; i < list.size(); i++) {
			RegexMatch match = list.get(i);

			// append the portion from previous index to match.getStart();
			header.append(html.substring(startIndex, match.getStart()));

			// Now parse Tag
			TemplateItem tag = parseTag(list.get(i).getMatchedText());
			if (tag != null) {
				tag = findTag(tag, items);
			}

			if (tag != null) {
				// The emitted text falls back from alt to note to source. For example, alt "",
				// note null and source "Menu" give filename "Menu".
				String filename = tag.getAlt();
				if (filename == null || filename.trim().length() == 0) {
					filename = tag.getNote();
				}
				String label = tag.getSource();
				if (filename == null || filename.trim().length() == 0) {
					filename = label;
				}
				// An Anchor needs both a non-empty filename and a non-empty label. The link, when
				// present, is wrapped into startText, and that is what appendLink receives as its
				// label. The country is passed as the category.
				if (tag.getType().equals("Anchor") && filename.length() > 0 && label.length() > 0) {
					String startText;
					String url = tag.getLink();
					if (url == null) {
						startText = "";
					} else {
						startText = unnamed.M.B("") + url + unnamed.M.B("");
					}
					// A filename starting with a fixed prefix gets direct markup; any other
					// filename goes through appendLink.
					if (filename.toLowerCase().startsWith(unnamed.M.B(""))) {
						header.append(unnamed.M.B("")).append(filename).append("").append(startText)
						.append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
					} else {
						appendLink(header, startupID, filename, startText, tag.getTargetUrl(), country);
					}
				} else if (tag.getType().equals("Image") && filename.length() > 0) {
					header.append(unnamed.M.B("")).append(filename).append(unnamed.M.B(""));
				} else if (tag.getType().equals("Text")) {
					if (filename.length() > 0) {
						header.append(filename);
					}
				}
			}
			// Resumes copying after the match. The text after the last match is appended once the
			// loop ends.
			startIndex = match.getEnd() + 1;
		}
		header.append(html.substring(startIndex));

		return header.toString();
	}

	/**
	 * Restores the backup files of the template in the given directory.
	 */
	public boolean restoreBackup(String directoryName) {
		File header = new File(directoryName);

		// First make sure the backup files exist
		File oldHeader = new File(directoryName + FileUtil2.FILE_SEPARATOR + "Header.bak");
		File oldFooter = new File(directoryName + FileUtil2.FILE_SEPARATOR + "Footer.bak");
		File oldCenterBody = new File(directoryName + FileUtil2.FILE_SEPARATOR + "CenterBody.bak");

		if (!oldHeader.exists() || !oldFooter.exists() || !oldCenterBody.exists()) {
			error = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
			return false;
		}

		directory = header;
		// Now replace with the old files
		try {
			File newHeader = new File(directoryName + FileUtil2.FILE_SEPARATOR + "Header.jsp");
			File newFooter = new File(directoryName + FileUtil2.FILE_SEPARATOR + "Footer.jsp");
			File newCenterBody = new File(directoryName + FileUtil2.FILE_SEPARATOR + "CenterBody.jsp");

			FileUtil2.copyFile(oldHeader, newHeader);
			FileUtil2.copyFile(oldFooter, newFooter);
			FileUtil2.copyFile(oldCenterBody, newCenterBody);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		valid = true;
		return true;
	}

	/**
	 * Tests all four markers instead of stopping at the first miss, so errors lists every missing
	 * marker. A read failure counts as a miss.
	 */
	private boolean checkMarkers(File file, StringBuffer errors) {
		// Checks that the file contains each of the required markers
		boolean found = true;
		String firstMarker = unnamed.M.B("");
		String secondMarker = unnamed.M.B("");
		String thirdMarker = unnamed.M.B("");
		String fourthMarker = unnamed.M.B("");

		try {
			String html = FileUtil2.readFile(file);
			int index = html.indexOf(firstMarker);
			if (index < 0) {
				errors.append(unnamed.M.B("") + firstMarker + unnamed.M.B(""));
				found = false;
			}
			if (html.indexOf(secondMarker) < 0) {
				errors.append(unnamed.M.B("") + secondMarker + unnamed.M.B(""));
				found = false;
			}
			if (html.indexOf(thirdMarker) < 0) {
				errors.append(unnamed.M.B("") + thirdMarker + unnamed.M.B(""));
				found = false;
			}
			if (html.indexOf(fourthMarker) < 0) {
				errors.append(unnamed.M.B("") + fourthMarker + unnamed.M.B(""));
				found = false;
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errors.append(e.getMessage());
			found = false;
		}

		return found;
	}

	/**
	 * @return the templateMetaFile
	 */
	public File getTemplateMetaFile() {
		// As with the other getters, a remote template is downloaded first so that directory
		// points at the local copy.
		if (local == false) {
			fetchFromServer();
		}
		return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "Template.meta");
	}

	/**
	 * @param templateName
	 *            the templateName to set
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Returns the center body file for the template. This uses the backup
	 * option, if it is set
	 * 
	 * @return the centerBodyFile
	 */
	public File getCenterBodyFile() {
		if (local == false) {
			fetchFromServer();
		}

		if (backup) {
			return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "CenterBody.bak");
		} else {
			return new File(directory.getPath() + FileUtil2.FILE_SEPARATOR + "CenterBody.jsp");
		}
	}

	/**
	 * Returns the list of distinct tags found in the header, center body and
	 * footer files, or null if the template is not valid
	 */
	public List<TemplateItem> getTags() {
		// Joins the header, center body and footer with a fixed separator and scans them for tags.
		// The backup flag decides whether the .jsp or .bak files are read. Duplicates are removed
		// with TemplateItem.equals, keeping first-seen order. If there are no tags the result is
		// an empty list; a read failure gives null.
		if (!valid) {
			return null;
		}

		try {
			String html = FileUtil2.readFile(getHeaderFile()) + unnamed.M.B("") + FileUtil2.readFile(getCenterBodyFile()) + unnamed.M.B("")
					+ FileUtil2.readFile(getFooterFile());

			List<RegexMatch> list = new ArrayList<RegexMatch>(10);
			RegexUtils.findAll(html, SYN_VAR_PATTERN, list);

			List<TemplateItem> tags = new ArrayList<TemplateItem>(10);
			for (int i = 0; i < list.size(); i++) {
				String value = list.get(i).getMatchedText();
				TemplateItem tag = parseTag(value);
				if (tag != null && !tags.contains(tag)) {
					tags.add(tag);
				}
			}

			return tags;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @param directory
	 *            the directory to set
	 */
	public void setDirectory(File directory) {
		// For a remote template this must be called before any file getter, because
		// fetchFromServer takes the template name from this directory's last name.
		this.directory = directory;
	}
}
