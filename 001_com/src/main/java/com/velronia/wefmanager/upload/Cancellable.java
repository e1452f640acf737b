package com.velronia.wefmanager.upload;

import com.velronia.x.cache.FileValidator;

/**
 * A validator that can report whether its work has been cancelled.
 */
public interface Cancellable extends FileValidator {
	boolean isCancelled();
}
