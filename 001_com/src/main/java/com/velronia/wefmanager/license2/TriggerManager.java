/*
 * Holds the upload triggers, loads them from a file in the server home directory when the
 * singleton is built, and runs each one when the upload notifier reports files. The constructor
 * loads before it registers, so the list is filled before any upload can be dispatched. Triggers
 * added through addHandler stay in memory until saveTriggers rewrites the whole file.
 */
package com.velronia.wefmanager.license2;

import com.velronia.core.error.ProcessingException;
import com.velronia.core.error.StoreException;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.upload2.UploadListener;
import com.velronia.wefmanager.upload2.UploadNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TriggerManager implements UploadListener {


	/**
	 * List order is both the order triggers run in and the order they are saved.
	 */
	private List<Trigger> handlers = new ArrayList<Trigger>();
	private static TriggerManager INSTANCE = null;


	public static TriggerManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new TriggerManager();
		}
		return INSTANCE;
	}


	private void loadTriggers() {

		File f = getTriggerFile();
		if(!f.exists()) {
			// it is ok if the file is missing
			return;
		}

		try {

			LineNumberReader lin;
			InputStream is = new FileInputStream(f);
			Reader r = new InputStreamReader(is, "UTF-8");

			lin = new LineNumberReader(r);

			String line;
			String tmp;
			while(true) {
				line = lin.readLine();
				if(line == null) {
					break;
				}

				tmp = line.trim();
				// Marker lines and blank lines are skipped; a line that fails to parse is logged
				// and dropped, and loading continues.
				if(tmp.startsWith(StringDecoder.k(""))) {
					continue;
				}

				if(tmp.length() == 0) {
					continue;
				}
				Trigger t = new Trigger();
				try {
					t.parse(tmp);
					handlers.add(t);
				} catch(StoreException si) {
					Logger2.log(40000, this, StringDecoder.k("") + si.getMessage());
				}
			}
			r.close();
			is.close();
		} catch(IOException iox) {
			Logger2.log(40000, this, StringDecoder.k("") + iox.getMessage());
		}
	}
	
	
	
	
	public void saveTriggers() {

		StringBuffer sb = new StringBuffer();
		// A decoded header line comes first, then one serialized trigger per line, each ended by
		// CRLF.
		sb.append(StringDecoder.k(""));
		sb.append("\r\n");
		Trigger j;
		for(int i=0; i<handlers.size(); i++) {
			j = handlers.get(i);
			sb.append(j.serialize()).append("\r\n");
		}
		FileUtils.writeFile(getTriggerFile(), sb.toString(), "UTF-8");
	}


	private TriggerManager() {
		loadTriggers();
		UploadNotifier.getInstance().addListener(this);
	}


	/**
	 * Iterates through all the trigger handlers and runs the filter on it.
	 */
	public void dispatch(List<File> files, int op, String addr, String path) {

		Trigger j;
		Logger2.log(10000, "Trigger.trigMgr", StringDecoder.k("") + handlers.size());
		for(int i=0; i<handlers.size(); i++) {

			// A trigger that throws ProcessingException is logged, and the remaining triggers
			// still run.
			try {
				j = handlers.get(i);
				j.runForFiles(files, op, addr, path);
			} catch(ProcessingException px) {
				Logger2.log(40000, this, StringDecoder.k("") + px.getMessage());
			}
		}
	}


	/**
	 * Returns the file that stores the trigger information
	 */
	private File getTriggerFile() {
		File f = new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.k(""));
		return f;
	}


	@Override
	public void onFilesUploaded(HttpServletRequest req, List<File> files, int result, String path, int httpCode, Object privateData, String msg) {

		Logger2.log(10000, "Trigger.trigMgr", StringDecoder.k("") + path + StringDecoder.k("") + FileUtils.describeFiles(files));

		// Uploads are dispatched only at license level 3 or higher.
		if(LicenseLimits.getInstance().getLevel() < 3) {
			Logger2.log(10000, "Trigger.trigMgr", StringDecoder.k(""));
			return;
		}

		String addr = null;
		// Result 1 dispatches op 2, result 2 dispatches op 1, and any other result dispatches
		// nothing.
		if(result == 1) {
			addr = ClientAddress.fromRequest(req);
			dispatch(files, 2, addr, path);
		} else if(result == 2) {
			addr = ClientAddress.fromRequest(req);
			dispatch(files, 1, addr, path);
		}
	}


	/**
	 * Adds a handler for a trigger.
	 */
	public void addHandler(Trigger t) {
		handlers.add(t);
	}


	/**
	 * Returns the live list rather than a copy, so callers' changes affect dispatch and saving.
	 */
	public List<Trigger> getHandlers() {
		return handlers;
	}

}
