package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ActivationClient;
import com.velronia.commons.util.AnonymityPolicy;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This class handles build of support email to developers
 */
public class Support extends SynaManHandler {

	private static final String NEWLINE = "\r\n";

	/**
	 * Builds the support report
	 * 
	 * @param sb
	 *            StringBuffer object which would be used to write the report
	 * @param activity
	 *            please name the activity you were performing or the thing
	 *            you're trying to accomplish with the product
	 * @param attachConfig
	 *            true to attach the config files, false otherwise
	 * @param attachLogs
	 *            true to attach the error logs, false otherwise
	 * @param attachProps
	 *            true to include the system properties, false otherwise
	 * @param files
	 *            If attaching any file, add them here
	 */
	private void buildSupportReport(StringBuffer sb, String activity, boolean attachConfig, boolean attachLogs, boolean attachProps, List<File> files) {
		if (attachConfig == true) {
			File configFolder = new File(StaticConfig.getInstance().getConfigFolder(), "");
			files.add(configFolder);
		}
		String temp = null;
		if (attachLogs == true) {
			File sourceDir = new File(StringDecoder.decode(""));
			File logFile = TempFileManager.getInstance().createTempFile(
					StringDecoder.decode("") + System.currentTimeMillis(), true,
					StringDecoder.decode(""));
			try {
				ArchiveUtil.extractAllFiltered(sourceDir.getAbsolutePath(), logFile.getAbsolutePath(), new FilenameFilter() {

					public boolean accept(File dir, String name) {
						return name.endsWith(StringDecoder.decode(""));
					}
				});

				files.add(logFile);
			} catch (VelroniaException e) {
				temp = StringDecoder.decode("") + e.getMessage();
			} catch (IOException e) {
				temp = StringDecoder.decode("") + e.getMessage();
			} catch (InvalidInputException e) {
				temp = StringDecoder.decode("") + e.getMessage();
			}
		}
		sb.append(StringDecoder.decode("")).append(NEWLINE);

		sb.append(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).append(NEWLINE);

		sb.append(StringDecoder.decode("")).append(VersionManager.getInstance().getFullVersion()).append(NEWLINE);

		sb.append(StringDecoder.decode("")).append(activity).append(NEWLINE);

		try {
			sb.append(StringDecoder.decode("")).append(UserManager.getInstance().getUsers().size()).append(NEWLINE);
			sb.append(StringDecoder.decode("")).append(UserManager.getInstance().getFolders().size()).append(NEWLINE);
		} catch (Throwable t1) {
			sb.append(StringDecoder.decode("") + t1.getClass().getName() + StringDecoder.decode("") + t1.getMessage()).append(NEWLINE);
		}

		if (temp != null) {
			sb.append(temp).append(NEWLINE);
		}

		sb.append(StringDecoder.decode("")).append(NEWLINE);

		if (attachProps == true) {
			sb.append(NEWLINE);
			sb.append(NEWLINE);

			sb.append(StringDecoder.decode("")).append(NEWLINE);
			sb.append(StringDecoder.decode("")).append(NEWLINE);

			sb.append(StringDecoder.decode("")).append(NEWLINE);
			Properties props = System.getProperties();
			Enumeration en = props.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement().toString();
				String value = System.getProperty(key);
				sb.append(key + StringDecoder.decode("") + value).append(NEWLINE);
			}
		}

	}

	/**
	 * Processes the form data to decide if the support request can be submitted
	 * to developer
	 */
	private void submitSupportRequest() {
		// collect all data
		String name = request.getParameter(StringDecoder.decode(""));
		String email = request.getParameter("");
		String activity = request.getParameter("");
		String subject = request.getParameter(StringDecoder.decode(""));

		boolean attachConfig = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean attachLogs = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean attachProps = request.getParameter(StringDecoder.decode("")) == null ? false : true;

		String message = request.getParameter(StringDecoder.decode(""));

		if (name != null && email != null && subject != null && message != null) {
			StringBuffer sb = new StringBuffer();

			sb.append(message).append(NEWLINE).append(NEWLINE);

			List<File> files = new ArrayList<File>();
			buildSupportReport(sb, activity, attachConfig, attachLogs, attachProps, files);

			int emailResult = new ActivationClient().submitBatch(
					2, StringDecoder.decode(""),
					"", email, name,
					StringDecoder.decode(""),
					subject, sb.toString(), false,
					new AnonymityPolicy() {
						@Override
						public boolean isAnonymousAllowed() {
							return true;
						}

					}, files);

			if (emailResult != 1 && emailResult != 2) {
				// fall back to sending the request by email
				EmailSender emailSender = new EmailSender();
				try {
					int result = emailSender.sendMailWithOptions(email, name,
							StringDecoder.decode(""),
							"", "", subject, sb.toString(),
							files, false, false, false);
					if (result == 1 || result == 2) {
						displayError(StringDecoder.decode(""), StringDecoder.decode(""));
					} else {
						displayError(StringDecoder.decode(""), StringDecoder.decode(""));
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
					displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				}

			} else {
				// after sending email, display success page
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}

		} else {
			request.setAttribute("", StringDecoder.decode(""));
			showSupportPage();
		}
	}

	@Override
	public boolean handle() {
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "", "app" },
				{ StringDecoder.decode(""), StringDecoder.decode("") } });

		// determine if we should submit the support request or show the form
		String event = request.getParameter(StringDecoder.decode(""));
		if (event != null && event.equals(StringDecoder.decode(""))) {
			submitSupportRequest();
		} else {
			showSupportPage();
		}

		return true;
	}

	private void showSupportPage() {
		// build the "attach config" path
		File configFolder = new File(StaticConfig.getInstance().getConfigFolder(), "");
		// build the "attach logs" path
		File logFolder = new File(StringDecoder.decode(""));
		// make the attach config and attach logs options available to the jsp
		request.setAttribute(StringDecoder.decode(""), configFolder.getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), logFolder.getAbsolutePath());
		request.setAttribute("", AppConfig.getInstance().getStringValue(""));

		// dispatch the request to jsp
		dispatchToJsp(StringDecoder.decode(""));
	}

}
