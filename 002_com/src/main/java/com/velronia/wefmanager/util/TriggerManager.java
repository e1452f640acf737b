/*
 * Keeps the trigger rules read from a config file and runs each of them for files reported by file
 * events. When first created, the singleton loads the rules and then registers itself with the
 * file event logger. export checks the licence type and maps the event action to the action number
 * the rules receive. Rules added with addTrigger stay only in memory until saveTriggers writes the
 * file.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.event.ExportListener;
import com.velronia.wefmanager.events.FileEventLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TriggerManager implements ExportListener {

	private List<TriggerRule> triggers = new ArrayList<TriggerRule>();		// Used to store triggers

	public List<TriggerRule> getTriggers() {
		return triggers;
	}

	@Override
	public void export(HttpServletRequest req, List<File> files, int action, String login, int userLevel, Object arg, String uuid) {

		LoggingFW.log(10000, "Trigger.trigMgr", new StringBuilder(StringDecoder.decode("")).append(login).append(StringDecoder.decode("")).append(FileUtils.join(files)).toString());

		// Licence types below 3 stop here, so no rule runs.
		if (LicBean.getInstance().getLicType() < 3) {
			LoggingFW.log(10000, "Trigger.trigMgr", StringDecoder.decode(""));
			return;
		}

		// The actions are swapped: event action 1 becomes rule action 2 and event action 2 becomes
		// rule action 1; any other action runs no rule.
		if ( action == 1 ){
			notifyTriggers(files, 2, ClientAddressResolver.getClientIp(req), login);
		} else if ( action == 2 ){
			notifyTriggers(files, 1, ClientAddressResolver.getClientIp(req), login);
		}
	}

	private static TriggerManager instance = null;
	public static TriggerManager getInstance(){
		if ( instance==null ){
			instance = new TriggerManager();
		}
		return instance;
	}

	/**
	 * Passes the files to each of the trigger rules
	 */
	public void notifyTriggers(List<File> files, int action, String fromAddress, String fromUser) {

		LoggingFW.log(10000, "Trigger.trigMgr", new StringBuilder(StringDecoder.decode("")).append(triggers.size()).toString());

		// A rule that throws VelroniaException is logged and skipped, so the later rules still
		// run.
		for (int i=0; i<triggers.size(); i++) {
			try {
				triggers.get(i).executeForFiles(files, action, fromAddress, fromUser);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
	}

	public void addTrigger(TriggerRule t) {
		triggers.add(t);
	}

	private TriggerManager() {
		loadTriggers();	// Initialize triggers
		FileEventLogger.getInstance().addListener(this);	// Register ourself as a listener for file events
	}

	/** Returns the trigger configuration file */
	private File getConfigFile(){
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	/**
	 * Builds a first line from the decoder, then one serialized rule per line, all ending in CRLF,
	 * and writes the text to the config file in UTF-8.
	 */
	public void saveTriggers(){
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append("\r\n");
		for (int i=0; i<triggers.size(); i++){
			sb.append(triggers.get(i).serialize()).append("\r\n");
		}
		FileUtils.writeText( getConfigFile(), sb.toString(), "UTF-8");
	}

	/** Loads triggers from the trigger configuration file */
	private void loadTriggers(){

		File file = getConfigFile();
		// A missing file leaves the list empty and is not treated as an error.
		if ( ! file.exists()){
			return;
		}

		try{

			InputStream    fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			LineNumberReader lr  = new LineNumberReader(isr);
			String line = null;

			while ( (line = lr.readLine()) != null ){

				line = line.trim();

				// Lines are trimmed first; lines with the decoded prefix and blank lines are
				// skipped, and each other line becomes one rule.
				if ( line.startsWith(StringDecoder.decode("")) ){
					continue;
				} else if ( line.length()==0 ){
					continue;
				}

				TriggerRule t = new TriggerRule();
				try{
					t.parse(line);
					triggers.add(t);
				}catch(InvalidInputException err){
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(err.getMessage()).toString());
				}
			}
			isr.close();
			fis.close();
		}	catch(IOException err) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(err.getMessage()).toString());
		}
	}
}
