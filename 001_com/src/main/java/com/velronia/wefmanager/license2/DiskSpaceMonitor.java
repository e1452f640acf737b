/*
 * Sends a disk space mail through EmailSender, throttled by a shared timestamps table.
 * reportDiskSpace skips the call when a stamp is under ten minutes old, or else restamps, drops
 * stamps older than an hour, builds a message with the free space, directory path, host name and
 * IPv4 address, and passes it to check. Throttling holds only for calls made on the one instance
 * from getInstance.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.EmailSender;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Sends disk space notifications, at most once every ten minutes
 */
public class DiskSpaceMonitor {

	/**
	 * Maps a key to the time of its last report, in milliseconds since the epoch.
	 */
	private Hashtable<String, Long> timestamps = new Hashtable<String, Long>();
	private static DiskSpaceMonitor instance = null;

	private DiskSpaceMonitor(){}

	/**
	 * Returns false only when sendNotification returns 3, which is also logged; any other result
	 * code counts as success.
	 */
	public boolean check(String subject, String body){

		EmailSender sender = new EmailSender();

		int result = sender.sendNotification(AppConfig.getInstance().getStringValue(""), subject, body);

		switch (result) {
		case 3:
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	private void purgeExpired(){

		// Keys are collected first and removed afterwards, so the table is not changed while its
		// enumeration is walked.
		Enumeration enu = timestamps.keys();
		List<String> toBeRemoved = new ArrayList<String>();

		while ( enu.hasMoreElements() ){

			String key = (String) enu.nextElement();
			Long stored = timestamps.get(key);

			// entries older than one hour
			if ( stored != null && stored < System.currentTimeMillis() - 3600000L){
				toBeRemoved.add(key);
			}
		}

		for (int i = 0; i < toBeRemoved.size(); i++){
			timestamps.remove(toBeRemoved.get(i));
		}
	}

	public void reportDiskSpace(File dir){
		// Skip if it was reported within the last ten minutes
		Long stored = timestamps.get(StringDecoder.decode(""));
		// Example: stamped at 1,000,000 ms and called at 1,300,000 ms, 1,000,000 > 700,000, so the
		// call returns; at 1,700,000 it sends and restamps.
		if ( stored != null && stored > System.currentTimeMillis() - 600000L )
			return;
		else
			timestamps.put(StringDecoder.decode(""), new Long(System.currentTimeMillis()));

		purgeExpired();

		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));
		StringBuffer buff = new StringBuffer();
		buff.append(StringDecoder.decode(""))
				.append(StringDecoder.decode("")).append(FileUtil2.formatSize(dir.getFreeSpace()))
				.append(new StringBuilder(StringDecoder.decode("")).append(dir.getAbsolutePath()).toString())
				.append(StringDecoder.decode(""))
				.append(StringDecoder.decode(""))
				.append(Exemptions.getHostNameQuietly()).append(StringDecoder.decode(""))
				.append(Exemptions.getLocalIpv4Address()).append(StringDecoder.decode(""));

		check(StringDecoder.decode(""), buff.toString());
	}

	public static DiskSpaceMonitor getInstance(){
		if ( instance == null )
			instance = new DiskSpaceMonitor();
		return instance;
	}
}
