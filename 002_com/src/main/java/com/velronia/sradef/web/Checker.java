/*
 * Single boolean check over an AuthWorker and the servlet request and response.
 */
package com.velronia.sradef.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.velronia.sradef.servlet.helper.AuthWorker;

public interface Checker {
	public boolean check(AuthWorker authWorker, HttpServletRequest request, HttpServletResponse response);
	
}
