package com.velronia.wefmanager.upload;

import com.velronia.commons.progress.ProgressListener;

/**
 * Lets a running upload check whether the user has aborted it.
 */
public interface UploadControl extends ProgressListener {

	public abstract boolean isUploadAborted();
}
