/*
 * Serializable holder of two public string fields, uid and pwd.
 */
package com.velronia.sradef.servlet.helper;

import java.io.Serializable;

public class UserAuthenticator implements Serializable {
	static final long serialVersionUID = 1280645236677248143L;
    public String uid;
    public String pwd;
    
}
