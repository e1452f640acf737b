/*
 * Base handler type whose concrete steps also report an integer rank.
 */
package com.velronia.sradef.hooks;

import com.velronia.sradef.servlet.BaseHandler;

public abstract class Step extends BaseHandler {

	public abstract int getRank();
	
}
