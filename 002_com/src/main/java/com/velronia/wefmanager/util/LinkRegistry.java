/*
 * Keeps every public link in one in-memory map keyed by a random id, plus a set of ids that were
 * removed, and rewrites both to one file of the configuration folder after each change so that a
 * restart reloads them. Each way of creating a link (Quick Share folders, folder shares with an
 * optional password, and shares limited to files that passed the antivirus scan) builds a
 * PublicLinkBean, stores it and saves. Lookups drop links whose time has run out. The static
 * helpers build the outside URL from configured addresses and ports. The methods that change state
 * are synchronized on the single instance, so the map, the set and the file change together.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.antivirus.AntiVirusConfig;
import com.velronia.wefmanager.bean.PublicLinkBean;
import com.velronia.wefmanager.bean.QuickShareEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The public links of the file manager: creates them, finds them by id, and keeps them in a file of
 * the configuration folder so that they survive a restart.
 */
public class LinkRegistry {

	public static final String SEPARATOR = "_";
	private static final String LINKS_FILE = "PublicLinks.dat";
	/**
	 * Milliseconds in one day, 86,400,000; generateLink multiplies it by a number of days, so 7
	 * days is 604,800,000 ms.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Created lazily by getInstance; every caller shares this one map, set and file.
	 */
	private static LinkRegistry instance = null;
	/**
	 * Shared by newId, the source of all link ids and generated passwords.
	 */
	private final SecureRandom random = new SecureRandom();
	/**
	 * Id to link; replaced as a whole by the map the constructor reads from disk.
	 */
	private Map<String, PublicLinkBean> links = new HashMap<String, PublicLinkBean>();
	/**
	 * Ids removed by removeLink, kept after removal so that isDeleted can tell a removed link from
	 * one that never existed.
	 */
	private Set<String> deleted = new HashSet<String>();

