/*
 * Declares a yes-or-no test that callers apply to a File.
 */
package com.velronia.util;

import java.io.File;

public interface FileAcceptor 
{
	public boolean accept(File file);
}
