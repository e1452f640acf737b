package com.velronia.wefmanager.bean;

import javax.servlet.http.HttpServletRequest;

public class Rv {

	public static boolean iv(HttpServletRequest request) {
		return false;
	}
	
	
}
