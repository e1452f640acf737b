/*
 * Holds one directory entry as plain string fields, a set of group names and a list of attribute
 * values that is created on first use. Callers fill it through the setters, addGroup and
 * addAttribute, then read it back through the getters. No method checks a value or ties one field
 * to another.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DirectoryEntry {

    String name;
    String uid;
    String department;
    String email;
    String type;
    String location;
    /**
     * A HashSet, so adding the same group twice keeps one copy, and getGroupArray returns the
     * groups in no fixed order.
     */
    HashSet<String> groups = new HashSet<String>();
    String description;
    String displayName;
    String phone;
    String dn;
    /**
     * Stays null until the first addAttribute call, so getAttributes returns null for an entry
     * that has no attributes, not an empty list; duplicates are kept in insertion order.
     */
    List<String> attributes;

    public String getEmail() {
        return email;
    }

    public String getDepartment() {
        return department;
    }

    public void addGroup(String group) {
        groups.add(group);
    }

    public String getDn() {
        return dn;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    /**
     * toArray returns a new Object[] each call, so changing the array does not change the group
     * set.
     */
    public Object[] getGroupArray() {
        return this.groups.toArray();
    }

    public List<String> getAttributes() {
        return this.attributes;
    }

    public String getUid() {
        return uid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getName() {
        return this.name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDescription() {
        return description;
    }

    public void setRemark(String remark) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addAttribute(String value) {
        if (this.attributes == null) {
            this.attributes = new ArrayList<String>();
        }
        this.attributes.add(value);
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // The name alone stands for the entry in text, and it is null when no name was set.
        return this.name;
    }
}
