package com.velronia.sradef.template;

/**
 * A template name prefix and the number of templates that share it.
 */
public class TemplateCategory{
	private String name;
	private int count;
	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setName(String name) {
		this.name = name;
	}
}
