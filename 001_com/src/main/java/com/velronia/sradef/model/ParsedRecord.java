/*
 * Parses one delimited line into code, category, group, kind, extra and an enabled flag, and
 * records in valid whether parsing succeeded. The constructor never fills label or items; they
 * come only from their setters. Callers should check isValid before trusting the fields, because a
 * failed parse returns early and leaves the later fields null.
 */
package com.velronia.sradef.model;

import com.velronia.logging.Logger2;

import java.util.List;

public class ParsedRecord {
	
	private String code;
	private String category;
	private String label;
	private boolean valid = false;
	private String extra;
	private String group;
	private String kind;
	private boolean enabled;

	// Derived Data Objects
	private List<IndexedName> items;
	
	public void setCategory(String category) {
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public ParsedRecord(String data) {
		// Input of five characters or fewer is rejected outright. Longer input is split after its
		// first five characters are dropped, and exactly six parts are required.
		if (data.length() > 5) {
			String[] parts;
			parts = data.substring(5).split("");
			if (parts.length == 6) {
				for (int idx=0; idx < parts.length; idx++) {
					String part = parts[idx];
					if (idx == 0) {
						code = part;
						// An empty code stops parsing at the first part, so every other field
						// stays unset.
						if (code == null || code.equals("")) {
							Logger2.log(40000, this, unnamed.D.k(""));
							valid = false;
							return;
						}
					} else if (idx == 1) {
						category = part;
					} else if (idx == 2) {
						group = part;
						// A blank group is accepted; a non-blank group must contain the marker, or
						// the record is marked invalid.
						if (!group.trim().equals("")) {
							// Group must either be empty or contain the expected marker
							if (group.indexOf(unnamed.D.k("")) == -1) {
								Logger2.log(40000, this, unnamed.D.k(""));
								valid = false;
								return;
							}
						}
					} else if (idx == 3) {
						kind = part;
					} else if (idx == 4) {
						extra = part;
					} else if (idx == 5) {
						try {
							// Boolean.parseBoolean returns true only for "true" in any letter case
							// and false for anything else.
							enabled = Boolean.parseBoolean(part);						
						} catch (Exception e) {
							Logger2.log(40000, this, unnamed.D.k("") + part, e);
							valid = false;
							return;
						}
					}
				}
				// Reached only after all six parts have passed their checks.
				valid = true;
			} else {
				Logger2.log(40000, this, unnamed.D.k("") + data);
				valid = false;
			}
		} else {
			Logger2.log(40000, this, unnamed.D.k("") + data);
			valid = false;
		}
	}

	public String getExtra() {
		return extra;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getKind() {
		return kind;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public List<IndexedName> getItems() {
		return items;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getCategory() {
		return category;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setItems(List<IndexedName> items) {
		this.items = items;
	}

	public boolean isValid() {
		return valid;
	}

	public String getGroup() {
		return group;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
