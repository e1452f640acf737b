/*
 * Lets a request edit the link menus embedded in a site's header and footer templates. handle
 * records the site name, rejects the default site and, when the session holds no menu list or no
 * action is given, loads the menus: entries from the template meta, each cut out of the header or
 * footer between its start key and end pattern, parsed into links and stored in the session. Later
 * actions find a menu in that session list and change its links. saveSessionMenus then re-renders
 * every menu and writes back whichever file holds it, and each action ends by dispatching to a
 * JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.model.Link;
import com.velronia.sradef.model.ParsedEntry;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes request, displayError, dispatchToJsp and fillPageOptions from RequestHelper and adds no
 * constructor of its own.
 */
public class ModifySiteMenu extends RequestHelper {

	public static final String MENU_SEPERATOR_STRING = "";

	public static final String MENU_END_STRING = "";

	public static final String MENU_START_STRING = "";



	/**
	 * Holds the site name rather than a menu name; handle assigns it from SiteManager on each
	 * request before any other method runs, and the template, header and footer reads and writes
	 * below pass it.
	 */
	String menuName = "";


	/***
	 * Loads the menus defined in the template meta data of the site
	 * 
	 * @return the valid menus, or null if there are none
	 */
	private List<ParsedEntry> loadMenus() {

		// A null meta read means the site has no template meta, so there is nothing to parse.
		String content = SiteManager.getInstance().readTemplateMeta(menuName);
		if (content == null) {
			return null;
		}

		List<ParsedEntry> menus = new ArrayList<ParsedEntry>();

		// Splits on the carriage return and line feed characters, so both Unix and Windows line
		// endings yield one token per line.
		Tokenizer tokenizer = new Tokenizer(content, "\r\n");
		for (int i = 0; i < tokenizer.countTokens(); i++) {

			String line = tokenizer.getToken(i);

			// Only lines starting with the menu tag define a menu
			if (!line.startsWith(StringDecoder.decode(""))) {
				continue;
			}

			// ParsedEntry parses the whole line, and entries it reports as invalid are dropped
			// silently.
			ParsedEntry me = new ParsedEntry(line);
			if (me.isValid()) {
				menus.add(me);
			}

		}
		// An empty result becomes null, so callers test for null rather than for an empty list.
		return (menus.size() > 0) ? menus : null;
	}

	/***
	 * Puts position, title and href of an item at a given position into the
	 * request
	 */
	private void showItemDetails() {
		// Integer.parseInt below throws NumberFormatException if the position parameter is missing
		// or not numeric.
		String position   = request.getParameter("");
		String menuLabel = request.getParameter("");
		Link target = findItem(Integer.parseInt(position), menuLabel);
		if (target == null) {
			LoggingFW.log(
					30000,
					this,
					StringDecoder.decode(""));
		} else {
			// Values are stored as strings by concatenation, so a null title or href becomes the
			// text "null".
			request.setAttribute(StringDecoder.decode(""), "" + target.getPosition());
			request.setAttribute(StringDecoder.decode(""), "" + target.getTitle());
			request.setAttribute(StringDecoder.decode(""), "" + target.getHref());
		}
	}

