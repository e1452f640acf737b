package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.plugin.SiteCascadeRegistry;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

public class ExSITE extends DaoSITE
{
	// Possible values for status
	final static public String STATUS_ACTIVE = "";
	final static public String STATUS_DEMO = "";
	final static public String STATUS_SUSPENDED = "";
	final static public String STATUS_BEING_CREATED = "";

	private String accountType = null;
	private boolean defaultSite = false;

	public ExSITE()
	{
		super();
	}
	/**
	 * Returns the account type field.
	 */
	public String getAccountType()
	{
		return accountType;
	}

	public boolean isExpired()
	{
		if (EXPDATE == null)
			return false;
		return EXPDATE.before(new java.sql.Date(System.currentTimeMillis()));
	}

	public boolean isDefaultSite()
	{
		return defaultSite;
	}

	/**
	 * Override the insert method so that we can enforce the business rules. In this case,
	 * STATUS cannot be null
	 */
	@Override
	public boolean insert()
	{
		if (SITENAME == null)
		{
			LoggingFW.log(40000, this, StringDecoder.decode(""),
					new Throwable());
			return false;
		}
		if (SITENAME.length() > 128)
		{
			LoggingFW
					.log(40000, this, StringDecoder.decode(""), new Throwable());
			return false;
		}
		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());
		if (STATUS == null)
			STATUS = "";
		try
		{
			return super.insert();
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}
	/**
	 * Return the HTML options for the status field.
	 * @return String
	 */
	public String getHtmlOptionsForStatus()
	{
		String s;
		if (STATUS == null)
			s = StringDecoder.decode("");
		else
			s = StringDecoder.decode("") + STATUS + StringDecoder.decode("") + getStatusString()
					+ StringDecoder.decode("");
		return s + StringDecoder.decode("") + "" + StringDecoder.decode("")
				+ StringDecoder.decode("") + "" + StringDecoder.decode("")
				+ StringDecoder.decode("") + "" + StringDecoder.decode("")
				+ StringDecoder.decode("") + "" + StringDecoder.decode("");
	}

