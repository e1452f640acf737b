package com.velronia.sradef.plugin;

import com.velronia.sradef.servlet.helper.RequestHelper;

public abstract class AbstractModuleHandler extends RequestHelper {

	/**
	 * Tells the priority of this handler.
	 * @return
	 */
	public abstract int getPriority();

}