	private void showOptions() {
		StringBuffer optionContent = new StringBuffer(); 
		// This local shadows the field but is filled from the same getSiteName call.
		String menuName = SiteManager.getInstance().getSiteName(request);
		optionContent.append(StringDecoder.decode(""));
		super.fillPageOptions(menuName, optionContent, 0, 3, true);
		request.setAttribute(StringDecoder.decode(""), optionContent.toString());
		super.dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns false, and stores nothing, when the meta is missing, has no valid entries, or none
	 * of its entries can be located in the header or footer.
	 */
	private boolean loadMenusIntoSession() {

		String content = SiteManager.getInstance().readTemplateMeta(menuName);
		if (content == null) {
			LoggingFW.log(
					30000,
					this,
					StringDecoder
							.decode("") + menuName);
			return false;
		}

		List<ParsedEntry> menus = loadMenus();

		if (menus == null) {
			LoggingFW.log(
					30000,
					this,
					StringDecoder.decode("") + menuName);
			return false;
		}

		// Walks backwards so that remove(i) only shifts entries that were already visited.
		for (int i = menus.size() - 1; i >= 0; i--) {

			ParsedEntry myName = menus.get(i);
			String menuLabel = myName.getKey();

			// The block runs from the menu's start key up to and including its end pattern,
			// searched in the header first and then in the footer.
			String tmp = extractBetween(buildItemKey(menuLabel),
					buildPattern(menuLabel));
			if (tmp == null) {
				menus.remove(i);
				LoggingFW.log(
						30000,
						this,
						StringDecoder
								.decode("") + menuName
								+ StringDecoder.decode("") + menuLabel);
				continue;
			}

			// The owner must be set before parseItems, which reads its links from that block.
			myName.setOwner(tmp);
			myName.setLinks( parseItems(myName) ); // Now associate list of
												// links ...
		}
		if (menus.size() == 0) {
			LoggingFW.log(
					30000,
					this,
					StringDecoder.decode(""));
			return false;
		}

		// Only reached when at least one menu survived; hasSession later tests this same attribute
		// to decide whether to reload.
		request.getSession(true).setAttribute(
				StringDecoder.decode(""),
				menus);

		return true;
	}

	private void editItem() {
		String menuLabel 	= request.getParameter(StringDecoder.decode(""));
		String title 	= request.getParameter(StringDecoder.decode(""));
		String target 	= request.getParameter(StringDecoder.decode(""));
		int position 	= Integer.parseInt(request.getParameter(""));
		// The position is parsed before this check, so a bad position fails before any validation
		// message is shown.
		if (title == null || target == null || title.isEmpty() || target.isEmpty()) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}
		List<Link> list = findMenu(menuLabel).getLinks();
		// No break: every link with this position is updated, not only the first.
		for (int i = 0; i < list.size(); i++) {
			Link item = list.get(i);
			if (item.getPosition() == position) {
				list.get(i).setTitle(title);
				list.get(i).setHref(target);
			}
		}
		// Writes the whole session state back to the files before showing the result.
		saveSessionMenus();
		showResultPage();
	}

	/**
	 * Uses the last link's position plus one, not the largest position; positions 0, 1, 2 give 3,
	 * and an empty or null list gives 1.
	 */
	private int nextItemId(List<Link> items) {
		if (items == null) {
			return 1;
		}
		if (items.size() == 0) {
			return 1;
		}
		return items.get(items.size() - 1).getPosition() + 1;
	}

	private void moveItem() {
		String menuName = request.getParameter("");
		int position = Integer.parseInt(request.getParameter(""));
		String direction = request.getParameter(StringDecoder.decode(""));

		ParsedEntry me = findMenu(menuName);
		List<Link> items = me.getLinks();
		// Zero or one link means there is nothing to swap, and the method returns without
		// dispatching any page.
		if (items.size() == 0 || items.size() == 1) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			Link targetItem = items.get(i);
			if (targetItem.getPosition() == position) {
				// A match on this direction swaps the link with its predecessor; any other value
				// swaps it with its successor.
				if (direction.equals(StringDecoder.decode(""))) {
					Link tmpItem = items.get(i - 1);
					items.set(i - 1, items.get(i));
					items.set(i, tmpItem);
				} else {
					Link tmpItem = items.get(i + 1);
					items.set(i + 1, items.get(i));
					items.set(i, tmpItem);
				}
				break;
			}
		}