	private void copyDataFile(String oldDir, String newDir, int oldId, int newId)
	{
		SradefFileUtils sfu = new SradefFileUtils();
		oldDir = sfu.resolveDynamicPath(oldDir);
		newDir = sfu.resolveDynamicPath(newDir);
		try
		{
			String s = FileUtil2.readFile(oldDir + oldId + StringDecoder.decode(""));
			File newFile = new File(newDir + newId + StringDecoder.decode(""));
			FileUtil2.writeFile(newFile, s);
		} catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	/**
	 * Returns the host name of the first domain of this site, or an empty string if there is none
	 */
	public String getFirstDomainName()
	{
		DomainList dbDomains = new DomainList(dbConn);
		try
		{
			int x = dbDomains.loadWhere(StringDecoder.decode("") + SITENAME + StringDecoder.decode(""));
			if (x <= 0)
				return "";
			return dbDomains.current().getHOSTNAME();
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}
	/**
	 * Parse a MicroRecord type message and set this instance's fields.
	 * 
	 * @param s the flattened record
	 * @param token the delimiter between the fields
	 * @return null on success, otherwise an error message
	 */
	public String inflate(String s, String token)
	{
		String dummyNull = StringDecoder.decode("");

		Tokenizer st;
		//
		// Did we get a legit microrecord?
		//
		if ((st = new Tokenizer(s, token, true)).count() < 6)
		{
			return StringDecoder.decode("") + s;
		}
		int i = 0;
		//
		// Parse it
		//
		SITENAME = st.token(i++).equals(dummyNull) ? null : st.token(i - 1);
		DIRNAME = st.token(i++).equals(dummyNull) ? null : st.token(i - 1);
		CREATEDON = st.token(i++).equals(dummyNull) ? null : new Timestamp(FileUtil2
				.parseDateMillis(st.token(i - 1), 0L));
		STATUS = st.token(i++).equals(dummyNull) ? null : st.token(i - 1);

		EXPDATE = st.token(i++).equals(dummyNull) ? null : new Timestamp(FileUtil2
				.parseDateMillis(st.token(i - 1), 0L));
		SITECATEGORY = st.token(i++).equals(dummyNull) ? null : st.token(i - 1);
		return null;
	}

	/**
	 * Deletes the records that belong to this site and then the site itself.
	 * @return boolean
	 */
	public boolean cascadeDelete()
	{
		try
		{
			SiteCascadeRegistry scr = SiteCascadeRegistry.getInstance();
			scr.notifyBefore(SITENAME, true, dbConn, null);
			java.sql.Statement stmt = dbConn.createStatement();
			stmt.executeUpdate(
					StringDecoder.decode("") + SITENAME + "");
			stmt.close();
			stmt = dbConn.createStatement();
			stmt.executeUpdate(
					StringDecoder.decode("") + SITENAME + "");
			stmt.close();
			stmt = dbConn.createStatement();
			stmt.executeUpdate(StringDecoder.decode("") + SITENAME
					+ StringDecoder.decode(""));
			stmt.close();
			stmt = dbConn.createStatement();
			stmt.executeUpdate(StringDecoder.decode("") + SITENAME
					+ "");
			stmt.close();
			stmt = dbConn.createStatement();
			stmt.executeUpdate(StringDecoder.decode("") + SITENAME
					+ "");
			stmt.close();
			stmt = dbConn.createStatement();
			stmt.executeUpdate(
					StringDecoder.decode("") + SITENAME + "");
			stmt.close();
			delete();
			scr.notifyAfter(SITENAME, false, dbConn, null);
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}

	public SiteAdminList2 getSiteAdmins() throws SQLException
	{
		SiteAdminList2 dao = new SiteAdminList2(dbConn);
		dao.load(StringDecoder.decode("") + SITENAME + StringDecoder.decode(""));
		return dao;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ExSITE))
			return false;

		return ((ExSITE) o).getSITENAME().equals(SITENAME);
	}
	/**
	 * Clone this object but with a different name so that we can use it to create a new site.
	 * It will not copy any of the mappings.
	 * 
	 * @param newSiteName name of the new site
	 * @param login login of the new site's administrator
	 * @param password password of the new site's administrator
	 * @return the new site
	 * @throws SQLException
	 */
	public ExSITE cloneSite(String newSiteName, String login, String password) throws SQLException
	{
		newSiteName = newSiteName.toLowerCase();

		ExSITE newSite = new ExSITE(dbConn);
		newSite.setCREATEDON(new java.sql.Timestamp(System.currentTimeMillis()));
		newSite.setDIRNAME(newSiteName);

		//
		// Expire in 30 days
		//
		long expMillis = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		newSite.setEXPDATE(new java.sql.Timestamp(expMillis));
		newSite.setSITECATEGORY(SITECATEGORY);
		newSite.setSITENAME(newSiteName);
		newSite.setSTATUS("");
		newSite.insert();
		ExSITEADMIN newSiteAdmin = new ExSITEADMIN(dbConn);
		newSiteAdmin.setACCESSLEVEL(6);
		newSiteAdmin.setCREATEDON(new java.sql.Timestamp(System.currentTimeMillis()));
		newSiteAdmin.setLOGIN(login.toLowerCase());
		newSiteAdmin.setPASSWORD(password);
		newSiteAdmin.setSITENAME(newSiteName);
		newSiteAdmin.insert();
		return newSite;
	}
	/**
	 * When creating a new site with a specific template, we wanna copy the pages from the parent site along
	 * with all the mapping information.
	 * <p>
	 * The destination category id has to be mapped to existing ids for the category that the new site's owner has.
	 * @param newSite
	 * @param destCatIds
	 */
	public void copyMappings(ExSITE newSite, HashMap<Integer, Integer> destCatIds)
	{
		//
		// Key: source mapping ID, Value: destination mapping ID
		//
		HashMap<Integer, Integer> m = new HashMap<Integer, Integer>(31);
		//
		// For the source site, retrieve all mappings records. 
		//
		MappingList mapList = new MappingList(dbConn);
		String sourceSiteName = SradefFileUtils.trimmedOrEmpty(SITENAME);
		try
		{
			int recCount = mapList.load(sourceSiteName + StringDecoder.decode(""));
			Integer destParent;
			for (int i = 0; i < recCount; i++)
			{
				ExMAPPING sourceRecord = mapList.getCurrent();
				ExMAPPING destRecord = new ExMAPPING(dbConn);
				int destCatId = -1;
				if (sourceRecord.getCATID().intValue() > 0)
					if (destCatIds.get(sourceRecord.getCATID()) != null)
						destCatId = destCatIds.get(sourceRecord.getCATID()).intValue();
				destParent = 0;
				if (sourceRecord.getPARENTID().intValue() > 0)
				{
					destParent = m.get(sourceRecord.getPARENTID());
					if (destParent == null)
					{
						LoggingFW.log(40000, this,
								StringDecoder.decode(""));
						destParent = new Integer(0);
					}
				}
				destRecord.setACCESSKEY(sourceRecord.getACCESSKEY());
				destRecord.setCATID(new Integer(destCatId));
				destRecord.setCREATEDON(new Timestamp(System.currentTimeMillis()));
				destRecord.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
				destRecord.setSHORTNAME(sourceRecord.getSHORTNAME());
				destRecord.setSUBJECT(sourceRecord.getSUBJECT());
				destRecord.setPARENTID(destParent);
				destRecord.setSITENAME(newSite.getSITENAME());
				destRecord.insert();
				//
				// Copy datafile
				//
				copyDataFile(SITENAME, newSite.getSITENAME(), sourceRecord.getID(),
						destRecord.getID());
				//
				// Finally, update the mapping source ID to destination ID mapping so that when
				// we create children pages, their parent IDs remain consistent with the target
				//
				m.put(sourceRecord.getID(), destRecord.getID());
				mapList.moveToNext();
			}
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public ExSITE(Connection dbConn)
	{
		super(dbConn);
	}

	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	public boolean permanentlyDelete(StringBuffer errors)
	{
		if (!cascadeDelete())
		{
			if (errors != null)
				errors.append(StringDecoder.decode(""));
			return false;
		}
		String siteRoot = SiteManager.getInstance().getSiteRoot(SITENAME);
		File f = new File(siteRoot);
		boolean b;
		if (!(b = FileUtil2.deleteRecursively(f)))
		{
			if (errors != null)
				errors.append(StringDecoder.decode("") + siteRoot);
		}
		return b;

	}

	public String flattenRecord(String delim)
	{
		StringBuffer sb = new StringBuffer();
		String dummyNull = StringDecoder.decode("");
		sb.append(SITENAME == null ? dummyNull : SITENAME).append(delim);
		sb.append(DIRNAME == null ? dummyNull : DIRNAME).append(delim);
		sb.append(CREATEDON == null ? dummyNull : CREATEDON.toString()).append(delim);
		sb.append(STATUS == null ? dummyNull : STATUS).append(delim);
		sb.append(EXPDATE == null ? dummyNull : EXPDATE.toString()).append(delim);
		sb.append(SITECATEGORY == null ? dummyNull : SITECATEGORY).append(delim);
		return sb.toString();
	}

	/**
	 * @return string representing the expiration date
	 */
	public String getExpDateString()
	{
		if (EXPDATE == null)
			return StringDecoder.decode("");
		else
			return FileUtil2.formatDate(EXPDATE.getTime());
	}

	public String getStatusString()
	{
		if (STATUS.equals(""))
			return StringDecoder.decode("");
		else if (STATUS.equals(""))
			return StringDecoder.decode("");
		else if (STATUS.equals(""))
			return StringDecoder.decode("");
		else if (STATUS.equals(""))
			return StringDecoder.decode("");
		else
		{

			LoggingFW.log(
					40000,
					this,
					StringDecoder.decode("") + SITENAME
							+ StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
	}
	/**
	 * @param conn connection used for the query
	 * 
	 * @return int representing the number of pages currently for this SITE. If an error occurs,
	 * -1 is returned
	 */
	public int getPageCount(Connection conn)
	{
		String sql = StringDecoder.decode("") + SradefFileUtils.trimmedOrEmpty(SITENAME);
		Statement stmt;
		ResultSet rs;
		int i;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			i = rs.getInt(1);
			rs.close();
			stmt.close();
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage());
			return -1;
		}
		return i;
	}
	/**
	 * Set the DB connection to null and the read-only flag to true
	 */
	public void setReadOnly()
	{
		dbConn = null;
		readOnly = true;
	}
	/**
	 * Copy JSP and images from the root directory of this site to the root directory of the new site.
	 * @param newSite
	 */
	public void copyJSPAndImages(ExSITE newSite)
	{
		String sourcedir = SiteManager.getInstance().getSiteRoot(SITENAME);
		String destDir = SiteManager.getInstance().getSiteRoot(newSite.getSITENAME());
		try
		{
			FileUtil2.copyDirectory(new File(sourcedir), new File(destDir), null, true);
		} catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public void setDefaultSite(boolean defaultSite)
	{
		this.defaultSite = defaultSite;
	}

	/**
	 * Gets the first site admin email of this site. Will return empty string if site doesn't have
	 * a site admin
	 */
	public String getSiteAdminEmail()
	{
		SiteAdminList2 sle;
		try
		{
			sle = getSiteAdmins();
			if (sle.size() <= 0)
				return "";
			return sle.getCurrent().getLOGIN();
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + e.getMessage(), e);

		}
		return "";
	}
	/**
	 * Copy the category IDs of this site. Make sure that the copied category is not already available in the target site.
	 * Return a hash map containing mapping of Source category IDs to Target category IDs. Keys are Source Category IDs and values are
	 * Target Cat IDs
	 * @param newSite
	 * @return
	 */
	public HashMap<Integer, Integer> copyCategories(ExSITE newSite)
	{
		CategoryList catList = new CategoryList(dbConn);
		//
		// Maintain the source and dest category ID mapping so that we can properly copy substitute parent IDS
		//
		HashMap<Integer, Integer> idMapping = new HashMap<Integer, Integer>(23);
		try
		{
			int cntCat, a, destParenttreeId;
			String sourceSiteName, s, s2;
			sourceSiteName = SradefFileUtils.trimmedOrEmpty(SITENAME);
			cntCat = catList.query(sourceSiteName + StringDecoder.decode(""));
			ExCATEGORY destCategory;
			Integer destParentId;
			//
			// Copy a category from the source site. Make sure it is notalready in the target site
			//
			for (int i = 0; i < cntCat; i++)
			{
				//
				// Locate the destination category
				//
				ExCATEGORY sourceCategory = catList.getCurrent();
				destCategory = new ExCATEGORY(dbConn);
				// Make sure the category isn't already available
				if (!destCategory.fetchByCategoryName(sourceCategory.getDESCRIPTION(),
						newSite.getSITENAME()))
				{
					//
					// Leave the parenttree and parentid as -1 if those were -1 in the source
					//
					if (sourceCategory.getPARENTID().intValue() == -1)
					{
						destCategory.setPARENTID(sourceCategory.getPARENTID());
						destCategory.setPARENTTREE(sourceCategory.getPARENTTREE());
					}
					else
					{
						//
						// Obtain the new parent id
						//
						destParentId = idMapping.get(sourceCategory.getPARENTID());
						if (destParentId != null)
						{
							destCategory.setPARENTID(destParentId);
							//
							// Obtain the new Parenttree id by looping through each item in the parent tree
							//
							s = sourceCategory.getPARENTTREE();
							s2 = "";
							Tokenizer st = new Tokenizer(s, StringDecoder.decode(""));
							for (a = 0; a < st.count(); a++)
							{
								destParenttreeId = -1;
								if (FileUtil2.isNumeric(st.token(a)))
								{
									destParentId = idMapping.get(new Integer(st.token(a)));
									if (destParentId == null)
									{
										LoggingFW.log(40000, this,
												StringDecoder.decode(""));
									}
									else
									{
										destParenttreeId = destParentId.intValue();
										s2 += StringDecoder.decode("")
												+ destParenttreeId;
									}
								}
							}
							destCategory.setPARENTTREE(s2);
						}
						else
						{
							LoggingFW.log(40000, this,
									StringDecoder.decode("")
											+ sourceCategory.getPARENTID()
											+ StringDecoder.decode(""));
							// Make the category a top level category
							destCategory.setPARENTID(new Integer(-1));
						}
					}
					destCategory.setDESCRIPTION(sourceCategory.getDESCRIPTION());
					destCategory.setSITENAME(newSite.getSITENAME());
					destCategory.insert();
					idMapping.put(sourceCategory.getCATID(), destCategory.getCATID());
				}
				catList.moveToNext();
			}
			return idMapping;
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage());
		}
		return idMapping;
	}
	
	public long getExpDaysLeft()
	{
		if (EXPDATE == null) {
			return -1;
		}
		return FileUtil2.daysBetween(new java.util.Date(), new java.sql.Date(EXPDATE.getTime()), true);
	}
	
}
