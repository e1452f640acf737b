package com.velronia.util;

/**
 * <p>Nothing more than a label and description.
 * 
 */
public interface Labeled {
	public String getName();
	public String getDescription();
}