		saveSessionMenus();
		showResultPage();
	}

	/**
	 * Removes the first link with the given position; the positions of the remaining links are not
	 * renumbered, so gaps stay.
	 */
	private void deleteItem() {
		int position = Integer.parseInt(request.getParameter(""));

		List<Link> items = findMenu(request.getParameter("")).getLinks();
		// With no link list nothing is saved and the files are left untouched.
		if (items == null) {
			showResultPage();
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			Link item = items.get(i);
			if (item.getPosition() == position) {
				// Delete this item
				items.remove(i);
				break;
			}
		}

		saveSessionMenus();
		showResultPage();

	}

	private void addItem() {
		String menuLabel 	= request.getParameter(StringDecoder.decode(""));
		String title 		= request.getParameter(StringDecoder.decode(""));
		String target 		= request.getParameter(StringDecoder.decode(""));

		if (title == null || target == null || title.isEmpty()
				|| target.isEmpty()) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		List<Link> items = findMenu(menuLabel).getLinks();
		
		//If there are no items, start with an empty list
		if ( items == null ) {
			items = new ArrayList<Link>();
		}
		
		// Example: with links at positions 0, 1 and 2 the new link gets position 3 and is appended
		// at the end.
		int position = nextItemId(items);
		items.add(new Link(title, target, position));

		saveSessionMenus();
		showResultPage();
	}

	/**
	 * Replaces the menu's current block with the owner text captured when the menus were loaded,
	 * so the file gets back the block as it was then; the header is checked first and at most one
	 * file is written.
	 */
	private void updateItem() {

		boolean headerChanged = false;
		boolean footerChanged = false;

		String header = SiteManager.getInstance().readHeader( menuName );
		String footer = SiteManager.getInstance().readFooter( menuName );
		String menuLabel = request.getParameter("");
		ParsedEntry me = findMenu(menuLabel);
		
		String key = buildItemKey(menuLabel);
		String pattern = buildPattern(menuLabel);
		String replacement = me.getOwner();
		if (header.indexOf(key) != -1) {
			// The search text is a regex built from the key and pattern, and replacement is used
			// as a replacement string, so any $ or backslash in it is interpreted.
			header = header.replaceAll(StringDecoder.decode("") + key + StringDecoder.decode("") + pattern
					+ StringDecoder.decode("") + pattern, replacement);
			headerChanged = true;
		} else if (footer.indexOf(key) != -1) {
			footer = footer.replaceAll(StringDecoder.decode("") + key + StringDecoder.decode("") + pattern
					+ StringDecoder.decode("") + pattern, replacement);
			footerChanged = true;
		}

		if (headerChanged) {
			SiteManager.getInstance().writeHeader( header, menuName );
		}
		if (footerChanged) {
			SiteManager.getInstance().writeFooter( footer, menuName );
		}

		showResultPage();
	}

	/**
	 * Returns true on every path, including an unknown action, which dispatches no page at all.
	 */
	@Override
	public boolean handle() {

		// menuName holds the name of the site we are working with
		menuName = SiteManager.getInstance().getSiteName(request);

		/***
		 * The modify menu commands do not work with default site.
		 */
		if ( SiteManager.getInstance().isDefaultSite2( request ) == true ) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return true;
		}

		String action = request.getParameter(StringDecoder.decode(""));

		// A missing session list or a missing action rebuilds the list from the files, replacing
		// whatever the session held.
		if (!hasSession() || action == null) {
			if (!loadMenusIntoSession()) {
				displayError(StringDecoder.decode(""),
						StringDecoder.decode(""));
				return true;
			}
			showResultPage();
			return true;
		}

		// ---------- User interface --------------------------

		if (action.equals(StringDecoder.decode(""))) {
			// Show menu options
			showOptions();
			return true;
		}

		if (action.equals(StringDecoder.decode(""))) {
			// Show information about the item
			showItemDetails();
			// The details are left as request attributes for the options page that showOptions
			// dispatches to.
			showOptions();
			return true;
		}

		// ---------- Editing and other commands--------------

		if (action.equals(StringDecoder.decode(""))) {
			deleteItem();
			return true;
		}

		if (action.equals(StringDecoder.decode(""))) {
			addItem();
			return true;
		}

		if (action.equals(StringDecoder.decode(""))) {
			editItem();
			return true;
		}
		if (action.equals(StringDecoder.decode(""))) {
			updateItem();
			return true;
		}

		if (action.equals(StringDecoder.decode(""))) {
			moveItem();
			return true;
		}

		if (action.equals(StringDecoder.decode(""))) {
			showResultPage();
			return true;
		}

		return true;

	}

	private boolean hasSession() {
		// getSession(true) creates a session if none exists, so this only tests for the menu
		// attribute.
		if (request.getSession(true).getAttribute(StringDecoder.decode("")) == null) {
			return false;
		}
		return true;
	}

	private void showResultPage() {

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));

	}

	/***
	 * Returns a string where the <a href > labels in the menu entry e are
	 * replaced with the actual menu items.
	 * 
	 * @param e
	 * @return
	 */
	private String renderMenu(ParsedEntry e) {

		// Used for disabled entries: each regex match in the stored block is replaced, in order,
		// by a link built from the link at the same index, so there must be at least as many links
		// as matches.
		String header = e.getOwner();
		List<RegexMatch> matches = new ArrayList<RegexMatch>();
		RegexUtils.findAll(header, StringDecoder.decode(""), matches);
		for (int i = 0; i < matches.size(); i++) {
			String find = matches.get(i).getMatchedText();
			String category = "";

			if (e.getCategory() != null && !e.getCategory().equals("")) {
				category = StringDecoder.decode("") + e.getCategory() + "";
			}

			String replace = StringDecoder.decode("")
					+ e.getLinks().get(i).getHref() + "" + category
					+ StringDecoder.decode("")
					+ e.getLinks().get(i).getTitle() + StringDecoder.decode("");

			// replaceFirst takes the matched text as a regex and replace as a replacement string,
			// and replaces the first remaining occurrence.
			header = header.replaceFirst(find, replace);
		}
		return header;
	}

	/***
	 * Returns a html string consisting of the menu entries
	 * 
	 * @return
	 */
	private String renderMenuItems(ParsedEntry myName) {

		List<Link> links = myName.getLinks();

		// An empty string is returned here, and saveSessionMenus then replaces the whole menu
		// block with it.
		if (links == null) {
			return "";
		}

		String menuLabel = myName.getKey(); // Used for matching and replacing
		// in header and footer
		if (myName.isEnabled() == false) {
			return renderMenu(myName);
		}

		String region = myName.getRegion();
		String separator = myName.getLabel(); // The label is used as separator

		String before = "";
		String after = "";
		if (!region.equals("")) {
			/***
			 * This will return the before and after text around the entries in
			 * the menu.
			 */
			try {
				// before is the region text up to the marker and after begins 18 characters past
				// where the marker starts; a region without the marker makes substring throw,
				// which is logged and yields null.
				before = region.substring(0, region
						.indexOf(StringDecoder.decode("")));
				after = region.substring(region
						.indexOf(StringDecoder.decode("")) + 18);
			} catch (Exception ex) {
				LoggingFW.log(40000, this, StringDecoder.decode(""), ex);
				return null;
			}
		}

		String key = buildItemKey(menuLabel);
		String pattern = buildPattern(menuLabel);

		// Output is key, then for each link: a separator (not before the first), before, the
		// anchor, after; then the end pattern. Two links give key + before + A1 + after + sep +
		// before + A2 + after + pattern.
		StringBuilder b = new StringBuilder();
		b.append(key);
		for (int j = 0; j < links.size(); j++) {
			if (j > 0) {
				b.append(separator);
			}
			b.append(before);

			String category = "";
			if (myName.getCategory() != null && !myName.getCategory().equals("")) {
				category = StringDecoder.decode("") + myName.getCategory() + "";
			}

			b.append(StringDecoder.decode("")
					+ links.get(j).getHref() + "" + category
					+ StringDecoder.decode("") + links.get(j).getTitle()
					+ StringDecoder.decode(""));

			b.append(after);
		}
		b.append(pattern);

		return b.toString();
	}

	/***
	 * Builds the key that marks the start of the given menu in the header or
	 * footer.
	 * 
	 * @param name
	 * @return the key of the menu
	 */
	private String buildItemKey(String name) {
		// Substitutes the name into the start template with replaceAll, so a $ or backslash in the
		// name is treated as replacement syntax.
		return MENU_START_STRING.replaceAll(StringDecoder.decode(""), name);
	}

	/***
	 * Returns the string which is used to match the tags of a given menu. It
	 * is used with replaceAll() in the header and footer.
	 * 
	 * @param name
	 * @return the pattern of the menu
	 */
	private String buildPattern(String name) {
		// Same substitution as buildItemKey, applied to the end template.
		return MENU_SEPERATOR_STRING.replaceAll(StringDecoder.decode(""), name);
	}

	/***
	 * Go through all items in the session and record the current state in the
	 * header and footer files.
	 */
	private void saveSessionMenus() {
		boolean headerChanged = false;
		boolean footerChanged = false;

		// The files are read fresh on each save, so edits made to them since loading are kept
		// outside the menu blocks.
		String header = SiteManager.getInstance().readHeader( menuName );
		String footer = SiteManager.getInstance().readFooter( menuName );

		List<ParsedEntry> menus = (List<ParsedEntry>) request.getSession()
				.getAttribute(StringDecoder.decode(""));

		// Each menu is rendered and swapped into whichever file contains its key, the header
		// taking precedence.
		for (int i = menus.size() - 1; i >= 0; i--) {
			ParsedEntry myName = menus.get(i);
			String menuLabel = myName.getKey();

			String key = buildItemKey(menuLabel);
			String pattern = buildPattern(menuLabel);

			String replacement = renderMenuItems(myName);
			// Null means the menu's region could not be split; that menu's block is left
			// unchanged.
			if (replacement == null) {
				continue;
			}

			if (header.indexOf(key) != -1) {
				header = header.replaceAll(StringDecoder.decode("") + key + StringDecoder.decode("") + pattern
						+ StringDecoder.decode("") + pattern, replacement);
				headerChanged = true;
			} else if (footer.indexOf(key) != -1) {
				footer = footer.replaceAll(StringDecoder.decode("") + key + StringDecoder.decode("") + pattern
						+ StringDecoder.decode("") + pattern, replacement);
				footerChanged = true;
			}
		}

		// A file is written only if at least one menu in it was replaced.
		if (headerChanged) {
			SiteManager.getInstance().writeHeader( header, menuName );
		}

		if (footerChanged) {
			SiteManager.getInstance().writeFooter( footer, menuName );
		}
		return;

	}

	/**
	 * Returns the first link with the position, or null after logging when the menu or its link
	 * list is missing; ModifySiteMenu.this.menuName reaches the field, since the parameter shadows
	 * it.
	 */
	private Link findItem(int position, String menuName) {

		ParsedEntry me = findMenu(menuName);
		if (me == null) {
			LoggingFW.log(
					30000,
					this,
					StringDecoder
							.decode("")
							+ menuName
							+ StringDecoder.decode("") + ModifySiteMenu.this.menuName);
			return null;

		}
		List<Link> list = me.getLinks();
		if (list == null) {
			LoggingFW.log(
					30000,
					this,
					StringDecoder
							.decode("")
							+ menuName
							+ StringDecoder.decode("") + ModifySiteMenu.this.menuName);
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPosition() == position) {
				return list.get(i);
			}
		}
		return null;
	}

	private ParsedEntry findMenu(String menuName) {

		// Assumes the session list exists; loadMenusIntoSession stores it before any action
		// reaches this lookup.
		List<ParsedEntry> list = (ArrayList<ParsedEntry>) request.getSession(true)
				.getAttribute(StringDecoder.decode(""));
		for (int i = 0; i < list.size(); i++) {
			ParsedEntry me = list.get(i);
			// Linear search on the key; the first match wins and an unknown key returns null.
			if (me.getKey().equals(menuName)) {
				return list.get(i);
			}
		}
		return null;
	}

	/***
	 * Extract the part where the menu is rendered in header or footer. This is
	 * used whenever we have to parse the header or footer file.
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	private String extractBetween(String start, String end) {

		// The header is searched first; the footer is read only if the start key is absent from
		// the header.
		String content = SiteManager.getInstance().readHeader(menuName);
		if (content.indexOf(start) == -1) {
			content = SiteManager.getInstance().readFooter(menuName);
		}
		if (content.indexOf(start) == -1) {
			LoggingFW.log(
					30000,
					this,
					new StringBuilder(StringDecoder.decode(""))
							.append(menuName).append(StringDecoder.decode(""))
							.append(start).toString());
			return null;
		}

		int startIndex = content.indexOf(start);
		// The end is searched from the start key onward and its length is added, so both markers
		// are included: a start at 10 and a 5-character end found at 40 give substring(10, 45).
		int endIndex = content.indexOf(end, startIndex) + end.length();

		if (startIndex == -1 || endIndex == -1) { 	

			LoggingFW.log(
					30000,
					this,
					new StringBuilder(StringDecoder.decode(""))
							.append(menuName).append(StringDecoder.decode("")).append(start)
							.append(StringDecoder.decode("")).append(end).toString());
			return null;
		}

		return content.substring(startIndex, endIndex);

	}

	/***
	 * Returns the links from the "extracted" portion of the template
	 * 
	 * @param me
	 * @return
	 */
	private List<Link> parseItems(ParsedEntry me) {

		String type = me.getType();


		List<RegexMatch> matches1 = new ArrayList<RegexMatch> ();
		List<Link> list = new ArrayList<Link>();

		// An empty type selects a default regex; otherwise the type itself is used as the regex
		// for the links.
		if (type.equals("")) {
			RegexUtils.findAll(me.getOwner(), StringDecoder.decode(""), matches1);
		} else {
			RegexUtils.findAll(me.getOwner(), type, matches1);
		}

		for (int j = 0; j < matches1.size(); j++) {
			String current = matches1.get(j).getMatchedText();
			if (current.indexOf(StringDecoder.decode("")) != -1) {

				// Takes the text from the first marker up to four characters past the second.
				String what = current.substring(current
						.indexOf(StringDecoder.decode("")), current
						.indexOf(StringDecoder.decode("")) + 4);
				// The position is the match index, so a skipped match leaves a gap: with matches
				// 0, 1 and 2, where 1 lacks the marker, the links get positions 0 and 2.
				Link link = new Link(j, what);
				list.add(link);
			}
		}
		return list;
	}

}
