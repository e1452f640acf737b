package com.velronia.wefmanager.license2;

import com.velronia.common.exception.StoreException;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.Settings;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import unnamed.StringDecoder;

/**
 * This class implements the logic to provide enable or disable logging for
 * various bits and pieces of our code base.
 * 
 * This object is a singleton.
 */
public class LogLevelManager {
	private static final String	LOG_NAME_ALL		= "";
	public static final String LOG_SETTING_A	= "";
	public static final String LOG_SETTING_C	= "";
	public static final String LOG_SETTING_M	= "";
	public static final String LOG_SETTING_L	= "";
	public static final String LOG_SETTING_H	= "";
	public static final String LOG_PATTERN	= "";
	public static final int FLAG_1		= 1;
	public static final int FLAG_2		= 2;
	public static final int FLAG_4		= 4;
	public static final int FLAG_8		= 8;
	public static final int FLAG_16		= 16;
	public static final int FLAG_32		= 32;
	private static final String	LOG_NAME_FLAG_2		= "";
	private static final String	LOG_NAME_FLAG_4		= "";
	private static final String	LOG_NAME_FLAG_8		= "";
	private static final String	LOG_NAME_FLAG_16	= "";
	private static final String	LOG_NAME_FLAG_32	= "";
	private static LogLevelManager instance = null;

	/**
	 * Constructor.
	 */
	private LogLevelManager() {
	}

	public static LogLevelManager getInstance() {
		if (instance == null) {
			instance = new LogLevelManager();
		}
		return instance;
	}

	/**
	 * This method applies the flags stored in the settings. The default value
	 * is to enable all the loggers.
	 */
	public void applyDefaultFlags() {
		int flags = Settings.getInstance().getInt(StringDecoder.decode(""), 0xFF);
		setFlags(flags);
	}

	/**
	 * This method maps the int flags to the name of the loggers.
	 */
	private String getLoggerName(int flag) throws StoreException {
		switch (flag) {
		case FLAG_1:
			return LOG_NAME_ALL;
		case FLAG_2:
			return LOG_NAME_FLAG_2;
		case FLAG_4:
			return LOG_NAME_FLAG_4;
		case FLAG_8:
			return LOG_NAME_FLAG_8;
		case FLAG_16:
			return LOG_NAME_FLAG_16;
		case FLAG_32:
			return LOG_NAME_FLAG_32;
		default:
			throw new StoreException(StringDecoder.decode(""));
		}
	}

	/**
	 * Writes a test message at each log level.
	 */
	private void logTestMessages(String text) {
		Logger2.log(10000, this, StringDecoder.decode("") + text);
		Logger2.log(20000, this, StringDecoder.decode("") + text);
		Logger2.log(30000, this, StringDecoder.decode("") + text);
		Logger2.log(40000, this, StringDecoder.decode("") + text);
		Logger2.log(10000, "", StringDecoder.decode("") + text);
		Logger2.log(10000, "", StringDecoder.decode("") + text);
		Logger2.log(10000, "", StringDecoder.decode("") + text);
		Logger2.log(10000, "", StringDecoder.decode("") + text);
	}

	private String getAppenderName(int flag) throws StoreException {
		switch (flag) {
		case FLAG_1:
			return LOG_NAME_ALL;
		case FLAG_2:
			return LOG_NAME_FLAG_2;
		case FLAG_4:
			return LOG_NAME_FLAG_4;
		case FLAG_8:
			return LOG_NAME_FLAG_8;
		case FLAG_16:
			return LOG_NAME_FLAG_16;
		case FLAG_32:
			return LOG_NAME_FLAG_32;
		default:
			throw new StoreException(StringDecoder.decode(""));
		}
	}
	
	/**
	 * This method maps the int flags to the path on the disk for various logs
	 */
	private String getLogFilePath(int flag) throws StoreException {
		String logDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		switch (flag) {
		case FLAG_1:
			return logDir + StringDecoder.decode("");
		case FLAG_2:
			return logDir + StringDecoder.decode("");
		case FLAG_4:
			return logDir + StringDecoder.decode("");
		case FLAG_8:
			return logDir + StringDecoder.decode("");
		case FLAG_16:
			return logDir + StringDecoder.decode("");
		case FLAG_32:
			return logDir + StringDecoder.decode("");
		default:
			throw new StoreException(StringDecoder.decode(""));
		}
	}

