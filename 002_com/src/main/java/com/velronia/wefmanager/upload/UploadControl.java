package com.velronia.wefmanager.upload;

import com.velronia.commons.progress.CopyProgressListener;

/**
 * Lets a running upload check whether the user has aborted it.
 */
public interface UploadControl extends CopyProgressListener {

	public abstract boolean isUploadAborted();
}
