/*
 * Returned by RbSummaryBean.getType to tell the two summary kinds apart.
 */
package com.velronia.wefmanager.recycler;

/**
 * Whether a recycle-bin summary adds up a user's home folder or a shared folder.
 */
public enum RbSummaryType {
	rbsUserHome, rbsVirtualFolder
}
