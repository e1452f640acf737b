package com.velronia.wefmanager.branding;

import com.velronia.core.util.FileUtil;

public class ResourceEntry {
	private String title;
	private String name;
	private String description;
	private long size;
	private String type;
	private String owner;
	private String note;

	public void setType(String type) {
		this.type = type;
	}
	
	public void setTitle(String string) {
		title = string;
	}
	
	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return name;
	}
	/**
	 * @return Returns the size.
	 */
	public long getSize() {
		return size;
	}
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @param note The note to set.
	 */
	public void setNote(String note) {
		this.note = note;
	}
	
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return Returns the owner.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return Returns the size formatted.
	 */
	public String getFormattedSize() {
		if (size <= 0) {
			return unnamed.D.k("");
		}
		return FileUtil.format(size);
	}
	
	/**
	 * @param string The owner to set.
	 */
	public void setOwner(String string) {
		owner = string;
	}

	/**
	 * @return Returns the note.
	 */
	public String getNote() {
		return note;
	}
	
	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param string The description to set.
	 */
	public void setDescription(String string) {
		description = string;
	}

	/**
	 * @param i The size to set.
	 */
	public void setSize(long i) {
		size = i;
	}
	
	
	public  String formatSummary() {
		StringBuffer sb = new StringBuffer();
		
		if (name == null || name.trim().length() == 0 || name.equalsIgnoreCase("")) {
			sb.append(unnamed.D.k(""));
		} else {
			sb.append(unnamed.D.k("")).append(name);
		}
		sb.append(unnamed.D.k(""));

		if (type == null || type.trim().length() == 0 || type.equalsIgnoreCase("")) {
			sb.append(unnamed.D.k(""));
		} else {
			sb.append(unnamed.D.k("")).append(type);
		}
		sb.append(unnamed.D.k(""));

		if (description == null || description.trim().length() == 0 || description.equalsIgnoreCase("")) {
			sb.append(unnamed.D.k(""));
		} else {
			sb.append(unnamed.D.k("")).append(description);
		}

		return sb.toString();
	}

	/**
	 * @param string The name to set.
	 */
	public void setName(String string) {
		name = string;
	}
}