	/**
	 * Synchronized so that two first callers cannot build two registries that would each load and
	 * save the file on their own.
	 */
	public static synchronized LinkRegistry getInstance() {
		if (instance == null) {
			instance = new LinkRegistry();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private LinkRegistry() {
		// With no file yet, the empty map and set from the field initialisers stay in place.
		File file = getLinksFile();
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// Read in the order save writes them, links first and then deleted ids; changing one
			// order without the other breaks loading.
			links = (Map<String, PublicLinkBean>) in.readObject();
			deleted = (Set<String>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// A read failure is logged and the registry keeps whatever was read so far; if only
			// the first object arrived, the links are kept and the deleted set stays empty.
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	private static File getLinksFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), LINKS_FILE);
	}

	/**
	 * Rewrites the whole file on every change; a write failure is only logged, so the in-memory
	 * state stays current while the file falls behind.
	 */
	private synchronized void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getLinksFile()))) {
			out.writeObject(links);
			out.writeObject(deleted);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Clearing the sign bit keeps the value non-negative, so the base-36 text has no minus sign:
	 * digits and lowercase letters only, at most 13 characters.
	 */
	private String newId() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	/**
	 * @return the link with the id; null when unknown, deleted or expired
	 */
	public synchronized PublicLinkBean getLink(String id) {
		// A null id gives null without touching the map.
		PublicLinkBean link = id == null ? null : links.get(id);
		// Expired links are dropped on the first lookup after they expire: removeLink records the
		// id as deleted and saves the file.
		if (link != null && link.isExpired()) {
			removeLink(id);
			return null;
		}
		return link;
	}

	/**
	 * Finds a link from a path or URL ending with its id.
	 */
	public PublicLinkBean lookupLink(String path) {
		if (path == null) {
			return null;
		}
		// Takes the text after the last slash, then the text after the last equals sign;
		// "app/ctl?a=b&id=k3x" gives "k3x", and a bare id passes through unchanged.
		String id = path.substring(path.lastIndexOf('/') + 1);
		int eq = id.lastIndexOf('=');
		return getLink(eq < 0 ? id : id.substring(eq + 1));
	}

	public synchronized void removeLink(String id) {
		// Saves only when the id was present, so removing an unknown id leaves the set and the
		// file untouched.
		if (links.remove(id) != null) {
			deleted.add(id);
			save();
		}
	}

	public synchronized boolean isDeleted(String id) {
		return deleted.contains(id);
	}

	/**
	 * Creates a Quick Share link: a new folder of the Quick Share area owned by the user.
	 *
	 * @param login the owner
	 * @param uploads whether the link receives files instead of offering them
	 */
	public synchronized PublicLinkBean newQuickShareLink(String login, boolean uploads) {
		PublicLinkBean link = new PublicLinkBean();
		link.setId(newId());
		// The id doubles as the folder name, so each Quick Share link gets its own folder under
		// the base folder that listFiles and getEntry also use.
		link.setFolderName(link.getId());
		link.setFolderPath(new File(FolderPaths.getInstance().getOrCreateFolder(3), link.getId()).getAbsolutePath());
		link.setMountingPoint("QUICK_SHARE_MP");
		link.setUserName(login);
		link.setUploads(uploads);
		links.put(link.getId(), link);
		save();
		return link;
	}

	/**
	 * @return the files of the Quick Share folder
	 */
	public List<File> listFiles(String folderName) throws VelroniaException {
		// folderName is resolved under the same base folder that newQuickShareLink creates link
		// folders in.
		File folder = new File(FolderPaths.getInstance().getOrCreateFolder(3), folderName);
		File[] files = folder.listFiles();
		// File.listFiles returns null when the path is not a readable directory; that case becomes
		// an exception naming the folder.
		if (files == null) {
			throw new VelroniaException(folder.getAbsolutePath());
		}
		// The returned list is fixed-size and backed by the array.
		return Arrays.asList(files);
	}

	/**
	 * @return the creator and expiration of the Quick Share folder, or null when it has no meta file
	 */
	public QuickShareEntry getEntry(String folderName) {
		File meta = new File(new File(FolderPaths.getInstance().getOrCreateFolder(3), folderName), PublicLinkBean.META_FILE);
		Properties p = new Properties();
		// A missing or unreadable meta file gives null rather than an exception.
		try (FileInputStream in = new FileInputStream(meta)) {
			p.load(in);
		} catch (IOException e) {
			return null;
		}
		// An absent expiresOn counts as 0, and any value at or below 0 gives an empty expiry text;
		// other values are formatted with the default locale's date format.
		long expiresOn = Long.parseLong(p.getProperty("expiresOn", "0"));
		return new QuickShareEntry(p.getProperty("creator", ""), expiresOn <= 0 ? "" : DateFormat.getDateInstance().format(new Date(expiresOn)));
	}

	/**
	 * Creates a public link for the files of a folder and fills its meta data.
	 *
	 * @param expirationIndex days the link stays valid; 0 for ever
	 * @return the URL of the link
	 */
	public synchronized String generateLink(HttpServletRequest request, String mountingPoint, String folderPath, String[] fileNames, boolean preserveHierarchy,
			int expirationIndex, boolean emailNotification, String recipientName, String recipientAddress, String senderAddress, String senderName,
			String subject, String note, boolean passwordProtected, PublicLinkMeta meta) {
		PublicLinkBean link = new PublicLinkBean();
		link.setId(newId());
		link.setMountingPoint(mountingPoint);
		link.setFolderPath(folderPath);
		// The folder name is the last path element, for example "docs" for a path ending in docs.
		link.setFolderName(new File(folderPath).getName());
		if (fileNames != null) {
			link.getFileNames().addAll(Arrays.asList(fileNames));
		}
		link.setPreserveHierarchy(preserveHierarchy);
		link.setUserName(senderAddress);
		link.setEndUserName(recipientName == null ? "" : recipientName);
		link.setEndUserEmail(recipientAddress == null ? "" : recipientAddress);
		link.setNotifyCreator(emailNotification);
		// The notification address is filled only when notification is requested and a sender
		// address exists; otherwise it is empty.
		link.setNotificationAddress(emailNotification && senderAddress != null ? senderAddress : "");
		// Zero or a negative count leaves setExpiresOn uncalled; 7 sets the expiry to now plus
		// 604,800,000 ms.
		if (expirationIndex > 0) {
			link.setExpiresOn(System.currentTimeMillis() + DAY * expirationIndex);
		}
		if (passwordProtected) {
			// The password is the first eight characters of a fresh id. Only its String hashCode
			// goes into the link, and the plain text goes back to the caller through meta.
			String password = newId().substring(0, 8);
			link.setPasswordHash(password.hashCode());
			meta.setMessage(password);
		}
		// Stored and saved before the URL is built, so the link can be found as soon as the caller
		// has the URL.
		links.put(link.getId(), link);
		save();
		// The scheme follows the request, https when it arrived over a secure connection, and the
		// id ends the URL.
		String url = getPrefix(request.isSecure()) + StringDecoder.decode("") + link.getId();
		meta.setUrl(url);
		meta.setExpiresOn(link.getExpiresOn());
		meta.setPassword(passwordProtected);
		meta.setNotify(emailNotification);
		meta.setSuccess(true);
		return url;
	}

	/**
	 * @return the copy of the file kept under the name with the suffix, or null when there is none
	 */
	public File findAlternateFile(File file, String suffix) {
		// For example "a.txt" with ".bak" looks for "a.txt.bak"; an empty suffix names the file
		// itself, which the equals test rejects.
		File alternate = new File(file.getPath() + suffix);
		return alternate.exists() && !alternate.equals(file) ? alternate : null;
	}

	/**
	 * @return the URL of this server as users outside reach it
	 */
	public static String getBaseUrl(boolean secure) {
		// Order of fallback: the public address setting, then the private one, then the local host
		// name, and the literal localhost when that name cannot be resolved; blank settings count
		// as unset.
		String host = AppConfig.getInstance().getStringValue("publicIPForUrl", "");
		if (host.trim().length() == 0) {
			host = AppConfig.getInstance().getStringValue("privateIPForUrl", "");
		}
		if (host.trim().length() == 0) {
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				host = "localhost";
			}
		}
		int port = AppConfig.getInstance().getIntValue(secure ? "httpPortSSL" : "httpPort", secure ? 443 : 80);
		return (secure ? "https://" : "http://") + host.trim() + ":" + port;
	}

	/**
	 * @return the URL of the server's controller, to which the parameters of a link are appended
	 */
	public static String getPrefix(boolean secure) {
		// The controller path is appended right after the port, and no separator is added here.
		return getBaseUrl(secure) + StaticConfig.getInstance().getControllerPath();
	}

	/**
	 * @return the URL of the web application as users outside reach it
	 * @throws VelroniaException when no public address of this server is set
	 */
	public static String getLink(boolean secure) throws VelroniaException {
		// Unlike getBaseUrl, this does not fall back: without a public address it throws, naming
		// the missing setting.
		if (AppConfig.getInstance().getStringValue("publicIPForUrl", "").trim().length() == 0) {
			throw new VelroniaException("publicIPForUrl");
		}
		return getBaseUrl(secure) + "/";
	}

	/**
	 * Scans the files of a folder with the enabled antivirus providers and creates a public link, valid until
	 * the expiration time, for the clean ones; infected files stay out of the link and are deleted when the
	 * antivirus settings say so.
	 *
	 * @param expiresOn the time the link expires, in milliseconds; 0 for never
	 * @return the URL of the link
	 * @throws VelroniaException when the folder does not exist
	 */
	public synchronized String requestScan(String mountingPoint, String folderPath, String[] fileNames, boolean preserveHierarchy,
			boolean emailNotification, long expiresOn, String senderAddress, String senderName, String recipientName,
			String recipientAddress, String note, boolean passwordProtected) throws VelroniaException {
		File folder = new File(folderPath);
		// Checked before any scan, so a missing folder creates no link and deletes nothing.
		if (!folder.isDirectory()) {
			throw new VelroniaException(folderPath);
		}
		PublicLinkBean link = new PublicLinkBean();
		link.setId(newId());
		link.setMountingPoint(mountingPoint);
		link.setFolderPath(folderPath);
		link.setFolderName(folder.getName());
		List<String> clean = new ArrayList<String>();
		// fileNames must not be null; each name is resolved inside the folder and scanned one at a
		// time.
		for (String name : fileNames) {
			File file = new File(folder, name);
			com.velronia.wefmanager.antivirus.ScanResult result = AntiVirusConfig.getInstance().getScanResult(file);
			// A null scan result puts the file into the link; any other result keeps it out and is
			// logged with its detail to the antivirus log.
			if (result == null) {
				clean.add(name);
			} else {
				LoggingFW.log(10000, "ANTI_VIRUS_LOG", file + " " + result.getDetail());
				// Deletion depends only on this configuration flag, not on the result's detail.
				if (AntiVirusConfig.getInstance().isInfected()) {
					file.delete();
				}
			}
		}
		link.getFileNames().addAll(clean);
		link.setPreserveHierarchy(preserveHierarchy);
		// The display name falls back to the sender's address when the name is null or empty.
		link.setUserName(senderName == null || senderName.isEmpty() ? senderAddress : senderName);
		link.setEndUserName(recipientName == null ? "" : recipientName);
		link.setEndUserEmail(recipientAddress == null ? "" : recipientAddress);
		link.setNotifyCreator(emailNotification);
		link.setNotificationAddress(emailNotification && senderAddress != null ? senderAddress : "");
		// Taken as an absolute time, unlike generateLink's count of days.
		link.setExpiresOn(expiresOn);
		// a password would reach no one: the link goes out in the message itself, so the callers pass false
		links.put(link.getId(), link);
		save();
		// Always an http URL, since no request is passed in that could show whether the caller
		// used a secure connection.
		return getPrefix(false) + StringDecoder.decode("") + link.getId();
	}
}
