package com.velronia.sradef.records;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.sync.SyncService;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import unnamed.StringDecoder;

public class Session2 extends PersistentRecord2 {

	/**
	 * Runs a counting query for this session's key on the given connection.<br>
	 * 
	 * @param conn Connection to use
	 * @return The count, or -1 on error
	 */
	public int countRecords(Connection conn) {

		String sql = StringDecoder.decode("") + PageProcessor.wrapIfNotBlank(key);

		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return -1;
		}
	}

	@Override
	public boolean insert() {

		if (key == null) {

			LoggingFW.logException(40000, this, StringDecoder.decode(""), new Throwable());
			return false;

		} else if (key.length() > 128) {

			LoggingFW.logException(40000, this, StringDecoder.decode(""), new Throwable());
			return false;

		} else {

			if (created == null) {
				created = new Timestamp(System.currentTimeMillis());
			}

			if (type == null) {
				type = EMPTY_G;
			}

			try {
				return super.insert();
			} catch (SQLException e) {
				LoggingFW.logException(40000, this, e.getMessage(), e);
				return false;
			}
		}
	}

	public String buildLine() /* Build line */{

		String typeText;

		if (type == null) {
			typeText = StringDecoder.decode("");
		} else {
			typeText = StringDecoder.decode("") + type + StringDecoder.decode("") + describeType() + StringDecoder.decode("");
		}

		return typeText + StringDecoder.decode("") + "" + StringDecoder.decode("") + StringDecoder.decode("") + "" + StringDecoder.decode("")
				+ StringDecoder.decode("") + "" + StringDecoder.decode("") + StringDecoder.decode("") + "" + StringDecoder.decode("");
	}

	/**
	 * Returns the owner of this session.<br>
	 * <br>
	 * This method returns an empty string if it cannot determine the owner.<br>
	 * 
	 * @return The owner
	 */
	public String lookupOwner() {

		RecordStoreAdapter store = new RecordStoreAdapter(super.connection);

		try {

			if (store.count(StringDecoder.decode("") + key + StringDecoder.decode("")) > 0) {
				return store.first().getValue();
			}

		} catch (SQLException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

		return EMPTY_M;
	}

	public String describeType() {
		if (type.equals(EMPTY_C)) {
			return StringDecoder.decode("");

		} else if (type.equals(EMPTY_D)) {
			return StringDecoder.decode("");

		} else if (type.equals(EMPTY_M)) {
			return StringDecoder.decode("");

		} else if (type.equals(EMPTY_G)) {
			return StringDecoder.decode("");

		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + key + StringDecoder.decode(""));
		}

		return StringDecoder.decode("");
	}

	@Override
	public boolean equals(Object o) {

		if (o instanceof Session2) {
			return ((Session2) o).getKey().equals(key);
		} else {
			return false;
		}
	}

	/**
	 * Copies contents of this session's directory to the specified session's directory.<br>
	 * 
	 * @param targetSession Target session
	 */
	public void copyTo(Session2 targetSession) {

		String sourceDir = SiteManager.getInstance().getSiteDir(key);
		String targetDir = SiteManager.getInstance().getSiteDir(targetSession.getKey());

		try {
			FileUtil2.copyDirectory(new File(sourceDir), new File(targetDir), null, true);
		} catch (IOException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
	}

	public boolean isExpired() {
		if (expires == null) {
			return false;
		} else {
			return expires.before(new java.sql.Date(System.currentTimeMillis()));
		}
	}

	public static final String EMPTY_M = "";

	public static final String EMPTY_D = "";

	public static final String EMPTY_C = "";

	public static final String EMPTY_G = "";

	public Session2() {
		super();

	}

	public Session2(Connection connection) {
		super(connection);

	}

	public String getLatestValue() {

		try {

			ConfigRecord config = selectRecords();

			if (config.size() <= 0) {// Nothing exists
				return EMPTY_M;
			} else {
				return config.first().getValue();
			}
		} catch (SQLException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}

		return EMPTY_M;
	}

	public ConfigRecord selectRecords() throws SQLException {

		ConfigRecord config = new ConfigRecord(connection);
		config.select(StringDecoder.decode("") + key + StringDecoder.decode(""));
		return config;
	}

	/**
	 * Creates a session object and associates appropriate web and session keys to it.<br>
	 * 
	 * @param sKey Session key
	 * @param uKey User's web key
	 * @return The session object
	 * @throws SQLException
	 */
	public Session2 createSession(String sKey, String uKey, String webServerLocation) throws SQLException {

		sKey = sKey.toLowerCase();
		Session2 session = new Session2(connection);
		session.setCreated(new Timestamp(System.currentTimeMillis()));
		session.setKey(sKey);
		session.setExpires(new Timestamp(System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000))); // 30 days from now
		session.setOwner(owner);
		session.setUserName(sKey);
		session.setType(EMPTY_M);
		session.insert();

		RecordList2 aList = new RecordList2(connection);
		aList.setAction(6);
		aList.setTimeStamp(new Timestamp(System.currentTimeMillis()));
		aList.setUserName(uKey.toLowerCase());
		aList.setWebServerLocation(webServerLocation);
		aList.setKey(sKey);
		aList.save();
		return session;
	}

	/**
	 * Builds a map. Key of the map is the id of a row of this session and values are the equivalent id in the other session.<br>
	 * 
	 * @param toWhere Destination session.
	 * @return Map of all source-destination IDs
	 */
	public HashMap<Integer, Integer> buildIdMap(Session2 toWhere) {

		HierarchyBuilder builder = new HierarchyBuilder(connection);
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>(23);// Load factor=0.75

		try {

			String whereClause = PageProcessor.wrapIfNotBlank(key);
			int count = builder.count(whereClause + StringDecoder.decode(""));
			for (int i = 0; i < count; i++) {

				ConfigSource src = builder.nextSource();

				ConfigSource pr = new ConfigSource(connection);

				// CASE #1: This row does not exist in the target. Insert it remembering the new ID
				if (!pr.parseRowExists(src.getKey(), toWhere.getKey())) {

					if (src.getParentId().intValue() == -1) {// Case 1: Top level folder

						pr.setParentId(src.getParentId());
						pr.setIdPath(src.getIdPath());

					} else { // Case 2: Must be on a lower level
						Integer newParentId = map.get(src.getParentId());

						// CASE #2: The parent has not been mapped. Insert as top level folder
						if (newParentId == null) {

							LoggingFW.log(40000, this, StringDecoder.decode("") + src.getParentId() + StringDecoder.decode(""));
							pr.setParentId(new Integer(-1));

						} else { // CASE #3: Everything is copacetic

							pr.setParentId(newParentId);
							String newStrVal = EMPTY_G;

							Tokenizer parser = new Tokenizer(src.getIdPath(), StringDecoder.decode(""));
							for (int k = 0; k < parser.countTokens(); k++) {

								if (FileUtil2.isNumeric(parser.tokenAt(k))) { // Only numeric tokens are ids

									Integer intVal = map.get(new Integer(parser.tokenAt(k)));

									if (intVal == null) {
										LoggingFW.log(40000, this, StringDecoder.decode(""));
									} else {
										newStrVal += StringDecoder.decode("") + intVal.toString();
									}
								}
							}

							pr.setIdPath(newStrVal);

						}
					}

					pr.setKey(src.getKey());
					pr.setSessionKey(toWhere.getKey());
					pr.save();

					map.put(src.getId(), pr.getId()); // Save the mapping
					builder.advance();
				}
			}
			return map;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		return map;
	}

	public void copyChildren(Session2 toWhere, HashMap<Integer, Integer> keyMap) {

		// Create a map of old key and new key to determine the linked key
		HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>(31);
		SessionKeys keys = new SessionKeys(connection);

		String whereClause = PageProcessor.wrapIfNotBlank(key);
		try {

			int count = keys.count(whereClause + StringDecoder.decode(""));
			for (int i = 0; i < count; i++) {

				PageRecord pgRec = keys.next();
				PageRecord newRec = new PageRecord(connection);

				newRec.setTitle(pgRec.getTitle());
				int parentKey = -1;
				if (pgRec.getParentKey().intValue() > 0) {
					if (keyMap.get(pgRec.getParentKey()) != null) {
						parentKey = keyMap.get(pgRec.getParentKey()).intValue();
					}
				}

				int linkedKey = 0;
				if (pgRec.getLinkedKey().intValue() > 0) {
					Integer iNewKey = idMap.get(pgRec.getLinkedKey());
					if (iNewKey == null) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					} else {
						linkedKey = iNewKey.intValue();
					}
				}

				newRec.setParentKey(new Integer(parentKey));
				newRec.setCreated(new Timestamp(System.currentTimeMillis()));
				newRec.setModified(new Timestamp(System.currentTimeMillis()));
				newRec.setUrl(pgRec.getUrl());
				newRec.setDescription(pgRec.getDescription());
				newRec.setLinkedKey(new Integer(linkedKey));
				newRec.setSessionKey(toWhere.getKey());
				newRec.insert();

				// Copy the physical file from one location to another
				copyFileBlock(key, toWhere.getKey(), pgRec.getId().intValue(), newRec.getId().intValue());

				idMap.put(pgRec.getId(), newRec.getId());
				keys.advance();
			}

		} catch (SQLException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
	}

	private void copyFileBlock(String fromSessionKey, String toSessionKey, int from, int to) {

		PageProcessor d = new PageProcessor();
		String srcDir = d.getSiteLocation(fromSessionKey);// Get physical location of this site
		String tgtDir = d.getSiteLocation(toSessionKey);// Get physical location of the target site

		try {
			String input = FileUtil2.readFile(srcDir + from + StringDecoder.decode(""));
			FileUtil2.writeFile(new File(tgtDir + to + StringDecoder.decode("")), input);
		} catch (IOException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Runs the statements for this session's tables under a lock, then deletes this record.
	 */
	public boolean createTables() {

		try {

			SyncService.getInstance().setLock(key, true, connection, null);

			Statement stmt1 = connection.createStatement();
			stmt1.executeUpdate(StringDecoder.decode("") + key + "");
			stmt1.close();

			Statement stmt2 = connection.createStatement();
			stmt2.executeUpdate(StringDecoder.decode("") + key + "");
			stmt2.close();

			Statement stmt3 = connection.createStatement();
			stmt3.executeUpdate(StringDecoder.decode("") + key + StringDecoder.decode(""));
			stmt3.close();

			Statement stmt4 = connection.createStatement();
			stmt4.executeUpdate(StringDecoder.decode("") + key + "");
			stmt4.close();

			Statement stmt5 = connection.createStatement();
			stmt5.executeUpdate(StringDecoder.decode("") + key + "");
			stmt5.close();

			Statement stmt6 = connection.createStatement();
			stmt6.executeUpdate(StringDecoder.decode("") + key + "");
			stmt6.close();

			this.delete(); // Delete this record. CAREFUL!!!
			SyncService.getInstance().setLock(key, false, connection, null);

		} catch (SQLException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}

		return true;
	}

	/**
	 * Runs {@link #createTables()} and then deletes the session's directory.<br>
	 * 
	 * @param errors Receives a message on failure, may be null
	 * @return true if the directory was deleted
	 */
	public boolean remove(StringBuffer errors) {

		if (!createTables()) {
			if (errors != null) {
				errors.append(StringDecoder.decode(""));
			}
			return false;
		}

		String siteDir = SiteManager.getInstance().getSiteDir(key);
		boolean deleted = FileUtil2.deleteRecursively(new File(siteDir));
		if (!deleted && errors != null) {
			errors.append(StringDecoder.decode("") + siteDir);
		}
		return deleted;
	}

	/**
	 * Returns the expiration date in milli-seconds.<br>
	 * 
	 * @return The expiration in millisec. If there is no expiration, returns -1.
	 */
	public long getTimeMillis() {

		if (expires == null) {
			return -1;
		} else {
			return FileUtil2.toMillis(new java.sql.Date(expires.getTime()));
		}
	}

	public void detach() {

		connection = null;
		detached = true;

	}

	public String parseRow(String text, String separator) { // Parse

		Tokenizer tz = new Tokenizer(text, separator, true);

		if (tz.countTokens() < 6) {
			return StringDecoder.decode("") + text;
		}

		String empty = StringDecoder.decode("");
		key = (tz.tokenAt(0).equals(empty)) ? null : tz.tokenAt(0);
		userName = (tz.tokenAt(1).equals(empty)) ? null : tz.tokenAt(1);
		created = (tz.tokenAt(2).equals(empty)) ? null : new Timestamp(FileUtil2.parseDateToMillis(tz.tokenAt(2)));
		type = (tz.tokenAt(3).equals(empty)) ? null : tz.tokenAt(3);
		expires = (tz.tokenAt(4).equals(empty)) ? null : new Timestamp(FileUtil2.parseDateToMillis(tz.tokenAt(4)));
		owner = (tz.tokenAt(5).equals(empty)) ? null : tz.tokenAt(5);

		return null;
	}

	public String formatExpiry() {
		if (expires == null) {
			return StringDecoder.decode("");
		} else {
			return FileUtil2.formatTime(expires.getTime());
		}
	}

	public String serializeFields(String delim) {

		StringBuffer buffer = new StringBuffer();

		String empty = StringDecoder.decode("");
		buffer.append(key == null ? empty : key).append(delim);
		buffer.append(userName == null ? empty : userName).append(delim);
		buffer.append(created == null ? empty : created.toString()).append(delim);
		buffer.append(type == null ? empty : type).append(delim);
		buffer.append(expires == null ? empty : expires.toString()).append(delim);
		buffer.append(owner == null ? empty : owner).append(delim);

		return buffer.toString();
	}

	private String location = null;
	private boolean locked;

	public String getLocation() {
		return location;
	}

	public void setLocation(String _s) {
		location = _s;
	}

	public void setLocked(boolean _b) {
		locked = _b;
	}

	public boolean getLocked() {
		return locked;
	}

	{
		locked = false;
	}

}
