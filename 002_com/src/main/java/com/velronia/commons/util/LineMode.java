/*
 * Passed to LdapSettings.applyPrefix; BOTH applies the START and END steps together.
 */
package com.velronia.commons.util;

/**
 * Which end of a filter line {@link LdapSettings} anchors: its start, its end or both.
 */
public enum LineMode {
	START, END, BOTH
}
