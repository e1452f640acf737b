/*
 * Provides a MountHolder subtype whose only constructor passes an existing MountHolder to the
 * superclass constructor.
 */
package com.velronia.wefmanager.branding;

import com.velronia.cifs.MountHolder;

/**
 * Copy of a MountHolder.
 */

public class CopyWrapper extends MountHolder {
	public CopyWrapper(MountHolder other) {
		super(other);
	}
}
