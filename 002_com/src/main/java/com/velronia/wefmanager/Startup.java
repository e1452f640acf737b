/*
 * Runs once at startup and wires the file manager's own implementations into shared singletons
 * reached through getInstance. Each step either installs an implementation into a singleton or
 * registers it as a listener. The last steps start the transfer server and the mail workers. run
 * keeps no state of its own and undoes nothing.
 */
package com.velronia.wefmanager;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.db.MapCategoryLoader;
import com.velronia.sradef.util.CategoryProvider;
import com.velronia.sradef.webdav.WebResourceFacade;
import com.velronia.wefmanager.scan.MailScanner;
import com.velronia.wefmanager.server.FileServer;
import com.velronia.wefmanager.server2.UserFileManagerServer;
import com.velronia.wefmanager.users.SessionUserIdentifier;
import com.velronia.wefmanager.util.ActivityLog;
import com.velronia.wefmanager.util.SecurityDelegate;
import com.velronia.wefmanager.util.SessionFileCleaner;
import com.velronia.wefmanager.webdav.AccessLogWriter;
import com.velronia.wefmanager.webdav.LocalRootResource;
import com.velronia.wefmanager.webdav.WebdavResourceCreator;

/**
 * The file manager's startup task, listed in the settings file beside the shutdown task
 * {@link Shutdown}: installs the file manager's back end, its cleaner of a session's zip files (called by the web
 * app's session listener) and its security delegate, the WebDAV folders
 * and the audit trail's user and activity log, the loader of a site's categories (for the site map), starts the transfer server and writes each file access
 * to the access log and its table; the mail listeners hand the mails they receive to the attachment scanner.
 */
public class Startup implements Runnable {

	@Override
	public void run() {
		// One instance is both the delegate and an event listener, so both roles share its state.
		SecurityDelegate delegate = new SecurityDelegate();
		SecurityManager.getInstance().setSecurityDelegate(delegate);
		SecurityManager.getInstance().addEventListeners(delegate);
		FileManager.getInstance().setServer(new UserFileManagerServer());
		// Called only for its side effect of creating the singleton; the returned instance is not
		// kept.
		SessionFileCleaner.getInstance();
		WebResourceFacade.getInstance().setResolver(new WebdavResourceCreator());
		CategoryProvider.getInstance().addListener(new MapCategoryLoader());
		Auditor.getInstance().setUserIdentifier(new SessionUserIdentifier());
		Auditor.getInstance().setActivityMonitor(ActivityLog.getInstance());
		FileServer.getInstance().start();
		// Two listeners are added, so every file access reaches both the access log writer and
		// LocalRootResource.
		FileAccessNotifier.getInstance().addListener(new AccessLogWriter());
		FileAccessNotifier.getInstance().addListener(new LocalRootResource());
		// Started last, after every listener and delegate above is installed.
		MailScanner.getInstance().startWorkers();
	}
}
