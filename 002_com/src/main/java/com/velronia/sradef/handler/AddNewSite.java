/*
 * Runs a multi-step wizard that creates a new site from a chosen template. handle reads a command
 * parameter and routes each request to one step: the entry form and its validation, template
 * selection, site creation, and a series of variable questionnaires. Validation puts a PageContext
 * into the session, and every later step reads that context back from the session. createSite
 * writes the site, admin and domain rows, builds the site from the template and copies its folder.
 * The questionnaire steps then save the submitted values to a properties file in the site
 * directory and apply them to the site. Once no questions remain, the last step marks the site's
 * status and creates default pages, categories, a notification mail and the setup script.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.template.TemplateItem;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.plugin.PageDataService;
import com.velronia.sradef.plugin.SiteCascadeRegistry;
import com.velronia.sradef.web.Processor;
import com.velronia.sradef.util.SiteCopier;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.model.PageContext;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class AddNewSite extends DisplayExistingTemplate {

	public static final String NEW_CUST_HOLDER_VARIABLE = "";


	// -----------------------------------------------------------------------------
	protected void handleQuestionaire() {
		// Stays false when no questionnaire group has matching items left, which means the wizard
		// has finished collecting values.
		boolean displayed = false;

		PageContext ctx = (PageContext) request.getSession().getAttribute("");
		// The submitted values are stored and applied first, so the questionnaire shown next
		// already reflects them.
		String cmd = saveModifiedVariables(ctx);

		if (cmd.equals("")) {
			// The returned command picks the level to resume from: level 1 skips the first group
			// and level 2 skips the first two.
			displayed = displayVariableQuestionaire(ctx, 1);

		} else {

			if (cmd.equals("")) {
				displayed = displayVariableQuestionaire(ctx, 2);
			}
		}

		// Comparing the context path to a fixed value ends the wizard here, without updating the
		// site or creating pages.
		if (!displayed && ctx.getContextPath().equals("")) {
			displayLastStep();
			return;
		}

		if (!displayed) {
			// the "displayed" flag is false once we went through all the variables

			request.setAttribute(StringDecoder.decode(""), ctx.buildSessionUrl(request));
			request.setAttribute(StringDecoder.decode(""), ctx.buildSessionUrlAlt(request));
			request.setAttribute(StringDecoder.decode(""), ctx.getControllerPath2());

			// Update the site status
			ExSITE site = new ExSITE(dbConnection);
			// If the record is missing or the update throws, the status is left as it was and the
			// wizard still shows its last step.
			try {
				if (site.fetchByPk(ctx.getContextPath())) {
					site.setSTATUS("");
					site.post();
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			displayLastStep();

			// This runs after the last-step view has been dispatched.
			createDefaultPages();
		}
	}

	// -----------------------------------------------------------------------------
	/***
	 * Entry point for creating a new customer
	 */
	@Override
	public boolean handle() {
		// The command parameter picks the step. A null command shows the entry form, and a command
		// matching no branch dispatches nothing.
		String cmd = request.getParameter(StringDecoder.decode(""));
		if (cmd == null || cmd == "") {
			showNewSiteForm();
		} else if (cmd.equals("")) {
			if (validateSiteForm()) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				displayTemplates(null);
			} else {
				// Display an error
				showNewSiteForm();
			}
		} else if (cmd.equals(StringDecoder.decode(""))) {
			createSite();
		} else if (cmd.equals(StringDecoder.decode(""))) {
			handleQuestionaire();
		} else if (cmd.equals(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			displayTemplates(null);
		}
		// Returns true on every path, including unknown commands.
		return true;
	}

	// -------------------------------------------------------------------------------
	/***
	 * Store the template variable values of the page context in a properties
	 * file for later use.
	 */
	protected void saveTemplateVariablesToFile() {
		PageContext ctx = (PageContext) request.getSession().getAttribute("");
		List<TemplateItem> items = ctx.getItems();
		String ctxPath = ctx.getContextPath();
		Properties prop = new Properties();
		// Each item's source becomes a key and its alt becomes the value. Properties is a
		// Hashtable, so a null source or alt would throw.
		int 	i=0;
		for (;i < items.size(); i++ ) {
			String key = items.get(i).getSource();
			prop.put(key, items.get(i).getAlt());
		}

		String fn = getTemplateVariableFileName(ctxPath);

		try {
			FileWriter fw = new FileWriter(fn);
			// The header comment ends with the save time, and every save overwrites the whole
			// file.
			prop.store(fw, StringDecoder.decode("") + FileUtil2.formatDate(System.currentTimeMillis()));
			fw.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	// -----------------------------------------------------------------------------
	private void createSite() {
		PageContext ctx = (PageContext) request.getSession().getAttribute("");
		// Without the context created by validateSiteForm, the wizard cannot go on.
		if (ctx == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		if (request.getParameter(StringDecoder.decode("")) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		// The base path names the template that is looked up below.
		ctx.setBasePath(request.getParameter(StringDecoder.decode("")));

		boolean exist = false;
		ExSITE site = new ExSITE(dbConnection);
		try {
			// If the lookup throws, exist stays false and the site is handled as new.
			exist = site.fetchByPk(ctx.getContextPath());
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// The new record takes its directory and site name from the lowercased context path, and
		// its category from the page key.
		if (! exist ) {
			site.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			site.setDefaultSite(false);
			site.setDIRNAME(ctx.getContextPath());
			site.setSITENAME(ctx.getContextPath());
			site.setSITECATEGORY(ctx.getPageKey());

			site.setSTATUS("");

			// This temporary site expires after 30 days
			Timestamp ts = new Timestamp(System.currentTimeMillis() + 2592000000L);
			site.setEXPDATE(ts);

			try {
				// Cascade listeners are told before the insert. Their SQL failures are logged and
				// do not stop the insert.
				SiteCascadeRegistry.getInstance().notifyBefore(site.getSITENAME(), true, dbConnection, request);
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

			// Insert this record to the Database
			if (!site.insert()) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				displayInternalServerError();
				return;
			}
		}

		//	Add pages to the database
		ctx.setItems(TemplateManager.getInstance().findByName(ctx.getBasePath()).getTags());

		SiteManager.getInstance().createSiteFromTemplate(ctx.getContextPath(), ctx.getPageKey(), ctx.getBasePath(), ctx.getItems());

		// Export to disk using site exporter
		SiteCopier pe;
		pe = new SiteCopier();
		try {
			// A copy failure is only logged, so creation carries on.
			pe.copySiteFolder(site);
		} catch (IOException e2) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e2.getMessage());
		}

		// Admin, domain and after-notification rows are written only for a site created in this
		// request.
		if (!exist) {

			//==== Site administrator =======
			ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
			// The admin login comes from getControllerPath2 and the password from getRoot.
			siteAdmin.setACCESSLEVEL(6);
			siteAdmin.setCREATEDON(new Timestamp(System.currentTimeMillis()));
			siteAdmin.setLOGIN(ctx.getControllerPath2());
			siteAdmin.setPASSWORD(ctx.getRoot());
			siteAdmin.setSITENAME(site.getSITENAME());

			// An admin insert failure stops here, leaving the site row already inserted.
			if (!siteAdmin.insert()) {
				// Display an error message
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				displayInternalServerError();
				return;
			}

			//==== Domain Name	 =======	
			ExDOMAINS domain = new ExDOMAINS(dbConnection);
			domain.setSITENAME(site.getSITENAME());
			domain.setHOSTNAME(site.getSITENAME() + StringDecoder.decode(""));
			// The same domain object is inserted a second time with a second host name, so each
			// new site gets two host names.
			domain.insert();

			//==== Domain Name	 =======	
			domain.setSITENAME(site.getSITENAME());
			domain.setHOSTNAME(StringDecoder.decode("") + site.getSITENAME() + StringDecoder.decode(""));
			domain.insert();

			try {
				SiteCascadeRegistry.getInstance().notifyAfter(site.getSITENAME(), false, dbConnection, request);
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}

		// The site is kept in the session before the first questionnaire is dispatched.
		request.getSession().setAttribute("", site);
		// Level 0 checks all three groups in order, so it falls through to a later group when the
		// first has no matching items.
		if (displayVariableQuestionaire(ctx, 0)) {
			return;
		}

		// we should never get here because displayVariableQuestionaire should display something
		LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		displayInternalServerError();
	}

	// -----------------------------------------------------------------------------
	/***
	 * Returns true if anything was displayed so we know we should stop and wait
	 * user to submit.
	 */
	protected boolean displayVariableQuestionaire(PageContext ctx, int level) {
		// Values saved earlier in the properties file are reloaded into the items before any group
		// is checked.
		loadTemplateVariablesFromFile();
		// Each branch fills the same three request attributes, one of them the full item list, and
		// forwards to its own page. The first group whose match count is above zero wins.
		if (level == 0 && ctx.countMatchingItems("") > 0) {
			// first time we're here
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), ctx.getItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			dispatchToJsp(StringDecoder.decode(""));
			return true;

		} else if (level <= 1 && ctx.countMatchingItems("") > 0) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), ctx.getItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			dispatchToJsp(StringDecoder.decode(""));
			return true;

		} else if (level <= 2 && ctx.countMatchingItems("") > 0) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), ctx.getItems());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			dispatchToJsp(StringDecoder.decode(""));
			return true;

		}
		// False means no group at or above the given level has matching items left.
		return false;
	}

	// -----------------------------------------------------------------------------
	/***
	 * Copy over the submitted values to file and apply those values to the site
	 * files on disk.
	 */
	protected String saveModifiedVariables(PageContext ctx) {

		String command = saveModifiedVariablesFromRequest(ctx);
		// The template is applied to the site only after the new values have been written to the
		// file.
		SiteManager.getInstance().applyTemplate(ctx, false);
		return command;
	}

	protected String saveModifiedVariablesFromRequest(PageContext ctx) {
		String command = request.getParameter(StringDecoder.decode(""));
		// parse out the parameters
		Enumeration<String> enu = request.getParameterNames();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement();
			String value = request.getParameter(key);

			// Only parameters whose name matches an item's title are kept. Others, such as the
			// command itself, are ignored.
			TemplateItem active = ctx.findItemByTitle(key);
			if (active != null) {
				// The value is stored with setNote, while saveTemplateVariablesToFile writes each
				// item's alt.
				active.setNote(value);
			}
		}
		saveTemplateVariablesToFile();
		return command;
	}

	// -----------------------------------------------------------------------------
	private boolean validateSiteForm() {

		ExSITE site = new ExSITE(dbConnection);

		// Starts true and turns false at the first failed check. Every failed check still adds its
		// message to sb, so all errors are shown together.
		boolean display = true;
		String site_name  = request.getParameter(StringDecoder.decode(""));
		String admin_email = request.getParameter(StringDecoder.decode(""));
		String admin_password = request.getParameter("");

		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));

		// Is the site name reasonable?
		if (! FileUtil2.isValidName(site_name)) {
			sb.append(StringDecoder.decode(""));
			// The invalid name is cleared so that the lowercasing below and the echo back to the
			// form use an empty value.
			site_name = "";
			display = false;
		}
		String tmp = site_name.toLowerCase();

		// Is the site name one of the disallowed names
		if (display && (tmp.equalsIgnoreCase(StringDecoder.decode("")) || tmp.equalsIgnoreCase(StringDecoder.decode("")) || tmp.equalsIgnoreCase(StringDecoder.decode("")))) {
			sb.append(StringDecoder.decode(""));
			tmp = "";
			display = false;
		}

		// Is the email valid?
		if (admin_email == null || !MailUtil.isValidEmail(admin_email)) {
			sb.append(StringDecoder.decode(""));
			admin_email = "";
			display = false;
		}

		// Is the password reasonable
		if (admin_password == null || admin_password.length() < 4 || admin_password.length() > 20) {
			sb.append(StringDecoder.decode(""));
			admin_password = "";
			display = false;
		}

		// Does such a customer exist already
		try {
			// The site lookup runs only when every field is valid.
			if ( display ) {
				if ( site.fetchByPk(tmp)) {

					// An existing site with this status is deleted with all its data so the name
					// can be used again. Any other status rejects the name.
					if (site.getSTATUS().equals("")) {
						site.cascadeDelete();
					} else {
						sb.append(StringDecoder.decode(""));
						display = false;
					}
				}
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			request.setAttribute("", StringDecoder.decode(""));
			// On a database error only one attribute is set. The submitted values are not echoed
			// back, and the form is shown again.
			return false;
		}
		sb.append(StringDecoder.decode(""));

		// Any errors to display?
		if (display) {
			// no errors, create the data objects
			PageContext ctx = new PageContext();
			// The email and password are kept in the context for the later steps of the wizard.
			ctx.setControllerPath(admin_email);
			ctx.setRoot(admin_password);

			// The lowercased name becomes the context path, so "MySite" is stored as "mysite".
			ctx.setContextPath(tmp);
			// A missing page-key parameter is stored as an empty string rather than null.
			ctx.setPageKey(request.getParameter(StringDecoder.decode("")) == null ? "" : request
					.getParameter(StringDecoder.decode("")));

			request.getSession().setAttribute("", ctx);

		} else {
			// we'll display the values the user submitted
			request.setAttribute(StringDecoder.decode(""), tmp);
			request.setAttribute("", admin_email);
			request.setAttribute("", admin_password);
			request.setAttribute(StringDecoder.decode(""), (request.getParameter(StringDecoder.decode("")) == null ? ""
					: request.getParameter(StringDecoder.decode(""))));
			request.setAttribute("", sb.toString());
		}
		return display;
	}

	// -----------------------------------------------------------------------------
	/***
	 * Display the last step of the wizard once all input has been collected.
	 */
	protected void displayLastStep() {

		dispatchToJsp(StringDecoder.decode(""));
	}

	// -----------------------------------------------------------------------------
	private void showNewSiteForm() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	// -----------------------------------------------------------------------------
	private void addCategory(String name, String siteName) {

		ExCATEGORY cat = new ExCATEGORY(dbConnection);
		cat.setDESCRIPTION(name);
		cat.setSITENAME(siteName);
		// The category is created with parent id -1 and a fixed parent tree. An insert failure is
		// only logged.
		cat.setPARENTID(new Integer(-1));
		cat.setPARENTTREE("");

		try {
			cat.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	// -----------------------------------------------------------------------------
	private void sendSiteCreatedNotification(PageContext pc) {
		String subject = StringDecoder.decode("") + pc.getContextPath();

		try {
			// The mail body is a template file in the config folder.
			String filename = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
			String msg = FileUtil2.readFile(new File(filename));

			// Four placeholders are filled: the site name, both session URLs and the
			// getControllerPath2 value.
			Hashtable<String, String> map = new Hashtable<String, String>(11);
			map.put(StringDecoder.decode(""), pc.getContextPath());
			map.put(StringDecoder.decode(""), pc.buildSessionUrl(request));
			map.put(StringDecoder.decode(""),	pc.buildSessionUrlAlt(request));
			map.put(StringDecoder.decode(""),	pc.getControllerPath2());
			// Placeholders are marked with the given delimiter.
			msg = FileUtil2.replaceVariablesWithDelimiter(msg, map, StringDecoder.decode(""));

			MailUtil mailer = getMailer();
			mailer.setFrom(StringDecoder.decode(""));
			mailer.setReplyTo(StringDecoder.decode(""));
			// The message goes to the getControllerPath2 address. Read, replace or mail errors are
			// logged, so the wizard still finishes.
			mailer.sendMessage(pc.getControllerPath2(), "", "", subject, msg, true, null);

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	// -----------------------------------------------------------------------------
	@Override
	protected void setDisplayAttribute() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
	}

	// -----------------------------------------------------------------------------
	protected void loadTemplateVariablesFromFile() {
		PageContext ctx = (PageContext) request.getSession().getAttribute("");
		// These are the same item objects held by the session context, so changes made below
		// persist across requests.
		List<TemplateItem> items = ctx.getItems();
		String ctxPath = ctx.getContextPath();

		String fn = getTemplateVariableFileName(ctxPath);
		File f = new File(fn);
		// With no saved file yet, the items keep their current values.
		if (! f.exists()) {
			return;
		}

		Properties prop = new Properties();
		FileReader fr;
		try {
			fr = new FileReader(f);
			prop.load(fr);
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}

		for (int i=0; i < items.size(); i++ ) {
			// Keys missing from the file return the default "". Only non-empty values replace an
			// item's alt, so a saved empty value never clears one.
			String val = prop.getProperty(items.get(i).getSource(), "");
			if (val != null && val.length() > 0) {
				items.get(i).setAlt(val);
			}
		}
	}

	// -----------------------------------------------------------------------------
	/***
	 * Add the default categories
	 */
	private void addDefaultCategories(String site) {
		// Three fixed categories are added, each insert on its own, so a failure affects only that
		// category.
		addCategory(StringDecoder.decode(""), site);
		addCategory(StringDecoder.decode(""), site);
		addCategory(StringDecoder.decode(""), site);
	}

	private void runSiteSetupScript() {
		// Post Site Creation Activities

		try {
			Processor pro = (Processor) request.getSession().getAttribute("");
			PageContext pc = (PageContext) request.getSession().getAttribute("");
			// Missing session objects skip the script without any log entry.
			if (pro == null || pc == null) {
				return;
			}			
			Properties prop = new Properties();
			// The script gets the site's context path as its only property.
			prop.put(StringDecoder.decode(""), pc.getContextPath());					
			pro.execute(dbConnection, request, prop);
		} catch(Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	// -----------------------------------------------------------------------------
	protected String getTemplateVariableFileName(String ctxPath) {
		// The properties file sits in the site's own directory under a fixed name. The same name
		// is used for both saving and loading.
		return "" + SiteManager.getInstance().getSiteDir(ctxPath) + FileUtil2.FILE_SEPARATOR + StringDecoder.decode("");
	}

	// -----------------------------------------------------------------------------
	private void createDefaultPages() {
		PageContext ctx = (PageContext) request.getSession().getAttribute("");
		if (ctx == null) {
			return;
		}
		String contextPath = ctx.getContextPath();

		// A context path equal to this value gets no default pages and none of the follow-up steps
		// below.
		if (contextPath.equals("")) {
			return;
		}

		List<TemplateItem> items = ctx.getItems();
		int i;

		// The center body is read once and reused as the body of every page created in the loop.
		String body = SiteManager.getInstance().readCenterBody(contextPath);
		for (i = 0; i < items.size(); i++) {
			TemplateItem ti = items.get(i);
			// Only items of one type can become pages, and each needs a non-blank target URL.
			if (ti.getType().equals("")) {
				String target = ti.getTargetUrl();
				if (target != null && target.trim().length() != 0) {

					// Skip targets that start with any of these prefixes
					if (target.startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;
					else if (target.toLowerCase().startsWith(StringDecoder.decode(""))) continue;

					// The page name joins fixed parts with the context path and the item's source.
					PageManager.saveNewPage(dbConnection, contextPath, StringDecoder.decode("") + contextPath + StringDecoder.decode("") + ti.getSource(), "", "", body, StringDecoder.decode(""), target, 0);

				} else {
					// The target url of this item is not set
					LoggingFW.log(40000, this, StringDecoder.decode("") + ti.toString() + StringDecoder.decode(""));
				}
			}
		}

		// Categories, the install notification and the mail follow the pages in this order.
		addDefaultCategories(contextPath);
		PageDataService.getInstance().notifyAppInstalled(contextPath);
		sendSiteCreatedNotification(ctx);

		// Run the post creation script, it needs the session objects
		runSiteSetupScript();
	}
}
