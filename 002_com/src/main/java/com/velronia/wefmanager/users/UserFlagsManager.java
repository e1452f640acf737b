/*
 * Keeps an in-memory map from lower-cased login to an access record string. The map is loaded from
 * an XML file in the config folder when the singleton is first built, and written back whenever
 * the task scheduler runs this task. Reads parse the record with UserAccessData each time, while
 * updateLastAccess and setFlag parse it, change one field and put back its toString form. A
 * reserved key stores the creation time, which is set to now when the file is missing or its
 * stored value is not a valid timestamp. Changes made between scheduler runs exist only in memory.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * This class stores user access data.
 */
public class UserFlagsManager implements ScheduledTask {

	private static UserFlagsManager inst = null;
	private static final String FLAGS_XML_NAME = "UserFlagsData";
	Map<String,String> accessByUser;

	private static final String FLAGS_SECTION ="Flags";
	private static final String USERS_SECTION = "Users";
	/**
	 * Reserved map key for the creation time; getLastAccess skips lower-casing for it so its
	 * mixed-case key still matches.
	 */
	private static final String CREATION_USER_ACCOUNT = "__synaMan_CreationUserAccount";
	
	public boolean isFlagUp(String user, long f) {
		// Keys are stored lower-cased, so lookups lower-case too; a null user throws
		// NullPointerException here.
		user = user.toLowerCase();
		String s = accessByUser.get(user);
		if (s == null) return false;
		UserAccessData u = new UserAccessData(s);
		return BitUtils.hasBits(u.flags, f);
	}
	
	public long getCreationDate() {
		return getLastAccess(CREATION_USER_ACCOUNT);
	}

	public long getLastAccess(String user) {
		if (!user.equals(CREATION_USER_ACCOUNT)) {
			user = user.toLowerCase();
		}
		String s = accessByUser.get(user);
		// A user with no record reports 0.
		if (s == null) return 0;
		UserAccessData u = new UserAccessData(s);
		return u.lastAccessTime;
	}
	/**
	 * Call this function to set the last access
	 * @param user
	 */
	public void updateLastAccess(String user) {
		if (user == null) return ;
		user = user.toLowerCase();

		String s = accessByUser.get(user);
		if (s == null) {
			// A first access stores just the current time as the record.
			accessByUser.put (user, String.valueOf(System.currentTimeMillis()));
		} else {
			UserAccessData u = new UserAccessData(s);
			u.lastAccessTime = System.currentTimeMillis();
			accessByUser.put (user.toLowerCase(), u.toString());
		}
	}
	
	private void load() {
        accessByUser = new Hashtable<String,String>();
    	FileInputStream fin;
    	
		try {
			File xmlFile = getFlagsFile();
			if (!xmlFile.exists()) {
				// With no file yet, the map starts with only the creation time, and nothing
				// reaches disk until the next save.
				accessByUser.put(CREATION_USER_ACCOUNT, String.valueOf(System.currentTimeMillis()));
				return;
			}
			fin = new FileInputStream(xmlFile);
	        XmlConfig xmlConfig = new XmlConfig(fin);
	        accessByUser = xmlConfig.getChildMap(USERS_SECTION, FLAGS_SECTION);
	        if (accessByUser.get(CREATION_USER_ACCOUNT)==null || !FileUtil2.isValidTimestamp(accessByUser.get(CREATION_USER_ACCOUNT))) {
	        	accessByUser.put(CREATION_USER_ACCOUNT, String.valueOf(System.currentTimeMillis()));
	        }

		} catch (IOException e) {
			// After a failure the map stays as it was when the error hit, which can be the empty
			// one with no creation entry.
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
	}

	private void save() {
		XmlWriter w = new XmlWriter(FLAGS_XML_NAME);
		w.addMapElements(USERS_SECTION, FLAGS_SECTION, accessByUser);
		w.savePretty (getFlagsFile());
	}

	public static UserFlagsManager getInstance() {
		if (inst == null) {
			inst = new UserFlagsManager();
		}
		return inst;
	}

	private UserFlagsManager() {
		// load runs before registering with the scheduler, so a scheduled save never finds a null
		// map.
		load();
		//Here we are saving the last access data every so many milliseconds
		TaskScheduler.getInstance().addTask(this);
	}

	private File getFlagsFile() {
		return new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")); 
	}
	
	@Override
	public void runScheduledTask(boolean runLastTime) {
		// Every run, including the last, rewrites the whole map.
		save();
	}

	/**
	 * Sets/clears a flag for a user
	 * @param user
	 * @param f
	 * @param turnOnOff
	 */
	public void setFlag(String user, long f, boolean turnOnOff) {
		if (user == null || user.trim().length()==0) return;
		user = user.toLowerCase();
		
		String s = accessByUser.get(user);
		if (s == null) {
			// An unknown user gets a record stamped now, so setting a flag also gives that user a
			// last-access time.
			s = String.valueOf(System.currentTimeMillis());
		} 
		
		UserAccessData u = new UserAccessData(s);

		if (turnOnOff) {
			u.flags = BitUtils.setBits(u.flags, f);
		} else {
			u.flags = BitUtils.clearBits(u.flags, f);
		}
		accessByUser.put(user, u.toString());
	
	}
	
    @Override
    public String getScheduledTaskName() {
    	return StringDecoder.decode("");
    }


}
