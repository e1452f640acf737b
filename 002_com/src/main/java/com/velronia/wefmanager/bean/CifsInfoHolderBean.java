/*
 * Makes a bean of this type from an existing CifsMapping by handing it to the superclass
 * constructor.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.cifs.CifsMapping;

public class CifsInfoHolderBean extends CifsMapping {

	public CifsInfoHolderBean(CifsMapping m) {
		super(m);		
	}

}
