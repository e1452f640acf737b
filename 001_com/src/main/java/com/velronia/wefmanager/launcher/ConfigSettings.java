/*
 * Supplies an AbstractCommand with its work directory, executable, arguments, label and source
 * path, each read from a Properties object that loadProperties fills from a file. main builds the
 * command, loads the properties, then picks one action by its first argument. Every getter reads
 * the properties field, so loadProperties must run first; a missing file leaves the properties
 * empty and each getter falls back to its default.
 */
package com.velronia.wefmanager.launcher;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.AbstractCommand;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class ConfigSettings extends AbstractCommand {
	/**
	 * Null until loadProperties runs; afterwards empty if the file is absent or unreadable.
	 */
	private Properties properties;

	@Override
	protected String getWorkDir() {
		return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	protected String getExecutable() {
		return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	protected String getTitle() {
		return "";
	}

	@Override
	protected String wrapValue(String value) {
		return joinProperties(value, properties);
	}

	@Override
	protected String getArguments() {
		return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	}

	@Override
	protected String getSourcePath() throws VelroniaException {
		File dir = new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (!dir.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + dir.getAbsolutePath() + StringDecoder.decode(""));
			return "";
			
		} else {
			File[] files = dir.listFiles();
			// listFiles gives null when the path is not a directory or cannot be read, so this
			// guard keeps the loop from failing.
			if ( files == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return "";
			}
			
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName().toLowerCase();
				if (name.endsWith(StringDecoder.decode(""))) {
					
					String value = files[i].getAbsolutePath();
					// The separator goes only between matches: for matches a and b the result is
					// a, separator, b. No matches yields an empty string.
					if ( buffer.length() == 0 ) {
						buffer.append(value);
					} else {
						buffer.append(StringDecoder.decode("")).append(value);
					}
				}
			}
			return buffer.toString();
		}
	}


	@Override
	protected void prepare() {
		return;
	}

	@Override
	protected String getLabel() {
		return new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath();
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println( StringDecoder.decode(""));
			return;
		}

		ConfigSettings cs = new ConfigSettings();
		// Must precede every action below, since each one reads the properties.
		cs.loadProperties();
		try {
			// An argument matching none of the four branches does nothing.
			if (args[0].equalsIgnoreCase( StringDecoder.decode(""))) {
				cs.runAndReport(true);

			} else if (args[0].equalsIgnoreCase( StringDecoder.decode(""))) {
				cs.execute();

			} else if (args[0].equalsIgnoreCase( StringDecoder.decode(""))) {
				StringBuffer buffer = new StringBuffer();
				cs.writeReport(buffer, StringDecoder.decode(""));
				System.out.println(buffer.toString());
				return;

			} else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer buffer = new StringBuffer();
				cs.appendPaths(buffer, StringDecoder.decode(""));
				System.out.println(buffer.toString());
				return;
			}

		} catch (Throwable e) {
			// Failures from the chosen action are logged, not rethrown, so main returns normally.
			LoggingFW.logException(40000, StringDecoder.decode(""), e.getMessage(), e);
		}

	}

	@Override
	protected String getOptions() {
		return "";

	}

	private void loadProperties() {
		properties = new Properties();
		File f = new File( "", StringDecoder.decode(""));
		if (!f.exists()) {
			return ;
		}

		try {
			FileReader reader = new FileReader(f);
			properties.load(reader);
			reader.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

}
