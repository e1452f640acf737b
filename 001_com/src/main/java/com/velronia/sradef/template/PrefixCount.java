/*
 * Mutable pair of a directory-name prefix and how many templates share it, filled by
 * TemplateRegistry.getPrefixCounts.
 */
package com.velronia.sradef.template;

public class PrefixCount {
	private String prefix;
	private int count;
	public int getCount() {
		return count;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
