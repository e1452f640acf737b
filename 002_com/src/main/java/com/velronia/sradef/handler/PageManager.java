package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.HtmlNormalizer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.handler.webservice.ClientScriptConverter;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.util.SiteManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageManager extends RequestHelper {



	public static final int MAX_PAGES_DURING_TRIAL = 10;


	/**
	 * Checks whether user is permitted to create a new page. If he/she is not
	 * and error message is posted to the output stream.
	 *
	 * @return true/false depending on allowed/not-allowed, respectively
	 */
	private boolean canCreatePage() {
		final ExSITE site =  SiteManager.getInstance().getCurrentSite(request);


		if ( site.isDefaultSite()) {
			return true;
		}

		if (( site.getSTATUS().equals("")) && 
				(site.getPageCount( dbConnection) >= MAX_PAGES_DURING_TRIAL)) {

			// A trial site has already reached the limit of the number of pages
			dispatchToJsp(StringDecoder.decode(""));
			return false;
		}

		return true;
	}

	/**
	 * Validates form data and stops further processing if an error is encountered
	 *
	 * @return true if data is valid, false otherwise
	 */
	private boolean validateForm(String subject, String shortName, String siteName, ExMAPPING mapping) {


		// Do a quick validation


		final String keywords = request.getParameter( StringDecoder.decode(""));
		final String description = request.getParameter( StringDecoder.decode(""));
		final String content = request.getParameter( StringDecoder.decode(""));
		final String cat = request.getParameter( StringDecoder.decode(""));
		final String filename = request.getParameter( StringDecoder.decode(""));


		if ((subject == null)||(subject.trim().length() == 0)) {
			setPageAttributes( subject, shortName, keywords, description, content, cat, filename,
					siteName,mapping);
			request.setAttribute( 
					"",
					StringDecoder.decode(""));
			dispatchToJsp( StringDecoder.decode(""));
			return false;
		}

		if ((content == null) || (content.trim().length() == 0)) {
			setPageAttributes( subject, shortName, keywords, description, content, cat, filename,
					siteName, mapping);
			request.setAttribute( 
					"",
					StringDecoder.decode(""));
			dispatchToJsp( StringDecoder.decode(""));
			return false;
		}

		return true;
	}

	/**
	 * Shows the form for a new page
	 *
	 */
	private void showPageForm(String siteName) {
		final TreeBuilder tb = new TreeBuilder( dbConnection);
		request.setAttribute( StringDecoder.decode(""), tb.buildTreeFiltered( siteName));
		request.setAttribute( StringDecoder.decode(""), buildParentOptions( siteName, (ExMAPPING) null));

		if (request.getParameter( StringDecoder.decode("")) != null) {
			request.setAttribute( StringDecoder.decode(""), request
					.getParameter( StringDecoder.decode("")));
		}

		final String body = SiteManager.getInstance().readDefaultBody( siteName);
		request.setAttribute( StringDecoder.decode(""), body);

		request.setAttribute( StringDecoder.decode(""), siteName);

		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp( StringDecoder.decode(""));
	}

	/**
	 * Deletes the pages whose ids lie in the range passed in the request.
	 * If no end of the range is given, only the start page is deleted.
	 */
	private void deletePageRange(String siteName) {
		final SradefFileUtils h = new SradefFileUtils();
		final String sStart = request.getParameter( StringDecoder.decode(""));
		final String sEnd = request.getParameter( StringDecoder.decode(""));
		final String siteNameUsed = siteName;

		if (sStart == null) {
			displayError( StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		} else if (sEnd == null) {
			// Make delete just one
			final String s = sStart;
			int start = Integer.parseInt( s);
			final int end = start;
			boolean ok = true;

			for (int i = start; i <= end; i++) {
				final int status = deletePage( h, siteNameUsed, "" + i);

				if (status == -3) {
					ok = false;
					displayError( StringDecoder.decode(""),
							StringDecoder.decode(""));
					break;
				} else if (status == -4) {
					ok = false;
					displayInternalServerError();
					break;
				}
			}

			if (ok) {
				worker.forward( StringDecoder.decode(""), request, response);
			}
		} else {
			int start = Integer.parseInt( sStart);
			final int end = Integer.parseInt( sEnd);
			boolean ok = true;

			for (int i = start; i <= end; i++) {
				final int status = deletePage( h, siteNameUsed, "" + i);

				if (status == -3) {
					ok = false;
					displayError( StringDecoder.decode(""),
							StringDecoder.decode(""));
					break;
				} else if (status == -4) {
					ok = false;
					displayInternalServerError();
					break;
				}
			}

			if (ok) {
				worker.forward( StringDecoder.decode(""), request, response);
			}
		}
	}

	/**
	 * Builds all options for parent page select list
	 *
	 * @param siteName
	 * @param mapping the page being edited, or null for a new page
	 * @return
	 */
	private String buildParentOptions(String siteName, ExMAPPING mapping) {
		final StringBuffer buff = new StringBuffer();
		int pid;
		String selectedOption = StringDecoder.decode("");


		if (mapping == null){
			pid = 0;
		} else {
			pid = mapping.getID().intValue();
		}

		if (pid > 0){
			mapping = mapping.fetchParent();
			if (mapping != null){
				selectedOption = StringDecoder.decode("") + 
				mapping.getID().toString() + StringDecoder.decode("") + 
				mapping.getTrimmedSubject() + StringDecoder.decode("");
			}
		}
		
		buff.append( selectedOption);

		fillPageOptions( siteName, buff, pid, 1, true);
		
		
		return buff.toString();
	}

	/**
	 * Deletes the page and its associated file
	 * @param h
	 * @param siteName
	 * @param pageId
	 * @return 1 on success, -1 if the page belongs to another site, -2 if it does not exist,
	 *         -3 if the id is not a number, -4 on a database error
	 */
	private int deletePage( SradefFileUtils h, String siteName, String pageId) {
		final ExMAPPING mapping = new ExMAPPING( dbConnection);
		try {

			if (!mapping.fetchByPk( new Integer( pageId))) {
				return -2;

			} else { // Delete the page

				boolean pageOK = true;

				if (StaticConfig.getInstance().isHostBased()) { // Make sure that the request
					// is legitimate

					if (!SiteManager.getInstance().isDefaultSite2( request)) {
						pageOK = siteName.equals( mapping.getSITENAME());						
					}
				}

				if (pageOK) {
					h.deleteFile( pageId, siteName);
					mapping.delete();
					return 1;
				} else {
					return -1;
				}
			}
		} catch (final NumberFormatException e) {
			return -3;
		} catch (final SQLException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			return -4;
		}
	}

	/**
	 * Checks whether the page belongs to the given site when sites are host based
	 *
	 * @param mapping
	 * @param siteName
	 * @return true if the page may be accessed from the given site
	 */
	private boolean belongsToSite(ExMAPPING mapping, String siteName) {
		if (StaticConfig.getInstance().isHostBased() && 
				!SiteManager.getInstance().isDefaultSite2( request)) {
			return (siteName != null) && siteName.equals( mapping.getSITENAME());
		}
		return true;
	}

	private String normalizeKeyword(String keyword) {
		if ((keyword == null) || keyword.isEmpty()) {
			return null;		
		}

		keyword = keyword.toLowerCase();

		if ((keyword.indexOf( StringDecoder.decode("")) == -1) &&
				(keyword.indexOf( StringDecoder.decode("")) == -1)) {
			return null;
		}

		keyword = RegexUtils.firstMatch( keyword, StringDecoder.decode(""));

		if (keyword.endsWith( StringDecoder.decode("")) ||
				keyword.endsWith( StringDecoder.decode("")) ||
				keyword.endsWith( "")) {
			return null;
		}

		return keyword;
	}


	/**
	 * Shows page asking the user to confirm the operation
	 */
	private void confirmDelete() {
		String pageId;

		if (((pageId = request.getParameter( StringDecoder.decode(""))) == null) || 
				(pageId.length() == 0)) {
			displayError( StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		final String yesAction = StaticConfig.getInstance().getControllerPath() +
				StringDecoder.decode("") + pageId;
		final String noAction = StaticConfig.getInstance().getControllerPath() +
				StringDecoder.decode("");

		askQuestion( StringDecoder.decode(""), yesAction, noAction);
	}

	/**
	 * Sets the various attributes which are needed on the page. This is used when
	 * the page is redisplayed after a failed submit.
	 *
	 * @param subject
	 * @param shortName
	 * @param keywords
	 * @param description
	 * @param content
	 * @param cat
	 * @param filename
	 * @param siteName
	 * @param mapping
	 */
	private void setPageAttributes(	
			String subject, 
			String shortName,
			String keywords, 
			String description, 
			String content, 
			String cat,
			String filename, 
			String siteName, 
			ExMAPPING mapping) {

		request.setAttribute( "", filename);
		request.setAttribute( StringDecoder.decode(""), subject);
		request.setAttribute( StringDecoder.decode(""), description);
		request.setAttribute( StringDecoder.decode(""), keywords);
		request.setAttribute( StringDecoder.decode(""), shortName); // Needed when re-displaying the page after
		// a failure

		request.getSession().setAttribute( "", content);
		request.setAttribute( StringDecoder.decode(""), siteName);

		final TreeBuilder tb = new TreeBuilder( dbConnection);
		request.setAttribute( StringDecoder.decode(""), tb.buildTree( Integer.parseInt( cat), siteName));
		request.setAttribute( StringDecoder.decode(""), buildParentOptions( siteName, mapping));
	}

	/**
	 * Inserts a new page
	 *
	 */
	private void createPage(String siteName) {
		final String subject = request.getParameter( StringDecoder.decode(""));
		final String description = request.getParameter( StringDecoder.decode(""));
		final String keywords = request.getParameter( StringDecoder.decode(""));
		String content = request.getParameter( StringDecoder.decode(""));
		final String cat = request.getParameter( StringDecoder.decode(""));
		final String shortName = request.getParameter( StringDecoder.decode(""));
		int parentId;


		if (FileUtil2.isNumeric( request.getParameter( StringDecoder.decode("")))) {
			parentId = Integer.parseInt( request.getParameter( StringDecoder.decode("")));
		} else {
			parentId = 0;
		}

		if (!validateForm( subject, shortName, siteName, null)) {
			return;
		}

		if (!isContentAllowed()) {
			return;
		}

		if (request.getParameter( StringDecoder.decode("")).equals( "")) {  // We use an editor
			// clean up HTML
			final HtmlNormalizer cls = new HtmlNormalizer();
			content = cls.normalizeHtml( content);
			content = ClientScriptConverter.removeFormatting( 
					content);
		}

		final String shortName2 = generateShortName( shortName, subject, siteName);

		final int pid = saveNewPage( dbConnection, siteName, subject, description, 
				keywords, content, cat, shortName2, parentId);

		if (pid > 0) {
			request.setAttribute( StringDecoder.decode(""), "" + pid);
			worker.forward( StringDecoder.decode(""), request, response);
		} else {
			// Display error
			request.setAttribute( "", StringDecoder.decode(""));
			request.getSession().setAttribute( "", content);
			request.setAttribute( StringDecoder.decode(""), siteName);
			return;
		} 	
	}



	@Override
	/**
	 * Entry Point
	 */
	public boolean handle() {

		// The current user wants to take some action

		final String action = request.getParameter( StringDecoder.decode(""));
		String siteName;

		siteName = SiteManager.getInstance().getSiteName( request);

		if (action == null) { // Nothing to do, just display the page without doing anything

			if (!canCreatePage()) {
				return true;
			}

			showPageForm( siteName);

			/**
			 * Add a new page
			 */
		} else if (action.equals( StringDecoder.decode(""))) { 
			createPage( siteName);
			updatePreferences();

			/**
			 * Edit an existing page
			 */
		}else if (action.equals( StringDecoder.decode(""))) {
			updatePage( siteName);
			updatePreferences();


			/**
			 * Show the page editor
			 */
		} else if (action.equals( StringDecoder.decode(""))) {
			showEditPage( siteName, false);	

			/**
			 * Confirm if you want to really delete
			 */
		} else if (action.equals( StringDecoder.decode(""))) {


			confirmDelete();

			/**
			 * Edit, using the editor passed in the request
			 */
		} else if (action.equals( StringDecoder.decode(""))) { // Show a form for edit page

			showEditPage( siteName, true);



			/**
			 * Delete a range of pages
			 */
		} else if (action.equals( StringDecoder.decode(""))) { 
			deletePageRange( siteName); 
	
		} else { 
			// Catch error
			displayInternalServerError();
		}

		return true;
	}

	/**
	 * Update preferences such as the HTML editor in use, etc
	 */
	private void updatePreferences() {
		final String editorInUse = request.getParameter( StringDecoder.decode(""));
		final ExSITEADMIN admin = (ExSITEADMIN) request.getSession().getAttribute( 
				"");

		if ((editorInUse != null) && (admin != null) && 
				(admin.getPreferences() != null)) {

			admin.getPreferences().saveEditorPreference(  (editorInUse.equals( "")),
					dbConnection,
					admin.getSAID());

		} else if ((editorInUse != null) && !(editorInUse.equals( StringDecoder.decode("")))) {
			try {
				AppConfig.getInstance().setConfigValue(
						StringDecoder.decode(""),
						editorInUse);

			} catch (final InvalidInputException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Collects the text of all matches of the given regex in the text
	 *
	 * @param text
	 * @param pattern
	 * @return
	 */

	private List<String> splitMatches( 
			final String text,
			final String pattern) {


		final List<String> strings = new ArrayList<String>( 10);
		List<RegexMatch> matches;
		int occurances;

		matches = new ArrayList<RegexMatch>( 20);
		occurances = RegexUtils.findAll( text, pattern, matches);
		for (int i = 0; i < occurances; i++) {
			final RegexMatch match = matches.get( i);
			try {
				strings.add( match.getMatchedText());
			} catch (final NullPointerException e) { // Ignore
			}
		}
		return strings;
	}




	/**
	 * Inserts the new page and associated file
	 *
	 * @param conn
	 * @param siteName
	 * @param subject
	 * @param description
	 * @param keywords
	 * @param content
	 * @param cat
	 * @param filename
	 * @param parentId
	 * @return
	 */
	public static int saveNewPage( 
			Connection conn, String siteName, String subject, String description, 
			String keywords, String content, String cat, String filename, int parentId) {

		final ExMAPPING mapping = new ExMAPPING( conn);
		mapping.setSUBJECT( subject);
		mapping.setKEYWORD( keywords);
		mapping.setDESCRIPTION( description);
		mapping.setCATID( new Integer( cat));
		mapping.setSHORTNAME( filename);
		mapping.setPARENTID( new Integer( parentId));

		if (StaticConfig.getInstance().isHostBased()) { // The check is needed
			if (( siteName == null) || (siteName.length() == 0)) {
				mapping.setSITENAME( null);
			} else {
				mapping.setSITENAME( siteName);							
			}
		} else {
			mapping.setSITENAME( null);
		}

		if (!mapping.insert()) {
			return -1;
		} else {
			final int pid = mapping.getID().intValue();

			final SradefFileUtils h = new SradefFileUtils();
			h.saveFile( pid, content, siteName);
			return pid;
		}		
	}

	/**
	 * Displays the page for editing
	 * @param siteName
	 * @param useRequestedEditor true to use the editor passed in the request
	 */

	private void showEditPage( String siteName, boolean useRequestedEditor) {
		final String sPageId = request.getParameter( StringDecoder.decode(""));
		int pageId;

		try {
			pageId = Integer.parseInt( sPageId);
		} catch (final NumberFormatException e) {
			displayError( StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return;
		}


		final ExMAPPING mapping = new ExMAPPING( dbConnection);
		try {
			mapping.fetchByPk( new Integer( pageId));
		} catch (final NumberFormatException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("")
					, e);
			return;
		} catch (final SQLException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + pageId, e);
			return;
		}

		if (!belongsToSite( mapping, siteName)) {
			displayError( StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return;
		}

		final SradefFileUtils h = new SradefFileUtils();
		String htmlEditor = AppConfig.getInstance().getStringValue( StringDecoder.decode(""));
		final ExSITEADMIN admin = (ExSITEADMIN) request.getSession().getAttribute( 
				"");

		// Figure out which editor needs to be used, based on user preferences
		if ((admin != null) && (admin.getPreferences() != null)) {
			htmlEditor = admin.getPreferences().usesHtmlEditor() ? 
					"" : 
						"";
		}

		if (useRequestedEditor) {
			htmlEditor = request.getParameter( StringDecoder.decode(""));
		}

		request.setAttribute( "", "" + pageId);
		request.setAttribute( StringDecoder.decode(""), mapping.getSUBJECT());
		request.setAttribute( StringDecoder.decode(""), mapping.getKEYWORD());
		request.setAttribute( StringDecoder.decode(""), mapping.getDESCRIPTION());
		request.setAttribute( StringDecoder.decode(""), mapping.getSHORTNAME());
		request.setAttribute( StringDecoder.decode(""), htmlEditor);

		String content = h.renderMapping( dbConnection, mapping, false, request, null); // NULL indicates
		// parse all fields
		// Pages with special codes are switched to another editor

		if (htmlEditor.equals( "") && containsSpecialText( content)) {
			htmlEditor = "";

			request.setAttribute( StringDecoder.decode(""), htmlEditor);
		}

		if (htmlEditor.endsWith( "")) {

			content = FileUtil2.escapeHtml( content);			  	
		}

		request.setAttribute( StringDecoder.decode(""), content);
		request.setAttribute( StringDecoder.decode(""), siteName);

		final TreeBuilder tb = new TreeBuilder( dbConnection);
		request.setAttribute( StringDecoder.decode(""), tb.buildTree( mapping.getCATID().intValue(), siteName));



		// Add the other pages to the parent field select list

		request.setAttribute( StringDecoder.decode(""), buildParentOptions( siteName, mapping));

		dispatchToJsp( StringDecoder.decode(""));
	}




	/**
	 * Checks if the content is allowed for this site
	 *
	 * @return true if allowed, false otherwise
	 */
	private boolean isContentAllowed() {

		final StringBuffer buff = new StringBuffer();

		buff.append( StringDecoder.decode(""));

		if (!collectForbiddenWords( buff)) {
			request.setAttribute( StringDecoder.decode(""),
					buff.toString() + StringDecoder.decode(""));
			dispatchToJsp( StringDecoder.decode(""));
			return false;
		}	
		return true;
	}

	/**
	 * Update an existing page
	 *
	 * @param siteName
	 */
	private void updatePage(String siteName) {
		final String sPageId = request.getParameter( StringDecoder.decode(""));
		int pageId;

		try {
			pageId = Integer.parseInt( sPageId);
		} catch (final NumberFormatException e) {
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		if (!isContentAllowed()) {
			return;
		}

		final String subject = request.getParameter( StringDecoder.decode(""));
		final String shortName = request.getParameter( StringDecoder.decode(""));

		final ExMAPPING mapping = new ExMAPPING( dbConnection);
		try {
			if (!mapping.fetchByPk( new Integer( pageId))) {
				displayError( StringDecoder.decode(""), 
						StringDecoder.decode(""));
				return;
			} 
		} catch (final SQLException e) {
			displayInternalServerError();
			return;
		}

		if (!belongsToSite( mapping, siteName)) {
			displayError( StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return;
		}

		if (!validateForm( subject, shortName, siteName, mapping)) {
			return;
		}

		int parentId;

		if (FileUtil2.isNumeric( request.getParameter( StringDecoder.decode("")))) {	
			parentId = Integer.parseInt( request.getParameter( StringDecoder.decode("")));
		} else {
			parentId = 0;
		}

		// We are good to go ahead and update
		try {
			mapping.setSUBJECT( subject);
			if (!mapping.getSHORTNAME().equals( shortName)) {
				mapping.setSHORTNAME( generateShortName( shortName, subject, siteName));
			}
			// Keywords and description are not overwritten here
			mapping.setCATID( Integer.parseInt( request.getParameter( StringDecoder.decode(""))));
			mapping.setLASTMODIFIED( new Timestamp( System.currentTimeMillis()));

			mapping.setPARENTID( new Integer( parentId));

			if (StaticConfig.getInstance().isHostBased()) { // The check is needed
				if (( siteName == null) || (siteName.length() == 0)) {
					mapping.setSITENAME( null);
				} else {
					mapping.setSITENAME( siteName);							
				}
			} else {
				mapping.setSITENAME( null);
			}
			mapping.post();

			// Now that the database is updated, store the content in the file
			String content = request.getParameter( StringDecoder.decode(""));

			if (request.getParameter( StringDecoder.decode("")).equals( "")) {  // We use an editor

				// clean up HTML
				final HtmlNormalizer cls = new HtmlNormalizer();
				content = cls.normalizeHtml( content);
				content = ClientScriptConverter.removeFormatting( 
						content);
			}

			final SradefFileUtils h = new SradefFileUtils();
			h.saveFile( pageId, content, siteName);

			// Tell the world to display it
			request.setAttribute( StringDecoder.decode(""), sPageId);

			worker.forward( StringDecoder.decode(""), request, response);
		} catch (final SQLException e) {
			LoggingFW.log( 40000, this, 
					StringDecoder.decode("") + pageId, e);
			displayError( StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}
	}

	/**
	 * Generates a new short name in case one is not explicity defined
	 *
	 * @param shortName
	 * @param subject
	 * @param siteName
	 * @return
	 */

	private String generateShortName( 
			String shortName, 
			String subject, 
			String siteName) {

		if (shortName == null){
			shortName = "";
		}

		shortName = FileUtil2.sanitizeFileName( shortName, true);

		// If ShortName is blank take short form of title
		if (shortName.length() == 0) {

			String s2 = FileUtil2.normalizeText( subject);
			final Tokenizer anotherTokenizer = new Tokenizer( s2, StringDecoder.decode(""));

			final StringBuffer buff = new StringBuffer();
			int n = 0;

			if (anotherTokenizer.countTokens() > 1) {

				// Collect up to three words longer than three characters
				for (int i = 0; i < anotherTokenizer.countTokens(); i++) {

					if (anotherTokenizer.tokenAt( i).length() > 3) {
						n++;
						buff.append( anotherTokenizer.tokenAt( i));
					}

					if (n > 2) {
						break;
					}
				}
			}

			if (n < 2) {
				s2 = FileUtil2.sanitizeFileName( s2, true);
			} else {
				s2 = buff.toString();
			}

			shortName = s2;					
		}

		// Default in case we cannot generate from the Title
		if ((shortName == null) || shortName.isEmpty()) {
			shortName = StringDecoder.decode("");
		}

		// Make sure file name is not a plain number
		if (FileUtil2.isNumeric( shortName)) {
			shortName = shortName + "";
		}

		// Find out if the generated short name already exists

		final int LIMIT = 10000;
		int n = 1;
		String su = shortName;

		String candidate = su;
		do {
			final ExMAPPING mapping = new ExMAPPING( dbConnection);
			try {

				if (!mapping.fetchByShortName( candidate, siteName)) {
					return candidate;
				} else {
					candidate = su + n;								
				}
			} catch (final SQLException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}
		} while (++n <= LIMIT);

		LoggingFW.log( 40000, this, 
				StringDecoder.decode(""),
				new Throwable());
		return su;
	}

	private boolean containsSpecialText( String content) {
		// Returns true if the page contains special codes
		if (content == null) {
			return false;
		}
		if (content.toLowerCase().indexOf( StringDecoder.decode("")) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collects the words that are not allowed on a trial site.
	 *
	 * @param invalidwords receives the offending words, may be null
	 * @return true if no offending words were found
	 */
	private boolean collectForbiddenWords(StringBuffer invalidwords) {
		final ExSITE csite = SiteManager.getInstance().getCurrentSite(request);
		final boolean defaultSite = csite.isDefaultSite();

		if (defaultSite) {
			return true;
		}

		if (!csite.getSTATUS().equals("")) {
			return true;
		}

		final String keywords = request.getParameter(StringDecoder.decode(""));

		final List<String> invalid = splitMatches(
				keywords, StringDecoder.decode(""));

		final List<String> invalid2 = splitMatches(
				keywords, StringDecoder.decode(""));

		boolean allClean = true;
		for (int i = 0; i < invalid.size(); i++) {
			final String offender = invalid.get(i);
			String cleaned = normalizeKeyword(offender);
			if (cleaned != null) {
				if (invalidwords != null) {
					invalidwords.append(StringDecoder.decode("")).append(cleaned).append(StringDecoder.decode(""));
				}
				allClean = false;

			}
		}

		for (int i = 0; i < invalid2.size(); i++) {
			final String offender = invalid2.get(i);
			final String cleaned = normalizeKeyword(offender);
			if (cleaned != null) {
				if (invalidwords != null) {
					invalidwords.append(StringDecoder.decode("")).append(cleaned).append(StringDecoder.decode(""));
				}
				allClean = false;

			}
		}

		return allClean;
	}

}
