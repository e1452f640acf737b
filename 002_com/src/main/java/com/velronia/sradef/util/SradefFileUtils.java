package com.velronia.sradef.util;

import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryTreeQuery;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.model.Badge;
import com.velronia.sradef.web.Segments;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * A utility to read, save, archive and restore page files on the file system and to expand the tags
 * found in page content. Files are read from and saved to the dynamic directory, optionally under a
 * site folder.
 */
public class SradefFileUtils implements Segments {

    public static final String defaultText = "";
    public static final int maxFileCount = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))); // number of archived files kept before the oldest ones are deleted
    public static final String defaultPrefix = "";
    public static final String defaultSuffix = "";
    public static final String defaultName = "";
    public static final String defaultTitle = "";
    public static final String defaultKey = "";
    public static final String defaultValue = "";

    private String getDatedName(String datedName, boolean longFormat) {
        if (longFormat) {
            return replaceMatches(datedName, StringDecoder.decode(""), (longFormat ? FileUtil2.formatLongDate(System.currentTimeMillis()) : FileUtil2.formatShortDate(System.currentTimeMillis())));
        }

        return replaceMatches(datedName, StringDecoder.decode(""), (longFormat ? FileUtil2.formatLongDate(System.currentTimeMillis()) : FileUtil2.formatShortDate(System.currentTimeMillis())));
    }

    private String nameWithSuffix(String archivedFileName, int key) {
        return replaceMatches(archivedFileName, StringDecoder.decode(""), String.valueOf(key));
    }

    public String renderMapping(Connection connection, ExMAPPING mappingDb, boolean shortForm, HttpServletRequest request, String mime) {
        if (shortForm) {
            return renderMappedSite(connection, mappingDb, 0, request, mime);
        } else {
            return renderMappedSite(connection, mappingDb, 10000, request, mime);
        }

    }

    public boolean deleteFile(String fileKey, String siteId) {
        siteId = resolveDynamicPath(siteId) + fileKey + StringDecoder.decode("");

        File binFile = new File(siteId);
        return binFile.delete();
    }

    private String dumpAttributes(String content, HttpServletRequest request) {
        String pattern = StringDecoder.decode("");
        StringBuffer tagData = new StringBuffer();

        for (Enumeration e = request.getAttributeNames(); e.hasMoreElements();) {
            String attrName = (String) e.nextElement();
            tagData.append(StringDecoder.decode("")).append(attrName).append(StringDecoder.decode("")).append(request.getAttribute(attrName)).append(StringDecoder.decode(""));
        }

        content = replaceMatches(content, pattern, tagData.toString());

        pattern = StringDecoder.decode("");
        tagData = new StringBuffer();

        for (Enumeration e = request.getSession().getAttributeNames(); e.hasMoreElements();) {
            String attrName = (String) e.nextElement();
            tagData.append(StringDecoder.decode("")).append(attrName).append(StringDecoder.decode("")).append(request.getSession().getAttribute(attrName)).append(StringDecoder.decode(""));
        }

        content = replaceMatches(content, pattern, tagData.toString());

        return content;
    }

    /**
     * Replaces the strings that "match" the specified regular expression with the replacement text
     * provided.
     * 
     * @param mainText The input used on which the matches are made
     * @param regex The regular expression used as the match criteria
     * @param replacement The text used as the replacement.
     * @return A string that contains the expansion of the main text after replacement.
     */
    public String replaceMatches(String mainText, String regex, String replacement) {
        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(mainText, regex, matches);
        if (count == 0) {
            return mainText;
        }
        StringBuffer newContent = new StringBuffer(mainText.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String sectionOfIntrest = mainText.substring(lastIndx, currentMatch.getStart());
            newContent.append(sectionOfIntrest); // Append the part before the match
            newContent.append(replacement); // Append the match
            lastIndx = currentMatch.getEnd();
        }
        // Add theportion after the last match
        newContent.append(mainText.substring(lastIndx));
        return newContent.toString();
    }

    /**
     * Extracts a valid file number embedded in the file name. If a valid file number cannot be found,
     * returns zero.
     * 
     * @param currentFile The file nane to check
     * @return The number embedded in the file name. If no number is found returns 0
     */
    public int parseFileNumber(File currentFile) {
        String fileName = currentFile.getName();
        return FileUtil2.parseIntOrDefault(fileName, 0);
    }

    /**
     * Traverse the siteId directory to find all the files with a given extension and returns the list
     * so it can be displayed
     * 
     * @param siteId The site or directory to traverse
     * @param keyType The key whose files are listed
     * @return A list of the entries found for the key
     */
    public List<TimestampedKey> listFileEntries(String siteId, int keyType) {
        List<TimestampedKey> ListOfKyes = new ArrayList<TimestampedKey>();
        siteId = resolveDynamicPath(siteId);
        File webRoot = new File(siteId + "");
        if (!webRoot.exists()) {
            return ListOfKyes;
        }

        String symbol = keyType + StringDecoder.decode("");
        FileNameFilter fnf = new FileNameFilter(true);
        fnf.addIncludePattern(symbol + StringDecoder.decode(""));

        File fileList[] = webRoot.listFiles(fnf);
        for (int i = 0; i < fileList.length; i++) {
            ListOfKyes.add(new TimestampedKey((fileList[i]).getName()));
        }
        return ListOfKyes;
    }

    /**
     * Takes the specified key and resolves it into an *mapping* bean or returns null if no mapping can
     * be found.
     * 
     * @param con The JDBC connection
     * @param mapKey The key of the mapping. A numeric key is first looked up by its numeric value;
     *            if that fails and the length is at most 50, it is looked up by the short name
     * @param socAlias The site name the mapping has to belong to
     * @return The mapping bean holding all the data, if a match is found, otherwise null.
     */
    public ExMAPPING findMapping(Connection con, String mapKey, String socAlias) {

        ExMAPPING mappingDb = new ExMAPPING(con);

        try {

            boolean siteIsGood = false;

            // First check if the key is numeric and value
            if (FileUtil2.isNumeric(mapKey)) {
                if (mappingDb.fetchByPk(Integer.parseInt(mapKey))) {
                    if (mappingDb.getSITENAME() == null) { // If the bean is linked to null, then the request only match if no site is provided as
                        // well (default site)
                        siteIsGood = (socAlias == null || socAlias.isEmpty());
                    } else {
                        siteIsGood = mappingDb.getSITENAME().equalsIgnoreCase(socAlias);
                    }
                }
            }

            if (!siteIsGood) {
                // Now check if the file name is short (max length of short name is 50)
                if ((mapKey.length() <= 50) && (mapKey.length() > 0)) {
                    if (mappingDb.fetchByShortName(mapKey, socAlias)) {
                        siteIsGood = true;
                    }
                }
            }

            if (!siteIsGood) {
                return null;
            }

        } catch (SQLException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + mapKey, e);
            return null;
        }

        return mappingDb;
    }

    public boolean restoreFile(int key, String uniq, String siteId) {
        siteId = resolveDynamicPath(siteId);
        String symbol = key + StringDecoder.decode("");

        File restFile = new File(siteId + symbol);

        File binFile = new File(siteId + "" + FileUtil2.FILE_SEPARATOR + symbol + StringDecoder.decode("") + uniq);
        if (binFile.exists()) {
            try {
                FileUtil2.writeFile(restFile, FileUtil2.readFile(binFile));
                return true;

            } catch (IOException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                return false;
            }
        } else {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }
    }

    /**
     * Completely wipes the specified directory in its entiery and any subdirectories under it
     * 
     * @param directory2Wipe The directory to wipe out. All files and sub directories under it will be
     *            deleted
     */
    public void deleteDirectory(String directory2Wipe) {
        directory2Wipe = resolveDynamicPath(directory2Wipe);
        File file = new File(directory2Wipe);
        FileUtil2.deleteRecursively(file);
    }

    private String substituteConfig(String content) {

        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, StringDecoder.decode(""), matches);
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String matchedText = currentMatch.getMatchedText();

            String keyName = RegexUtils.firstMatch(matchedText, StringDecoder.decode(""));
            if ((keyName == null) || (keyName.length() <= 2)) {
                continue;
            }
            keyName = keyName.substring(1, keyName.length() - 1); // Chop off the enclosing characters on both ends of the matched pattern
            String replacement = AppConfig.getInstance().getStringValue(keyName);

            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            updatedContent.append(replacement); // Append the match
            lastIndx = currentMatch.getEnd();
        }

        // Add theportion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    /**
     * Deletes older archived files by comparing files that have the same prefix. The oldest files are
     * removed so that the list is kept static and does not grow indefinitely
     * 
     * @param uniq Not used
     * @param uniqKey A prefix to which the time stamp is appended
     * @param newPlace The directory in which the old files are archived.
     */
    private void pruneOldFiles(String uniq, String uniqKey, File newPlace) {

        FileNameFilter fnf = new FileNameFilter(true);
        fnf.addIncludePattern(StringDecoder.decode("") + uniqKey + StringDecoder.decode(""));

        File fileList[] = newPlace.listFiles(fnf);

        if (fileList.length > (maxFileCount - 1)) {
            // Grab the current time-stamps embedded in the names of the files in this directory
            List<Long> fileTimes = new ArrayList<Long>();
            for (int i = 0; i < fileList.length; i++) {
                String name = (fileList[i]).getName();
                try {
                    fileTimes.add(new Long(name.substring((uniqKey.length() + 1))));
                } catch (NumberFormatException e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + uniqKey + StringDecoder.decode("") + e.getMessage(), e);
                }
            }

            // Sort from oldest to newest
            Collections.sort(fileTimes);
            // Remove the excessive entries
            for (int i = 0, count = fileTimes.size() - (maxFileCount - 1); i < count; i++) {
                File rmFile = new File(newPlace, uniqKey + StringDecoder.decode("") + fileTimes.get(i));
                rmFile.delete();

            }
        }
    }

    public static void main(String args[]) {
        String orig = StringDecoder.decode("");
        SradefFileUtils c = new SradefFileUtils();
        orig = c.nameWithSuffix(orig, 0);
        orig = c.getDatedName(orig, true);

        System.out.println(orig);
    }

    private String applySessionAttributes(String content, HttpServletRequest request) {
        String pattern = StringDecoder.decode("");

        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, pattern, matches);
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String entry = currentMatch.getMatchedText();

            entry = RegexUtils.firstMatch(entry, StringDecoder.decode(""));
            if ((entry == null) || (entry.length() <= 2)) {
                continue;
            }
            entry = entry.substring(1, entry.length() - 1); // Get rid of the enclosing characters

            Tokenizer t = new Tokenizer(entry, StringDecoder.decode(""));
            if (t.countTokens() != 2) {
                continue;
            }

            request.getSession().setAttribute(t.getToken(0).trim(), (t.getToken(1).trim()));

            // Extract the section before the section of intrest
            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            lastIndx = currentMatch.getEnd();
        }

        // Add the portion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    public String readCachedFile(String siteId, int key, String mime) {
        siteId = resolveDynamicPath(siteId);

        String fileName = siteId + "" + FileUtil2.FILE_SEPARATOR + key + StringDecoder.decode("") + mime;
        try {

            return FileUtil2.readFileText(fileName);

        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);

        }
        return StringDecoder.decode("");
    }

    private String applyRequestAttributes(String content, HttpServletRequest request) {
        String pattern = StringDecoder.decode("");

        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, pattern, matches);
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String entry = currentMatch.getMatchedText();

            entry = RegexUtils.firstMatch(entry, StringDecoder.decode(""));
            if ((entry == null) || (entry.length() <= 2)) {
                continue;
            }
            entry = entry.substring(1, entry.length() - 1); // Get rid of the enclosing characters

            Tokenizer t = new Tokenizer(entry, StringDecoder.decode(""));
            if (t.countTokens() != 2) {
                continue;
            }

            request.setAttribute(t.getToken(0).trim(), (t.getToken(1).trim()));

            // Extract the section before the section of intrest
            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            lastIndx = currentMatch.getEnd();
        }

        // Add theportion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    private String expandConfigTags(String content, HttpServletRequest request) {
        String pattern = StringDecoder.decode("");
        StringBuffer tagData = new StringBuffer();
        List entries = RequestGuard.getInstance().listEntries();
        for (int i = 0; i < entries.size(); i++) {
            tagData.append((String) entries.get(i)).append(StringDecoder.decode(""));
        }
        return replaceMatches(content, pattern, tagData.toString());
    }

    /**
     * Called from a servlet to save content into a file. If a prior file exists, it is backed up to
     * the archive directory with a suffix that contains the time. It also takes care of the situation
     * were a null content is provided
     * 
     * @see #archiveFile(String, String)
     */
    public void saveFile(int fileName, String content, String siteId) {
        if (content == null) {
            content = StringDecoder.decode("");
        }
        siteId = resolveDynamicPath(siteId);

        String fullName = siteId + fileName + StringDecoder.decode("");
        archiveFile(siteId, fileName + StringDecoder.decode(""));

        FileUtil2.writeFile(new File(fullName), content);
    }

    public static void clearSessionAttributes(HttpServletRequest request) {
        request.getSession().removeAttribute("");
        request.getSession().removeAttribute("");
    }

    /**
     * Escapes a value for a quoted SQL literal.
     */
    public static String escape(String value) {
        return value.replace("'", "''");
    }

    public static String trimmedOrEmpty(String str) {
        if ((str == null) || (str.trim().length() == 0)) {
            return StringDecoder.decode("");
        }
        return StringDecoder.decode("") + str + "";
    }

    /**
     * Expands all the common tags found on a page. The method returns directly if no matching tags
     * are found.
     * 
     * @param content The HTML or other content to host the tag replacement
     * @param request The servlet request object
     * @return The contents with the tag replaced appropriately.
     */
    private String expandTemplateTags(String content, HttpServletRequest request) {
        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, StringDecoder.decode(""), matches);

        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String matchedText = currentMatch.getMatchedText();

            String entry = RegexUtils.firstMatch(matchedText, StringDecoder.decode(""));
            if ((entry == null) || (entry.length() <= 2)) {
                continue;
            }
            entry = entry.substring(1, entry.length() - 1); // Get rid of the enclosing characters

            Tokenizer tokens = new Tokenizer(entry, StringDecoder.decode(""));
            if (tokens.countTokens() < 1) {
                continue;
            }

            int length = 72; // Default length
            try {
                if (tokens.countTokens() >= 2) {
                    length = Integer.parseInt(tokens.getToken(1));
                }
            } catch (NumberFormatException e) {
                // Keep the default length
            }
            String replacement = TagRenderer.getInstance().render(tokens.getToken(0), length);

            // Extract the section before the section of intrest
            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            updatedContent.append(replacement); // Append the match
            lastIndx = currentMatch.getEnd();
        }

        // Add the portion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    private String replaceRequestValues(String content, HttpServletRequest request, boolean asAttribute) {

        // Check if there are any parameters to replace with values
        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = (asAttribute ? RegexUtils.findAll(content, StringDecoder.decode(""), matches) : RegexUtils.findAll(content, StringDecoder.decode(""), matches));
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String entry = currentMatch.getMatchedText();

            entry = RegexUtils.firstMatch(entry, StringDecoder.decode(""));
            if ((entry == null) || (entry.length() <= 2)) {
                continue;
            }

            entry = entry.substring(1, entry.length() - 1); // Get rid of the enclosing characters

            String value;
            if (asAttribute) {
                value = (String) request.getAttribute(entry);
            } else {
                String c = request.getParameter(entry);
                c = FileUtil2.sanitize(c);
                value = c;
            }
            if (value == null) {
                value = "";
            }

            // Extract the section before the section of intrest
            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            updatedContent.append(value); // Append the value
            lastIndx = currentMatch.getEnd();
        }

        // Add theportion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    /**
     * Expands all tags in the specified content, including the tags of included mappings, and
     * returns the result.
     * 
     * @param con The JDBC connection
     * @param content The HTML content that may or may not contain the tags
     * @param callCount The recursion depth. It is incremented by 1 on every recursive call. Above 50
     *            the content is returned unchanged
     * @param mSite The site name to match with the mappings
     * @param activeKey The value used for the suffix tags
     * @param request The servlet request
     * 
     * @return Content with all the tags appropriately replaced.
     */
    public String renderPage(Connection con, String content, int callCount, String mSite, int activeKey, HttpServletRequest request) {

        // Stop recursion at some high count
        if (callCount > 50) {
            return content;
        }

        /* Update all the attributes (both session and request level attributes) */
        content = applyRequestAttributes(content, request);
        content = applySessionAttributes(content, request);
        content = dumpAttributes(content, request);

        // Check if there are any more mappings to expand
        content = expandMappingLinks(con, content, callCount, mSite, request);

        // Check if there are any more conditional mappings to expand
        content = expandMappingTags(con, content, callCount, mSite, request);

        // Expand the category include tags
        content = renderIncludes(con, content, mSite, request);

        // Expand dated names in short and long form, then the suffix
        content = getDatedName(content, false); // With short form
        content = getDatedName(content, true); // with long form
        content = nameWithSuffix(content, activeKey);

        /* Replace request attributes and parameters with their values */
        content = replaceRequestValues(content, request, true);
        content = replaceRequestValues(content, request, false);

        // Expand configured variables
        content = substituteConfig(content);

        // Expand all the common tags
        content = expandTemplateTags(content, request);

        // Update references to config tags
        content = expandConfigTags(content, request);

        return content;
    }

    /**
     * Expands the include tags in the content by rendering the category each tag names.
     * 
     * @param con The JDBC connection
     * @param content The HTML content that may or may not contain the tags
     * @param mSite Not used
     * @param request The servlet request
     * @return Content with all the tags appropriately replaced.
     */
    private String renderIncludes(Connection con, String content, String mSite, HttpServletRequest request) {
        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, StringDecoder.decode(""), matches);
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String matchedText = currentMatch.getMatchedText();

            String entry = RegexUtils.firstMatch(matchedText, StringDecoder.decode(""));
            if ((entry == null) || (entry.length() <= 2)) {
                continue;
            }
            entry = entry.substring(1, entry.length() - 1); // Get rid of the enclosing characters
            String replacement = renderCategory(con, entry, request);

            // Extract the section before the section of intrest
            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            updatedContent.append(replacement); // Append the match
            lastIndx = currentMatch.getEnd();
        }

        // Add theportion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    private void addCategoryNodes(List<Badge> treeList, CategoryTreeQuery categoryTree) {

        do {

            Badge node = new Badge();
            node.setVisible(false);

            node.setHeading(categoryTree.getRow().getCATTREE());
            node.setCaption(categoryTree.getRow().getCATDESC());
            node.setIcon(categoryTree.getRow().getSUBJECT());
            node.setLink(categoryTree.getRow().getAnchorHref());
            treeList.add(node);

        } while (categoryTree.next());

    }

    /**
     * Finds the mapped file and renders it by expanding all the various internal tags. If a mime code
     * is given, the cached file for that code is read instead.
     * 
     * @param con The database connection
     * @param mappingDb The mapping bean of the file
     * @param callCount The recursion depth
     * @param request The servlet request
     * @param mime The *mime* code that may be used as a suffix in the file name
     * @return The content of the mapped file that is appropriately expanded and that its tags are
     *          properly updated.
     * @see #expandMappingLinks(Connection, String, int, String, HttpServletRequest)
     * @see #findMapping(Connection, String, String)
     */
    private String renderMappedSite(Connection con, ExMAPPING mappingDb, int callCount, HttpServletRequest request, String mime) {
        String siteId = resolveDynamicPath(mappingDb.getSITENAME());
        int fk = mappingDb.getID();

        try {
            String content;
            if ((mime != null) && (mime.trim().length() > 0)) {
                content = readCachedFile(mappingDb.getSITENAME(), fk, mime);
            } else {
                content = FileUtil2.readFileText(siteId + mappingDb.getID() + StringDecoder.decode(""));
            }
            return renderPage(con, content, callCount, mappingDb.getSITENAME(), fk, request);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + mappingDb.getID(), e);
            return "";
        }
    }

    public String renderCategoryTree(Connection con, ExCATEGORY catDb, String catName, String soc) {

        List<Badge> treeList = new ArrayList<Badge>();
        if (!collectCategoryNodes(con, treeList, catDb, 3, soc, catName)) {
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();

        // Add all the hidden nodes, grouped by heading and caption
        String category = "";
        boolean isHeadAdded = false;

        for (int i = 0; i < treeList.size(); i++) {
            Badge item = treeList.get(i);
            if (item.isVisible()) {
                isHeadAdded = true;
            } else {
                if (!category.equals(item.getHeading() + item.getCaption())) {
                    if (category.length() > 0) {
                        stringBuffer.append(StringDecoder.decode(""));
                    }
                    if (category.length() == 0) {
                        category = item.getHeading() + item.getCaption();
                        stringBuffer.append(StringDecoder.decode("") + item.getCaption() + StringDecoder.decode(""));
                    } else {
                        stringBuffer.append(StringDecoder.decode("") + item.getCaption() + StringDecoder.decode(""));
                        category = item.getHeading() + item.getCaption();
                    }

                }
                stringBuffer.append(StringDecoder.decode("") + item.getIcon() + StringDecoder.decode("") + item.getLink() + StringDecoder.decode(""));
            } // (if == visible)
        } // (for ... loop)

        stringBuffer.append(StringDecoder.decode(""));

        if (isHeadAdded == true) {
            stringBuffer.append(StringDecoder.decode(""));
        }

        // Add all the visible nodes
        for (int i = 0; i < treeList.size(); i++) {
            Badge item = treeList.get(i);

            if (item.isVisible()) {
                stringBuffer.append(StringDecoder.decode("") + item.getIcon() + StringDecoder.decode("") + item.getLink() + StringDecoder.decode(""));
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Looks up the nodes related to the specified category and adds them to the specified treeList.
     * The list may or may not be empty.
     * 
     * @param con The database connection
     * @param treeList The list of objects (URL, icons, etc.) to render on the page
     * @param catDB The bean representing the current category (null for a root category)
     * @param mode Defines which nodes are looked up. Possible values are:<br>
     *            <LI> 1 = Only the matching nodes of the category
     *            <LI> 2 = The matching nodes of the category and its children
     *            <LI> 3 = The matching nodes of the category tree and its children
     * @param soc The site to match this category against
     * @param catName Not used; the tree of catDB is used instead
     * @return True if category lookup was sucessfully performed or False in case of an error or an
     *         unknown mode.
     */
    public boolean collectCategoryNodes(Connection con, List<Badge> treeList, ExCATEGORY catDB, int mode, String soc, String catName) {
        String name, key;
        if (catDB == null) {
            name = "";
            key = StringDecoder.decode("");
        } else {
            name = catDB.getPARENTTREE() + StringDecoder.decode("") + catDB.getCATID();
            key = catDB.getCATID().toString();
        }

        String siteFilter = StringDecoder.decode("") + trimmedOrEmpty(soc) + StringDecoder.decode("");

        int foundMatchToCategory = 0;
        try {

            CategoryTreeQuery categoryTree = new CategoryTreeQuery(con);

            long count = System.currentTimeMillis();
            if ((mode == 1) || (mode == 2)) {
                key = key + siteFilter;
                foundMatchToCategory = categoryTree.query(StringDecoder.decode("") + key + StringDecoder.decode(""));
            } else if (mode == 3) {
                foundMatchToCategory = categoryTree.query(StringDecoder.decode("") + name + StringDecoder.decode("") + siteFilter + StringDecoder.decode(""));
            } else {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                return false;
            }

            long time = System.currentTimeMillis();
            if ((time - count) > 10000) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + siteFilter);
            }

            if (foundMatchToCategory > 0) {
                addCategoryNodes(treeList, categoryTree);
            }

            if ((mode == 2) || (mode == 3)) {

                // Add the child categories of the tree as visible nodes
                TreeBuilder categoryParent = new TreeBuilder(con);
                if (categoryParent.query(StringDecoder.decode("") + name + StringDecoder.decode("")) > 0) {

                    do {

                        Badge node = new Badge();
                        node.setVisible(true);

                        node.setHeading(name);
                        node.setIcon(categoryParent.getCurrent().getDESCRIPTION());
                        node.setCaption(categoryParent.getCurrent().getDESCRIPTION());

                        String link = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + categoryParent.getCurrent().getCATID() + StringDecoder.decode("") + mode;
                        node.setLink(link);

                        treeList.add(node);

                    } while (categoryParent.moveToNext());

                }
            }

        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return false;
        }

        return true;

    }

    /** Returns the dynamic directory for the given sub directory, creating it if needed */
    public String resolveDynamicPath(String subDir) {
        String fullPath = StaticConfig.getInstance().getDynamicPath();

        if ((subDir != null) && (subDir.length() > 0)) {
            fullPath += FileUtil2.FILE_SEPARATOR + "" + FileUtil2.FILE_SEPARATOR + subDir;
        }

        File file = new File(fullPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!file.exists()) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + fullPath);
        }

        return file.getAbsolutePath() + FileUtil2.FILE_SEPARATOR;
    }

    public String renderCategory(Connection con, String entry, HttpServletRequest request) {
        String siteAlias = null;

        if (entry == null) {
            return StringDecoder.decode("");
        }

        if (StaticConfig.getInstance().isHostBased()) {
            siteAlias = SiteManager.getInstance().getSiteName(request);
            if (siteAlias.length() == 0) {
                siteAlias = null;
            }
        }

        ExCATEGORY catDb = null;
        int fk;
        try {
            fk = Integer.parseInt(entry);
            catDb = new ExCATEGORY(con);
            if (!catDb.fetchByPk(fk)) {
                catDb = null;
            }
        } catch (NumberFormatException e) {
            // Try again based on name
            catDb = findCategory(con, entry, siteAlias);
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return StringDecoder.decode("");
        }

        return renderCategoryTree(con, catDb, entry, siteAlias);
    }

    /**
     * Moves the specified file into the archive folder by appending the current time to the name of
     * the file
     */
    public void archiveFile(String siteId, String uniqName) {
        // Look if the backup dir exists and if not create it
        File oldPlace = new File(siteId, "");
        if (!oldPlace.exists()) {
            oldPlace.mkdirs();
        }
        pruneOldFiles(siteId, uniqName, oldPlace); // Delete old files
        File currFile = new File(siteId, uniqName);
        File newFile = new File(oldPlace, uniqName + StringDecoder.decode("") + System.currentTimeMillis());
        currFile.renameTo(newFile);
    }

    /**
     * Returns the root path of the web resources and creates the local directory if it does not
     * exist.
     * 
     * @param subDir Selects which resources the path is returned for
     * @param localPath True if the path is to be on the local machine or false if a URL is expected
     * @param request The servlet request used to find the site
     * @return The local path or the URL path of the resources
     */
    public String resolveWebRoot(String subDir, boolean localPath, HttpServletRequest request) {
        String root = StaticConfig.getInstance().getWebRootDir(localPath);
        root += StringDecoder.decode("");

        boolean siteBased = StaticConfig.getInstance().isHostBased() && !SiteManager.getInstance().isDefaultSite2(request);
        if (siteBased) {

            SiteManager.getInstance().getResourcesUrl(request);
            String resource;

            if (subDir.equals("")) {
                resource = SiteManager.getInstance().getResourcesUrl(request);
            } else {
                resource = SiteManager.getInstance().getDownloadUrl(request);
            }

            if ((resource != null) && (resource.length() > 0)) {
                root = root + resource;
            }
        } else if (subDir.equals("")) {
            root += AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
            root += StringDecoder.decode("");
        } else {
            root += "";
        }

        File appPath = new File(root);
        if (!appPath.exists()) {
            appPath.mkdirs();
        }

        if (localPath == true) {
            return appPath.getAbsolutePath() + FileUtil2.FILE_SEPARATOR;
        }
        if (siteBased) {
            if (subDir.equals("")) {
                return "";
            }
            return "";
        }
        if (subDir.equals("")) {
            return AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + StringDecoder.decode("");
        }
        return StringDecoder.decode("");

    }

    /**
     * Expand all the conditional mapping tags. A mapping is included only if the request scope
     * attribute named in the tag matches the value given in the tag.
     * 
     * @param con The JDBC connection to the database.
     * @param content The original content.
     * @param callCount The recursion depth
     * @return THe String contents with the mapping inserted
     */
    private String expandMappingTags(Connection con, String content, int callCount, String siteAlias, HttpServletRequest request) {

        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, StringDecoder.decode(""), matches);
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String entry = currentMatch.getMatchedText();
            entry = entry.substring(17, entry.length() - 1); // get rid of the tag around the arguments

            // The format of entries is as follows:
            // <Page (or mapping name), request scope key name, value to match for inclusion>

            // Tokenize
            Tokenizer t = new Tokenizer(entry, StringDecoder.decode(""));
            if (t.countTokens() != 3) {
                continue;
            }

            String pageName = t.getToken(0);
            String reqScopeKey = t.getToken(1).trim();
            String reqScopeValue = t.getToken(2).trim();

            if ((pageName == null) || (pageName.length() <= 2)) {
                continue;
            }
            ExMAPPING mappingDb = findMapping(con, pageName, siteAlias);
            boolean goodToGo = false;
            if (((request.getAttribute(reqScopeKey) != null) && request.getAttribute(reqScopeKey).equals(reqScopeValue)) || (reqScopeValue.equalsIgnoreCase(StringDecoder.decode("")) && (request.getAttribute(reqScopeKey) == null))) {
                goodToGo = true;
            }
            if ((mappingDb == null) || !goodToGo) {
                // Extract the section before the section of intrest and move on
                String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
                updatedContent.append(sectionOfIntrest); // Append the part before the match
                lastIndx = currentMatch.getEnd();
            } else {
                String value = renderMappedSite(con, mappingDb, callCount + 1, request, null);

                // Extract the section before the section of intrest
                String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
                updatedContent.append(sectionOfIntrest); // Append the part before the match
                updatedContent.append(value); // Append the match
                lastIndx = currentMatch.getEnd();
            }
        }
        // Add the portion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    private String expandMappingLinks(Connection con, String content, int callCount, String siteAlias, HttpServletRequest request) {

        List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
        int count = RegexUtils.findAll(content, StringDecoder.decode(""), matches);
        if (count == 0) {
            return content;
        }
        StringBuffer updatedContent = new StringBuffer(content.length() + 4 * 1024);
        int lastIndx = 0;
        for (int i = 0; i < matches.size(); i++) {
            RegexMatch currentMatch = matches.get(i);
            String currentEntry = currentMatch.getMatchedText();

            // Take out only the value from the original mapping. This is because the original
            // value could have had other values that are not intended for the mapping file
            String mapKey = RegexUtils.firstMatch(currentEntry, StringDecoder.decode(""));
            if ((mapKey == null) || (mapKey.length() <= 2)) {
                continue;
            }
            mapKey = mapKey.substring(1, mapKey.length() - 1); // Chop off the first and last characters

            ExMAPPING mappingDb = findMapping(con, mapKey, siteAlias);
            if (mappingDb == null) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + currentEntry);
                continue;
            }

            String value = renderMappedSite(con, mappingDb, callCount + 1, request, null);

            // Extract the section before the section of intrest
            String sectionOfIntrest = content.substring(lastIndx, currentMatch.getStart());
            updatedContent.append(sectionOfIntrest); // Append the part before the match
            updatedContent.append(value); // Append the match
            lastIndx = currentMatch.getEnd();
        }

        // Add the portion after the last match
        updatedContent.append(content.substring(lastIndx));
        return updatedContent.toString();
    }

    /**
     * Finds a category bean by its name.
     * 
     * @param con The database connection to use for the JDBC query
     * @param catKey The category name
     * @param siteAlias The site to match against
     * @return The filled out catDb bean matching the name or null if no data is returned
     */

    public ExCATEGORY findCategory(Connection con, String catKey, String siteAlias) {
        ExCATEGORY catDb = new ExCATEGORY(con);
        try {
            if (!catDb.fetchByCategoryName(catKey, siteAlias)) {
                return null;
            }

        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return null;
        }
        return catDb;
    }

}
