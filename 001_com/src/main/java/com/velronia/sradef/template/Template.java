package com.velronia.sradef.template;

import com.velronia.lib.error.ProcessingException;
import com.velronia.net.http.HttpFetcher;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.lib.util.regex.RegexMatch;
import com.velronia.lib.util.regex.RegexUtils;
import com.velronia.sradef.export.RestoreTask;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Template implements Comparable<Template>
{
	public static final String	MAIN_CATEGORY_KEY		= "MainCategory";
	public static final String	SUB_CATEGORY_KEY		= "SubCategory";
	public static final String	DESCRIPTION_KEY			= "Description";
	public static final String	TEMPLATE_NAME_KEY		= "TemplateName";
	private static final String	VARIABLE_PATTERN		= "\\$SYN_VAR\\([^\\)][^\\$]*";
	private String				mainCategory;
	private String				subCategory;
	private String				description;
	private String				templateName;
	private File				directory;
	/** True if the template is in the original place. False if the template is extracted */
	private boolean				inPlace;
	/** Used by Restore to indicate that the backup files are to be used */
	private boolean				backup					= false;
	/** True if the template is loaded. The jsp files can then be accessed through getHeaderFile, getFooterFile and getCenterBodyFile */
	private boolean				loaded					= false;
	private String				errorMessage;
	private boolean				resourcesExtracted;

	public Template()
	{
		this.inPlace = true;
		resourcesExtracted = false;
	}

	public void setMainCategory(String mainCategory)
	{
		this.mainCategory = mainCategory;
	}

	public String getMainCategory()
	{
		return mainCategory;
	}

	public void setSubCategory(String subCategory)
	{
		this.subCategory = subCategory;
	}

	public String getSubCategory()
	{
		return subCategory;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setDirectory(File directory)
	{
		this.directory = directory;
	}

	public File getDirectory()
	{
		return directory;
	}

	/**
	 * @return true if the template is in its original place, false if it has to be extracted before its files are used
	 */
	public boolean isInPlace()
	{
		return inPlace;
	}

	public void setInPlace(boolean inPlace)
	{
		this.inPlace = inPlace;
		if (!this.inPlace)
		{
			loaded = true;
		}
	}

	@Override
	public int compareTo(Template otherTemplate)
	{
		String name1 = this.directory.getName();
		String name2 = otherTemplate.directory.getName();

		int name1IndexOf = name1.indexOf('_');
		int name2IndexOf = name2.indexOf('_');

		if (name1IndexOf == -1 && name2IndexOf == -1)
		{
			return 0;
		}
		else if (name1IndexOf == -1)
		{
			return 1;
		}
		else if (name2IndexOf == -1)
		{
			return -1;
		}
		else
		{
			try
			{
				int nameInt1 = Integer.parseInt(name1.substring((name1IndexOf + 1)));
				int nameInt2 = Integer.parseInt(name2.substring((name2IndexOf + 1)));
				if (nameInt1 > nameInt2)
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
			catch (Exception e)
			{
				// If the comparison failed because the name-integer did not exist,
				// just compare the last modified
				if (this.directory != null && otherTemplate.directory != null)
				{
					if (this.directory.lastModified() > otherTemplate.directory.lastModified())
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
				else
				{
					// If the directories are nulls, they are equal
					return 0;
				}
			}
		}
	}

	/**
	 * @return The path of the template directory below the templates path. If the template is not in place, the path is prefixed with
	 *         the backup root.
	 */
	public String getTemplateDirectoryPath()
	{
		String dirPath;
		if (inPlace)
		{
			// If the templates are not extracted
			dirPath = ServerConfig.getInstance().getTemplatesPath() + unnamed.D.k("") + getDirectory().getName();
		}
		else
		{
			// If the templates are extracted
			dirPath = RestoreTask.getBackupRoot() + ServerConfig.getInstance().getTemplatesPath() + unnamed.D.k("") + getDirectory().getName();
		}
		return dirPath;
	}

	/**
	 * @return The path of the template directory below the templates path. If the template is not in place, the path is prefixed with
	 *         the backup root.
	 */
	public String getTemplateFullPath()
	{
		String dirPath;
		if (inPlace)
		{
			// If the templates are not extracted
			dirPath = ServerConfig.getInstance().getTemplatesPath() + unnamed.D.k("") + getDirectory().getName();
		}
		else
		{
			// If the templates are extracted
			dirPath = RestoreTask.getBackupRoot() + ServerConfig.getInstance().getTemplatesPath() + unnamed.D.k("") + getDirectory().getName();
		}
		return dirPath;
	}

	/*
	 * Following three functions return the header, centerbody and footer jsp files respectively. If the template is not in place, it is
	 * extracted first. If the backup files are in use, the .bak files are returned.
	 */

	public File getHeaderFile()
	{
		if (!inPlace)
		{
			extractTemplate();
		}
		if (backup)
		{
			return new File(directory.getPath() + FileUtils.SEPARATOR + "Header.bak");
		}
		return new File(directory.getPath() + FileUtils.SEPARATOR + "Header.jsp");
	}

	public File getCenterBodyFile()
	{
		if (!inPlace)
		{
			extractTemplate();
		}

		if (backup)
		{
			return new File(directory.getPath() + FileUtils.SEPARATOR + "CenterBody.bak");
		}
		return new File(directory.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp");
	}

	public File getFooterFile()
	{
		if (!inPlace)
		{
			extractTemplate();
		}
		if (backup)
		{
			return new File(directory.getPath() + FileUtils.SEPARATOR + "Footer.bak");
		}
		return new File(directory.getPath() + FileUtils.SEPARATOR + "Footer.jsp");
	}

	/**
	 * Extracts the template content and its resources into a local directory. Does nothing if the template has already been extracted.
	 * Normally extraction happens when {@link #isInPlace()} function returns false.
	 */
	private void extractTemplate()
	{
		if (resourcesExtracted)
		{
			return;
		}

		// Modify the directory
		directory = new File(System.getProperty(unnamed.D.k(""), "") + FileUtils.SEPARATOR + unnamed.D.k("") + FileUtils.SEPARATOR + directory.getName());

		if (!directory.exists())
		{			
			directory.mkdirs();
		}

		// Now populate its content
		String restoreLoc = RestoreTask.getBackupRoot() + ServerConfig.getInstance().getTemplatesPath() + unnamed.D.k("") + directory.getName();

		try
		{
			String pageContent = FileUtils.readContent(restoreLoc);
			List<String> resourcesList = new ArrayList<String>(20);
			StringBuffer header = new StringBuffer();
			StringBuffer footer = new StringBuffer();
			StringBuffer centerBody = new StringBuffer();
			StringBuffer properties = new StringBuffer();

			RestoreTask restore = new RestoreTask();
			restore.readHeaderFields(pageContent, header, footer, centerBody, properties, resourcesList);
			FileUtils.writeFile(new File(directory.getPath() + FileUtils.SEPARATOR + "Header.jsp"), header.toString());
			FileUtils.writeFile(new File(directory.getPath() + FileUtils.SEPARATOR + "Footer.jsp"), footer.toString());
			FileUtils.writeFile(new File(directory.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp"), centerBody.toString());
			FileUtils.writeFile(new File(directory.getPath() + FileUtils.SEPARATOR + "Template.meta"), properties.toString());

			File resourcesDir = new File(directory.getPath() + FileUtils.SEPARATOR + "resources/");
			if (!resourcesDir.exists())
			{
				resourcesDir.mkdirs();
			}

			// Get the list of resources and save them too
			for (int i = 0; i < resourcesList.size(); i++)
			{
				String url = RestoreTask.getBackupRoot() + (String) resourcesList.get(i);
				String name = url.substring(url.lastIndexOf('=') + 1);
				name = directory.getPath() + FileUtils.SEPARATOR + "resources/" + name;
				if (!isInsideDirectory(resourcesDir, new File(name)))
				{
					Logger2.log(40000, this, "Skipping resource outside of the resources folder: " + name);
					continue;
				}
				HttpFetcher.download(name, url);
			}
		}
		catch (ProcessingException e)
		{
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		resourcesExtracted = true;
	}

	private static boolean isInsideDirectory(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void useBackupFiles()
	{
		this.backup = true;
	}

	public boolean isUsingBackupFiles()
	{
		return backup;
	}

	/**
	 * Meta file contain the description about the template
	 */
	public File getMetaFile()
	{
		if (!inPlace)
		{
			extractTemplate();
		}
		return new File(directory.getPath() + FileUtils.SEPARATOR + "Template.meta");
	}
	
	/**
	 * Generates the HTML for one template file.
	 * It performs following steps
	 * 	1. Reads the whole template file
	 *  2. Gets all the variables in it
	 *  3. Iterates through all variables one-by-one: 
	 * 		a. if no matching entry is found in the given entries, the variable is skipped
	 * 		b. if found, its HTML is generated and appended to the result at the appropriate point
	 * 	4. Returns the whole string
	 * @param templateFile
	 * @param setEntries
	 * @param productName
	 * @return the generated HTML, or an empty string if the file cannot be read
	 */
	public String renderTemplate(File templateFile, List<TemplateEntry> setEntries, String productName)
	{
		StringBuffer outHtml = new StringBuffer(4096);
		String pageContent;
		try
		{
			pageContent= FileUtils.readFile(templateFile);

		}
		catch (IOException e)
		{
			Logger2.logException(40000, this, unnamed.D.k("") + templateFile.getAbsolutePath() + unnamed.D.k("") + e.getMessage(), e);
			return "";
		}
		List<RegexMatch> matchList2 = new ArrayList<RegexMatch>(10);
		
		// Find all $SYN_VAR expressions
		RegexUtils.findAll(pageContent, VARIABLE_PATTERN, matchList2);
		int startIndex = 0;

		String macroString = ServerConfig.getInstance().getTemplatesPath();
		for (int j1 = 0; j1 < matchList2.size(); j1++)
		{
			RegexMatch outerMatchEntry = (RegexMatch) matchList2.get(j1);
			outHtml.append(pageContent.substring(startIndex, outerMatchEntry.getStart()));
			String matchFound = (String) ((RegexMatch) matchList2.get(j1)).getText();
			TemplateEntry matchEntry = parseVariable(matchFound);
			if (matchEntry != null)
			{
				// Check whether this entry exists in the set of entries.
				// It has been passed as the parameter; only the entry from the set is used
				matchEntry = findVariable(matchEntry, setEntries);
			}
			if (matchEntry == null)
			{
				// Skip
			}
			else
			{
				String linkKey;
				if (matchEntry.getTitle() != null && matchEntry.getTitle().trim().length() != 0)
				{
					linkKey = matchEntry.getTitle();
				}
				else
				{
					linkKey = matchEntry.getCaption();
				}
				String linkVal = matchEntry.getKey();

				// Fall back to the key if there is no title or caption
				if (linkKey == null || linkKey.trim().length() == 0)
				{
					linkKey = linkVal;
				}
				// Anchor
				if (matchEntry.getType().equals("Anchor") && linkKey.length() > 0 && linkVal.length() > 0)
				{
					String link = matchEntry.getLink();
					if (link == null)
					{
						linkVal = "";
					}
					else
					{
						// Generate link
						linkVal = unnamed.D.k("") + link + unnamed.D.k("");
					}
					
					if (linkKey.toLowerCase().startsWith(unnamed.D.k("")))
					{	
						outHtml.append(unnamed.D.k("") + linkKey + "" + linkVal + unnamed.D.k("") + linkKey + unnamed.D.k(""));
					}
					else
					{	
						appendEntry(outHtml, macroString, linkKey, linkVal, matchEntry.getDisplayName(), productName);
					}
				}
				else if (matchEntry.getType().equals("Image") && linkKey.length() > 0)
				{
					outHtml.append(unnamed.D.k("") + linkKey + unnamed.D.k(""));
				}
				else if (matchEntry.getType().equals("Text"))
				{
					if (linkKey.length() > 0)
					{
						outHtml.append(linkKey);
					}
				}
			}
			startIndex = outerMatchEntry.getEnd() + 1;
		}
		outHtml.append(pageContent.substring(startIndex));
		return outHtml.toString();

	}

	/**
	 * 
	 * @param templateVarTag
	 *            - the entire $SYN_VAR(...) tag
	 * 
	 * @return A TemplateEntry which represents the same tag, or null if the tag cannot be parsed
	 */
	private TemplateEntry parseVariable(String templateVarTag)
	{
		TemplateEntry foundEntry = null;
		if (templateVarTag != null && templateVarTag.length() > "$SYN_VAR(*)".length())
		{
			// Start shortly after $SYN_VAR( and stop before the last character
			templateVarTag = templateVarTag.substring(("$SYN_VAR(").length(), templateVarTag.length() - (")".length()));
			TemplateEntry tmpEntry = new TemplateEntry();
			if (tmpEntry.parse(templateVarTag))
			{
				foundEntry = tmpEntry;
			}
			else
			{
				Logger2.log(40000, this, unnamed.D.k("") + this.directory.getName() + unnamed.D.k("") + templateVarTag);
			}
		}
		return foundEntry;
	}

	private void appendEntry(StringBuffer outHtml, String macroString, String linkKey, String linkVal, String displayName, String productName)
	{
		if (productName == null || productName.trim().length() == 0)
		{
			productName = "Other";
		}
		// For certain display names the link value is used directly as the target
		if (displayName.equalsIgnoreCase(unnamed.D.k("")))
		{
			outHtml.append(unnamed.D.k("") + linkVal + unnamed.D.k("") + linkKey + unnamed.D.k(""));
		}
		else if (displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k(""))
				|| displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k(""))
				|| displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k(""))
				|| displayName.equalsIgnoreCase(unnamed.D.k("")))
		{
			outHtml.append(unnamed.D.k("") + linkVal + unnamed.D.k("") + linkKey + unnamed.D.k(""));
		}
		else if ((displayName.equalsIgnoreCase(unnamed.D.k("")) || displayName.equalsIgnoreCase(unnamed.D.k(""))) && productName.equals("Restaurant"))
		{
			outHtml.append(unnamed.D.k("") + linkVal + unnamed.D.k("") + linkKey + unnamed.D.k(""));
		}
		else
		{
			boolean b = Settings.getInstance().getBoolean(unnamed.D.k(""));
			if (b)
			{
				outHtml.append(unnamed.D.k("") + displayName + unnamed.D.k("") + linkVal + unnamed.D.k("") + linkKey + unnamed.D.k(""));
			}
			else
			{
				outHtml.append(unnamed.D.k("") + macroString + unnamed.D.k("") + displayName + "" + linkVal + unnamed.D.k("") + linkKey + unnamed.D.k(""));

			}
		}
	}

	/**
	 * The function checks that the given file contains all four required tags.
	 * 
	 * @param file
	 * @param errorMessage
	 *            - receives a message for every missing tag
	 * @return true if all tags are present
	 */
	private boolean checkRequiredTags(File file, StringBuffer errorMessage)
	{
		boolean isOk = true;
		String tag1 = unnamed.D.k("");
		String tag2 = unnamed.D.k("");
		String tag3 = unnamed.D.k("");
		String tag4 = unnamed.D.k("");
		try
		{
			String jspContent = FileUtils.readFile(file);
			
			// Does it have tag1?
			if (jspContent.indexOf(tag1) < 0)
			{
				errorMessage.append(unnamed.D.k("") + tag1 + unnamed.D.k(""));
				isOk = false;
			}
			
			// Does it have tag2?
			if (jspContent.indexOf(tag2) < 0)
			{
				errorMessage.append(unnamed.D.k("") + tag2 + unnamed.D.k(""));
				isOk = false;
			}
			
			// Does it have tag3?
			if (jspContent.indexOf(tag3) < 0)
			{
				errorMessage.append(unnamed.D.k("") + tag3 + unnamed.D.k(""));
				isOk = false;
			}
			
			// Does it have tag4?
			if (jspContent.indexOf(tag4) < 0)
			{
				errorMessage.append(unnamed.D.k("") + tag4 + unnamed.D.k(""));
				isOk = false;
			}

		}
		catch (IOException e)
		{
			Logger2.logException(40000, this, e.getMessage(), e);
			errorMessage.append(e.getMessage());
			return false;
		}
		return isOk;
	}

	/**
	 * Reads the header, center body and footer and returns all distinct variables found in them.
	 * @return the variables, or null if the template is not loaded or cannot be read
	 */
	public List<TemplateEntry> getVariables()
	{
		if (!loaded)
		{
			return null;
		}

		try
		{
			String header = FileUtils.readFile(getHeaderFile());
			String centerBody = FileUtils.readFile(getCenterBodyFile());
			String footer = FileUtils.readFile(getFooterFile());
			String templateHtml = header + unnamed.D.k("") + centerBody + unnamed.D.k("") + footer;

			List<RegexMatch> matchList3 = new ArrayList<RegexMatch>(10);
			List<TemplateEntry> entries = new ArrayList<TemplateEntry>(10);
			RegexUtils.findAll(templateHtml, VARIABLE_PATTERN, matchList3);

			for (int j = 0; j < matchList3.size(); j++)
			{
				TemplateEntry matchEntry = parseVariable((String) ((RegexMatch) matchList3.get(j)).getText());
				if (matchEntry != null && !entries.contains(matchEntry))
				{
					entries.add(matchEntry);
				}
			}
			return entries;
		}
		catch (IOException e)
		{
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * Validates the variables in Header.jsp and Footer.jsp of the given directory.
	 * @param dirPath
	 * @param errorMessage
	 *            - receives the validation errors
	 * @return true if no validation error was found
	 */
	private boolean checkHeaderFooter(String dirPath, StringBuffer errorMessage)
	{
		File header = new File(dirPath + FileUtils.SEPARATOR + "Header.jsp");
		File footer = new File(dirPath + FileUtils.SEPARATOR + "Footer.jsp");
		validateVariables(header, errorMessage);
		validateVariables(footer, errorMessage);
		if (errorMessage.length() == 0)
		{
			return true;
		}

		return false;
	}
	
	private boolean validateVariables(File file, StringBuffer errorMessage)
	{
		try
		{
			String field = FileUtils.readFile(file);

            String rx = unnamed.D.k("");
			List<RegexMatch> matchList1 = new ArrayList<RegexMatch>();
			RegexUtils.findAll(field, rx, matchList1);

			for (int i = 0; i < matchList1.size(); i++)
			{
				RegexMatch matchEntry = matchList1.get(i);
				// The character following the match must be a '$'
				int index = matchEntry.getEnd() + 1;
				if (field.length() > index)
				{
					char c = field.charAt(index);
					if (c != '$')
					{
						errorMessage.append(matchEntry.getText() + unnamed.D.k(""));
						return false;
					}
				}
			}
			return true;
		}
		catch (IOException e)
		{
			errorMessage.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Returns a PATHNAME for the resource sub-folder. The template is extracted first if it is not in place.
	 */
	public File getResourcesDirectory()
	{
		if (!inPlace)
		{
			extractTemplate();
		}
		return new File(directory.getPath() + FileUtils.SEPARATOR + "resources/");
	}

	/**
	 * The function reads the Template.meta from the folder specified. Checks for required fields and corresponding files. Returns the
	 * result; the error message (if any) is available through {@link #getErrorMessage()}.
	 * 
	 * @param directory
	 * @param deleteOnFailure
	 *            - if true, the method will delete the directory if it fails to satisfy the required fields and the template can't be loaded
	 * @return true if the template was loaded
	 */
	public boolean loadTemplate(File directory, boolean deleteOnFailure)
	{
		// Read the Template.meta file
		File metafile = new File(directory.getPath() + FileUtils.SEPARATOR + "Template.meta");
		if (!metafile.exists())
		{
			Logger2.log(30000, this, unnamed.D.k("") + directory.getName() + unnamed.D.k(""));
			if (deleteOnFailure)
			{
				FileUtils.delete(directory);
			}
			return false;
		}

		Properties prop = new Properties();
		try
		{
			FileReader fr = new FileReader(metafile);
			prop.load(fr);
			fr.close();
			templateName = prop.getProperty(TEMPLATE_NAME_KEY);
			mainCategory = prop.getProperty(MAIN_CATEGORY_KEY);
			subCategory = prop.getProperty(SUB_CATEGORY_KEY);
			description = prop.getProperty(DESCRIPTION_KEY);
			this.directory = directory;

			// Does it have all the required fields
			if (templateName == null || mainCategory == null || subCategory == null || description == null || templateName.length() == 0 || mainCategory.length() == 0 || subCategory.length() == 0 || description.length() == 0)
			{
				Logger2.log(30000, this, unnamed.D.k("") + directory.getName() + unnamed.D.k(""));
				errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
				if (deleteOnFailure)
				{

					FileUtils.delete(directory);
				}
				return false;
			}

			StringBuffer sBuf = new StringBuffer();
			if (!checkHeaderFooter(directory.getPath(), sBuf))
			{
				Logger2.log(40000, this, unnamed.D.k("") + directory.getPath() + unnamed.D.k("") + sBuf.toString());
				errorMessage = unnamed.D.k("") + sBuf.toString();
				return false;
			}
			// Check Header.jsp, Footer.jsp and CenterBody.jsp
			File headerFile = new File(directory.getPath() + FileUtils.SEPARATOR + "Header.jsp");
			File footerFile = new File(directory.getPath() + FileUtils.SEPARATOR + "Footer.jsp");
			File centerBodyFile = new File(directory.getPath() + FileUtils.SEPARATOR + "CenterBody.jsp");

			if (!headerFile.exists() || !footerFile.exists() || !centerBodyFile.exists())
			{
				Logger2.log(30000, this, unnamed.D.k("") + directory.getName() + unnamed.D.k(""));
				errorMessage = unnamed.D.k("") + directory.getName() + unnamed.D.k("");
				if (deleteOnFailure)
				{
					FileUtils.delete(directory);
				}
				return false;
			}
			else
			{
				sBuf = new StringBuffer();
				if (!checkRequiredTags(headerFile, sBuf))
				{
					Logger2.log(30000, this, unnamed.D.k("") + directory.getPath() + unnamed.D.k("") + headerFile.getName() + unnamed.D.k("") + sBuf.toString());
					errorMessage = unnamed.D.k("") + headerFile.getName() + unnamed.D.k("") + sBuf.toString();
					if (deleteOnFailure)
					{
						FileUtils.delete(directory);
					}
					return false;
				}
			}

			// Copy extendedStyles.css if it does not already exist
			copyExtendedStyles();
			
			loaded = true;
		}
		catch (IOException e)
		{
			Logger2.logException(40000, this, unnamed.D.k("") + directory.getName() + unnamed.D.k("") + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Copies the extendedStyles.css file from the configuration path to the resources folder of the template.
	 * This function will not over-write the file in the latter folder if the file is already present.
	 */
	private void copyExtendedStyles() 
	{
		File to = new File(directory.getPath() + FileUtils.SEPARATOR + "resources/" + "extendedStyles.css");
		if (to.exists())
		{
			// Return if already exists
			return;
		}
		
		// Get the source from the server config
		 
		File from = new File(ServerConfig.getInstance().getConfigPath() + unnamed.D.k("") + FileUtils.SEPARATOR + "extendedStyles.css");
		if (from.exists())
		{
			try {
				FileUtils.copyFile(from, to);
				Logger2.log(20000, this, unnamed.D.k("") + directory.getPath());
			} catch (IOException e) {
				Logger2.logException(40000, this, e.getMessage(), e);
			}
		}
		else
		{
			Logger2.log(40000, this, unnamed.D.k(""));
		}
	}

	/**
	 * Returns the entry in the given list that equals the given key, or null if none is found.
	 * 
	 * @param key
	 * @param variablesSetWithContent
	 */
	private TemplateEntry findVariable(TemplateEntry key, List<TemplateEntry> variablesSetWithContent)
	{
		if (variablesSetWithContent == null || variablesSetWithContent.size() == 0)
			return null;

		for (int i = 0; i < variablesSetWithContent.size(); i++)
		{
			if (variablesSetWithContent.get(i).equals(key))
			{
				return variablesSetWithContent.get(i);
			}
		}
		return null;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Used when the restore operation is to be performed - it restores
	 * the template from the backup files Header.bak, Footer.bak and CenterBody.bak
	 * @param dirPath Absolute path of the template directory
	 */
	public boolean restoreFromBackup(String dirPath)
	{
		File templateDir = new File(dirPath);
		File headerBak = new File(dirPath + FileUtils.SEPARATOR + "Header.bak");
		File footerBak = new File(dirPath + FileUtils.SEPARATOR + "Footer.bak");
		File centerBak = new File(dirPath + FileUtils.SEPARATOR + "CenterBody.bak");
		
		if (!headerBak.exists() || !footerBak.exists() || !centerBak.exists())
		{
			errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
			return false;
		}
		this.directory = templateDir;
		
		try
		{
			FileUtils.copyFile(headerBak, new File(dirPath + FileUtils.SEPARATOR + "Header.jsp"));
			FileUtils.copyFile(footerBak, new File(dirPath + FileUtils.SEPARATOR + "Footer.jsp"));
			FileUtils.copyFile(centerBak, new File(dirPath + FileUtils.SEPARATOR + "CenterBody.jsp"));
		}
		catch (IOException e)
		{
			Logger2.logException(40000, this, e.getMessage(), e);
		}

		loaded = true;
		return true;
	}

	/**
	 * @return true if the template has been loaded or restored
	 */
	public boolean isLoaded()
	{
		return loaded;
	}

}
