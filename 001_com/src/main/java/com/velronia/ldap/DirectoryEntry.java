package com.velronia.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DirectoryEntry {
	HashSet<String> aliases = new HashSet<String>();
	String commonName, department, displayName, mail, manager, office, phone, title, uid, description;
	List<String> members;

	/**
	 * @return the department
	 */
	public String getDepartment() {
		return department;
	}

	/**
	 * @param dept the department to set
	 */
	public void setDepartment(String dept) {
		this.department = dept;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the office
	 */
	public String getOffice() {
		return office;
	}

	public void setOffice(String string) {
		office = string;
	}

	/**
	 * The city is not stored.
	 */
	public void setCity(String string) {
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param p the phone to set
	 */
	public void setPhone(String p) {
		this.phone = p;
	}

	/**
	 * @return the manager
	 */
	public String getManager() {
		return manager;
	}

	/**
	 * @param manager the manager to set
	 */
	public void setManager(String manager) {
		this.manager = manager;
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}

	public Object[] getAliasArray() {
		return aliases.toArray();
	}

	public String toString() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the commonName
	 */
	public String getCommonName() {
		return commonName;
	}

	/**
	 * @param commonName the commonName to set
	 */
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	/**
	 * @return the mail
	 */
	public String getMail() {
		return mail;
	}

	/**
	 * @param e the mail to set
	 */
	public void setMail(String e) {
		this.mail = e;
	}

	public void setDescription(String string) {
		description = string;
	}

	public void setUid(String string) {
		uid = string;
	}

	public void addMember(String member) {
		if (members == null) {
			members = new ArrayList<String>();
		}
		members.add(member);
	}

	public String getDescription() {
		return description;
	}

	public String getUid() {
		return uid;
	}

	public List<String> getMembers() {
		return members;
	}

	public String getDisplayName() {
		return displayName;
	}
}
