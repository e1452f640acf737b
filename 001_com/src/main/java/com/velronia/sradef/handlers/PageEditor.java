/*
 * Lets a user edit lists of named entries that sit inside marked blocks of a site's header and
 * footer text. The first request with no session state runs loadEntries. It parses record
 * definitions from the template metadata, cuts each record's block out of the header or footer,
 * derives its items from placeholders, and stores the records in the session. Later requests carry
 * a go parameter that picks an action: show, add, update, delete or move. Each action changes the
 * items held in the session, and rewriteFile then rebuilds every block and writes the header and
 * footer back. The fileKey field, set at the start of each request, selects the site's files for
 * every read and write.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.model.IndexedName;
import com.velronia.sradef.model.ParsedRecord;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.text.HeaderTokenizer;
import com.velronia.util.text.TextToken;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpSession;
import unnamed.StringDecoder;

public class PageEditor extends BaseHandler {

	public static final String defaultText = "";
	public static final String defaultName = "";
	public static final String defaultValue = "";

	/**
	 * Set by handleRequest before any action runs; every SiteManager read and write in this class
	 * uses it to pick the site's header, footer and metadata.
	 */
	String fileKey = "";

	private String openTag(String code) {
		return defaultText.replaceAll(StringDecoder.decode(""), code);
	}

	/**
	 * Looks in the header first and falls back to the footer only when the code is absent there.
	 * It returns the text from the start of code through the end of the first stopAt after it. For
	 * example, with buff "ab[X]..[/X]cd", code "[X]" starts at 2, "[/X]" is found at 7, posEnd is
	 * 7+4=11, and the result is "[X]..[/X]".
	 */
	private String extractValue(String code, String stopAt) {

		String buff = SiteManager.getInstance().readHeader(fileKey);
		if (buff.indexOf(code) == -1)
			buff = SiteManager.getInstance().readFooter(fileKey);
		if (buff.indexOf(code) == -1) {
			LoggingFW.log(30000, this, StringDecoder.decode("")
					+ fileKey + StringDecoder.decode("") + code);
			return null;
		}
		int posStart = buff.indexOf(code);
		int posEnd = buff.indexOf(stopAt, posStart) + stopAt.length();

		if (posStart == -1 || posEnd == -1) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileKey + StringDecoder.decode("")
					+ code + StringDecoder.decode("") + stopAt);
			return null;
		}
		return buff.substring(posStart, posEnd);
	}

	/**
	 * Builds the editor markup for the current site through the inherited appendRecords, stores it
	 * as a request attribute and redirects to the editor view.
	 */
	private void renderEditor() {
		StringBuffer buff = new StringBuffer();
		String siteKey = SiteManager.getInstance().readHeaderFor(request);
		buff.append(StringDecoder.decode(""));
		appendRecords(siteKey, buff, 0, 3, true);
		request.setAttribute(StringDecoder.decode(""), buff.toString());
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Both label and extra must be non-empty; otherwise it alerts and returns before any session
	 * data or file is touched. Every item whose index equals id gets the new title and name, then
	 * the files are rebuilt from the session.
	 */
	private void updateEntry() {
		String pageCode = request.getParameter(StringDecoder.decode(""));
		String label = request.getParameter(StringDecoder.decode(""));
		String extra = request.getParameter(StringDecoder.decode(""));
		// Integer.parseInt throws NumberFormatException when this parameter is missing or not
		// numeric.
		int id = Integer.parseInt(request.getParameter(""));

		if (label == null || extra == null || label.isEmpty() || extra.isEmpty()) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		ParsedRecord obj = findPageBlock(pageCode);
		List<IndexedName> lst = obj.getItems();
		for (int i = 0; i < lst.size(); i++) {
			if (lst.get(i).getIndex() == id) {
				lst.get(i).setTitle(label);
				lst.get(i).setName(extra);
			}
		}
		rewriteFile();
		forward();
	}

	/**
	 * Copies the matching entry's index, title and name into request attributes as strings, so the
	 * renderEditor call that follows in handleRequest can show them. When no entry matches, it
	 * only logs and sets nothing.
	 */
	private void showEntry() {
		String id = request.getParameter("");
		String pageCode = request.getParameter("");

		IndexedName e = findEntry(Integer.parseInt(id), pageCode);
		if (e == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), e.getIndex() + "");
		request.setAttribute(StringDecoder.decode(""), e.getTitle() + "");
		request.setAttribute(StringDecoder.decode(""), e.getName() + "");

	}

	/**
	 * Returns one more than the index of the last item in list order, not the largest index: for
	 * indices [3, 1] it returns 2. A null or empty list gives 1.
	 */
	private int nextEntryId(List<IndexedName> list) {

		if (list == null)
			return 1;

		if (list.size() == 0)
			return 1;

		else
			return list.get(list.size() - 1).getIndex() + 1;

	}

	/**
	 * Searches the record list kept in the session by a linear scan and returns the first record
	 * whose code matches, or null. getSession(true) creates a session if none exists.
	 */
	private ParsedRecord findPageBlock(String pageCode) {

		HttpSession session = request.getSession(true);
		List<ParsedRecord> lst = (ArrayList<ParsedRecord>) session.getAttribute(StringDecoder.decode(""));
		for (int i = 0; i < lst.size(); i++) {
			if (lst.get(i).getCode().equals(pageCode))
				return lst.get(i);
		}
		return null;
	}

	/**
	 * Returns false when the metadata is missing, when no valid record lines exist, or when none
	 * of the records' blocks can be found. On success it replaces the session's record list with
	 * the fresh one.
	 */
	private boolean loadEntries() {

		String buff = SiteManager.getInstance().readTemplateMeta(fileKey);
		if (buff == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileKey);
			return false;
		}

		List<ParsedRecord> list = parseEntries();
		if (list == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + "" + fileKey);
			return false;
		}

		// Loop for all entries
		for (int i = list.size() - 1; i >= 0; i--) {
			String code = list.get(i).getCode();
			String value = extractValue(openTag(code), closeTag(code));
			if (value != null) {
				list.get(i).setLabel(value);
				// The items are rebuilt from the placeholders in the block text just stored as the
				// label.
				list.get(i).setItems(findPlaceholders(list.get(i)));
			} else {
				list.remove(i);
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(fileKey).append(StringDecoder.decode("")).append(code).toString());
			}
		}

		if (list.size() == 0) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}

		HttpSession session = request.getSession(true);
		session.setAttribute(StringDecoder.decode(""), list);

		return true;
	}

	@Override
	public boolean handleRequest() {

		// Must come first because every helper reads and writes through fileKey.
		fileKey = SiteManager.getInstance().readHeaderFor(request);

		if (SiteManager.getInstance().isRootSite(request)) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String go = request.getParameter(StringDecoder.decode(""));
		// Actions run only while the session attribute exists and go is given; anything else falls
		// through to a full reload from the files.
		if (isSessionActive() && go != null) {
			if (go.equals(StringDecoder.decode(""))) // Render page for edit
				renderEditor();
			else if (go.equals(StringDecoder.decode(""))) {
				// showEntry runs first so its request attributes are set before renderEditor
				// redirects.
				showEntry();
				renderEditor();
			} else if (go.equals(StringDecoder.decode("")))
				deleteEntry();
			else if (go.equals(StringDecoder.decode("")))
				addEntry();
			else if (go.equals(StringDecoder.decode("")))
				updateEntry();
			else if (go.equals(StringDecoder.decode("")))
				applyEdit();
			else if (go.equals(StringDecoder.decode("")))
				moveEntry();
			else if (go.equals(StringDecoder.decode("")))
				forward();
		} else {
			// A reload replaces any earlier session list, which discards item changes that were
			// not written.
			if (!loadEntries())
				setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			else
				forward();
		}
		return true;
	}

	/**
	 * Swaps the matching item with the previous item when where equals the decoded value, and with
	 * the next item otherwise. Lists with zero or one item return at once, with no rewrite and no
	 * forward.
	 */
	private void moveEntry() {

		String pageCode = request.getParameter("");
		int id = Integer.parseInt(request.getParameter(""));
		String where = request.getParameter(StringDecoder.decode(""));

		ParsedRecord objPageBlock = findPageBlock(pageCode);
		List<IndexedName> list = objPageBlock.getItems();
		if (list.size() == 0 || list.size() == 1)
			return;

		for (int i = 0; i < list.size(); i++) {

			if (list.get(i).getIndex() == id) {
				if (where.equals(StringDecoder.decode(""))) {
					IndexedName obj = list.get(i - 1);
					list.set(i - 1, list.get(i));
					list.set(i, obj);
				} else {
					IndexedName obj = list.get(i + 1);
					list.set(i + 1, list.get(i));
					list.set(i, obj);
				}
				break;
			}
		}
		rewriteFile();
		forward();
	}

	/**
	 * Paired with openTag: extractValue, applyEdit, rewriteFile and buildEntryText all rely on
	 * these two producing the same markers for a given code.
	 */
	private String closeTag(String code) {
		return defaultText.replaceAll(StringDecoder.decode(""), code);
	}

	/**
	 * Logs and returns null when the block or its item list is missing; otherwise returns the
	 * first item with the given index, or null.
	 */
	private IndexedName findEntry(int id, String pageCode) {

		ParsedRecord objParsedRecord = findPageBlock(pageCode);
		if (objParsedRecord == null) {
			LoggingFW.log(30000,
					this,
					StringDecoder.decode("") + pageCode
							+ StringDecoder.decode("") + fileKey);
			return null;
		}
		List<IndexedName> list = objParsedRecord.getItems();
		if (list == null) {
			LoggingFW.log(30000,
					this,
					StringDecoder.decode("") + pageCode
							+ StringDecoder.decode("") + fileKey);
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getIndex() == id)
				return list.get(i);
		}

		return null;
	}

	/**
	 * Puts back the record's stored label, which is the block text captured by loadEntries, in
	 * place of the current block. It tries the header first, then the footer, and writes only the
	 * part that changed. replaceAll treats the assembled pattern as a regular expression and the $
	 * and \ characters in oldText as group references and escapes.
	 */
	private void applyEdit() {
		boolean changedHeader = false;
		boolean changedFooter = false;
		String buffHeader = SiteManager.getInstance().readHeader(fileKey);
		String buffFooter = SiteManager.getInstance().readFooter(fileKey);
		// Remove existing, add new
		String code = request.getParameter("");
		ParsedRecord objParsedRecord = findPageBlock(code);
		String openTag = openTag(code);
		String closeTag = closeTag(code);
		String oldText = objParsedRecord.getLabel();

		if (buffHeader.indexOf(openTag) != -1) {
			buffHeader = buffHeader.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, oldText);
			changedHeader = true;
		} else if (buffFooter.indexOf(openTag) != -1) {
			buffFooter = buffFooter.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, oldText);
			changedFooter = true;
		}

		if (changedHeader)
			SiteManager.getInstance().writeHeader(buffHeader, fileKey);
		if (changedFooter)
			SiteManager.getInstance().writeFooter(buffFooter, fileKey);
		forward();
	}

	/**
	 * The Tokenizer splits the metadata on the "\r\n" delimiters. Only lines with the decoded
	 * prefix that build a valid ParsedRecord are kept. An empty result is returned as null, so
	 * loadEntries treats it the same as missing metadata.
	 */
	private List<ParsedRecord> parseEntries() {
		String buff = SiteManager.getInstance().readTemplateMeta(fileKey);
		if (buff == null)
			return null;

		List<ParsedRecord> list = new ArrayList<ParsedRecord>();
		Tokenizer tz = new Tokenizer(buff, "\r\n");

		for (int i = 0; i < tz.countTokens(); i++) {
			if (tz.getToken(i).startsWith(StringDecoder.decode(""))) {
				ParsedRecord p = new ParsedRecord(tz.getToken(i));
				if (p.isValid())
					list.add(p);
			}
		}
		if (list.size() > 0)
			return list;
		else
			return null;

	}

	/**
	 * Rebuilds each record's block from its session items and swaps it into the header, or failing
	 * that the footer, in memory. Each file is then written at most once, and only if it changed.
	 */
	private void rewriteFile() {

		boolean changedHeader = false;
		boolean changedFooter = false;

		String buffHeader = SiteManager.getInstance().readHeader(fileKey);
		String buffFooter = SiteManager.getInstance().readFooter(fileKey);

		// getSession() without true does not create a session; the list read next comes from the
		// one loadEntries filled.
		HttpSession session = request.getSession();

		List<ParsedRecord> list = (ArrayList<ParsedRecord>) session.getAttribute(StringDecoder.decode(""));

		// Work from bottom to top
		for (int i = list.size() - 1; i >= 0; i--) {
			String code = list.get(i).getCode();
			String openTag = openTag(code);
			String closeTag = closeTag(code);

			String newText = buildEntryText(list.get(i));

			// A null result means the group split failed in buildEntryText; that block keeps its
			// current file text.
			if (newText == null)
				continue;

			if (buffHeader.indexOf(openTag) != -1) {
				buffHeader = buffHeader.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, newText);
				changedHeader = true;
			} else if (buffFooter.indexOf(openTag) != -1) {
				buffFooter = buffFooter.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, newText);
				changedFooter = true;
			}
		}

		if (changedHeader)
			SiteManager.getInstance().writeHeader(buffHeader, fileKey);
		if (changedFooter)
			SiteManager.getInstance().writeFooter(buffFooter, fileKey);
	}

	/**
	 * Removes only the first item with the given index. The files are rebuilt only when the record
	 * has an item list, but the request is forwarded either way.
	 */
	private void deleteEntry() {

		int id = Integer.parseInt(request.getParameter(""));
		String pageCode = request.getParameter("");

		ParsedRecord objParsedRecord = findPageBlock(pageCode);
		List<IndexedName> list = objParsedRecord.getItems();

		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getIndex() == id) {
					list.remove(i);
					break;
				}
			}
			rewriteFile();
		}
		forward();
	}

	/**
	 * Reports whether the session holds the decoded attribute; handleRequest uses this to choose
	 * between running an action and reloading.
	 */
	private boolean isSessionActive() {
		HttpSession session = request.getSession(true);
		if (session.getAttribute(StringDecoder.decode("")) == null)
			return false;
		return true;
	}

	/**
	 * This will render all entries, whether they are marked in enabled state or
	 * not
	 * 
	 * @param currRecord
	 *            - Objects containing the entries
	 */
	private String renderEntries(ParsedRecord currRecord) {

		// Tokenizes the stored label and, for token i, replaces the first occurrence of that
		// token's text with markup built from the i-th item. This keeps the original layout for
		// disabled records. replaceFirst treats the token text as a regular expression.
		String iText = currRecord.getLabel();

		List<TextToken> arr = new ArrayList<TextToken>();
		HeaderTokenizer.tokenize(iText, StringDecoder.decode(""), arr);

		for (int i = 0; i < arr.size(); i++) {

			String toReplace = arr.get(i).getText();
			String extra = "";
			if (currRecord.getExtra() != null && !currRecord.getExtra().equals(""))
				extra = StringDecoder.decode("") + currRecord.getExtra() + "";

			String entryText = new StringBuilder(StringDecoder.decode(""))
					.append(currRecord.getItems().get(i).getName())
					.append("")
					.append(extra)
					.append(StringDecoder.decode(""))
					.append(currRecord.getItems().get(i).getTitle())
					.append(StringDecoder.decode("")).toString();

			iText = iText.replaceFirst(toReplace, entryText);
		}
		return iText;
	}

	/**
	 * Uses the same non-empty checks as updateEntry. The new item takes its id from nextEntryId,
	 * is appended at the end of the list, and the files are rebuilt.
	 */
	private void addEntry() {

		String pageCode = request.getParameter(StringDecoder.decode(""));
		String label = request.getParameter(StringDecoder.decode(""));
		String extra = request.getParameter(StringDecoder.decode(""));

		if (label == null || extra == null || label.isEmpty() || extra.isEmpty()) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		ParsedRecord obj = findPageBlock(pageCode);
		List<IndexedName> list = obj.getItems();
		if (list == null)
			list = new ArrayList<IndexedName>();
		int id = nextEntryId(list);
		list.add(new IndexedName(label, extra, id));

		rewriteFile();
		forward();
		return;
	}

	/**
	 * Returns "" when the record has no items, so rewriteFile replaces that block with nothing.
	 * Disabled records are rendered through renderEntries. Enabled records have each item wrapped
	 * in a prefix and suffix taken from the group text, with the kind text placed between items.
	 * Two items give open, prefix, item1, suffix, link, prefix, item2, suffix, close.
	 */
	private String buildEntryText(ParsedRecord currRecord) {

		List<IndexedName> list = currRecord.getItems();
		if (list == null)
			return "";

		if (currRecord.isEnabled() == false)
			return renderEntries(currRecord);

		String group = currRecord.getGroup();
		String link = currRecord.getKind();

		String prefix = "";
		String suffix = "";

		try {
			if (group.equals(""))
				;
			else {
				// The prefix is the text before the decoded marker, and the suffix starts 18
				// characters after where the marker begins. If the marker is absent, indexOf gives
				// -1, substring throws, and the catch returns null.
				prefix = group.substring(0, group.indexOf(StringDecoder.decode("")));
				suffix = group.substring(group.indexOf(StringDecoder.decode("")) + 18);
			}
		} catch (Exception e1) {
			LoggingFW.logError(40000, this, StringDecoder.decode(""), e1);
			return null;
		}

		String code = currRecord.getCode();
		String openTag = openTag(code);
		String closeTag = closeTag(code);
		StringBuilder bldr = new StringBuilder();
		bldr.append(openTag);
		for (int i = 0; i < list.size(); i++) {

			if (i > 0)
				bldr.append(link);

			bldr.append(prefix);

			String extra = "";
			if (currRecord.getExtra() != null && !currRecord.getExtra().equals(""))
				extra = new StringBuilder(StringDecoder.decode("")).append(currRecord.getExtra()).append("").toString();

			String entryText = new StringBuilder(StringDecoder.decode(""))
					.append(list.get(i).getName())
					.append("")
					.append(extra)
					.append(StringDecoder.decode(""))
					.append(list.get(i).getTitle())
					.append(StringDecoder.decode(""))
					.toString();

			bldr.append(entryText);
			bldr.append(suffix);
		}
		bldr.append(closeTag);
		return bldr.toString();

	}

	/**
	 * Splits the label on the record's category, or on the decoded default when the category is
	 * empty. Each token that contains the marker becomes an item whose index is the token's
	 * position and whose id is the four characters starting at the marker.
	 */
	private List<IndexedName> findPlaceholders(ParsedRecord currRecord) {
		String sep = currRecord.getCategory();
		List<TextToken> list = new ArrayList<TextToken>();

		List<IndexedName> ret = new ArrayList<IndexedName>();

		if (sep.equals(""))
			HeaderTokenizer.tokenize(currRecord.getLabel(), StringDecoder.decode(""), list);
		else
			HeaderTokenizer.tokenize(currRecord.getLabel(), sep, list);

		for (int i = 0; i < list.size(); i++) {
			String place = list.get(i).getText();
			if (place.indexOf(StringDecoder.decode(""))!= -1)
			{
				String id = place.substring(place.indexOf(StringDecoder.decode("")), place.indexOf(StringDecoder.decode("")) + 4);
				ret.add(new IndexedName(i, id));
				
			}
		}
		return ret;
	}

	/**
	 * Sets the decoded result attribute and redirects; most actions end here.
	 */
	private void forward() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		redirectTo(StringDecoder.decode(""));
	}
}
