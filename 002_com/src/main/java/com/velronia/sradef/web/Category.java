/*
 * Read-only view of a category record: integer ids, descriptive strings, an anchor builder and a
 * long modification time.
 */
package com.velronia.sradef.web;

public interface Category {

	public Integer getID();
	public Integer getCATID();
	public String getCATDESC();
	public String getSUBJECT();
	public String getShortNameUrl();
	public String getAnchorString(String parent, String servletName);
	public long getLastModified();

}