	/**
	 * Checks if logging is enabled for a specified log
	 * 
	 * @param flag
	 * @return
	 * @throws StoreException
	 */
	public boolean isEnabled(int flag) throws StoreException {
		return getLogger(flag).isDebugEnabled();
	}

	/**
	 * Enables or disables logging for the log of the given flag.
	 * 
	 * @param flag
	 * @param enable
	 */
	public void setEnabled(int flag, boolean enable) throws StoreException {
		if (enable) {
			Logger.getLogger(getLoggerName(flag)).setLevel(Level.DEBUG);
			Logger.getLogger(getLoggerName(flag)).setAdditivity(false);
			try {
				// Check if we have appenders, otherwise add one
				if (Logger.getLogger(getLoggerName(flag)).getAppender(getAppenderName(flag)) != null) {
					return;
				}
				Logger.getLogger(getLoggerName(flag)).addAppender(new RollingFileAppender(new PatternLayout(StringDecoder.decode("")), getLogFilePath(flag), true) {
					{
						
						setName(getAppenderName(flag));
						setMaxFileSize(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
					}
				});
			} catch (IOException e) {
				Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}

		} else {
			Logger.getLogger(getLoggerName(flag)).setLevel(Level.WARN);
			Logger.getLogger(getLoggerName(flag)).setAdditivity(false);
		}
	}

	private Logger getLogger(int flag) throws StoreException {
		return Logger.getLogger(getLoggerName(flag));
	}

	/**
	 * This method sets the various logs to enabled or disabled based on the
	 * bits of the flags.
	 * 
	 * @param flags
	 */
	public void setFlags(int flags) {
		try {
			setEnabled(FLAG_1, (flags & FLAG_1) == FLAG_1 ? true : false);
			setEnabled(FLAG_2, (flags & FLAG_2) == FLAG_2 ? true : false);
			setEnabled(FLAG_4, (flags & FLAG_4) == FLAG_4 ? true : false);
			setEnabled(FLAG_8, (flags & FLAG_8) == FLAG_8 ? true : false);
			setEnabled(FLAG_16, (flags & FLAG_16) == FLAG_16 ? true : false);
			setEnabled(FLAG_32, (flags & FLAG_32) == FLAG_32 ? true : false);

			// Save these for future invocations
			Settings.getInstance().set(StringDecoder.decode(""), "" + flags);
		} catch (StoreException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * This method returns the flags for various logs
	 */
	public int getFlags() {
		int flags = 0;

		try {
			flags |= getLogger(FLAG_1).isDebugEnabled() ? FLAG_1 : 0;
			flags |= getLogger(FLAG_2).isDebugEnabled() ? FLAG_2 : 0;
			flags |= getLogger(FLAG_4).isDebugEnabled() ? FLAG_4 : 0;
			flags |= getLogger(FLAG_16).isDebugEnabled() ? FLAG_16 : 0;
			flags |= getLogger(FLAG_32).isDebugEnabled() ? FLAG_32 : 0;
		} catch (StoreException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
			return flags;
		}

		return flags;
	}

	/**
	 * For development and test purposes
	 */
	private void runStressLoop() {
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		for (int i = 0; i < 50000; i++) {
			Logger2.log(20000, this, StringDecoder.decode(""));
			Logger2.log(30000, this, StringDecoder.decode(""));
			Logger2.log(40000, this, StringDecoder.decode(""));

			if (i % 1000 == 0) {
				try {
					Thread.sleep(1000);
					System.out.println("" + i + StringDecoder.decode(""));
				} catch (InterruptedException e) {
				}
			}

		}
	}

	public static void main(String args[]) {
		LogLevelManager m = new LogLevelManager();
		m.runStressLoop();
		Logger2.flush();
	}

	/**
	 * Saves all the changes to the settings file on the disk 
	 */
	public void reload() {
		Settings.getInstance().save();
	}

}
