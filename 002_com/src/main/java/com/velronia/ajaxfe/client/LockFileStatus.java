/*
 * A serializable result of a lock request with three independent values: whether the call
 * succeeded, whether the file is locked, and a message text.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class LockFileStatus implements Serializable {
	private String message;
	private boolean locked;
	private boolean success;
	
	public boolean isSuccess(){ return this.success; }
	public void setSuccess( boolean s ){ this.success = s; }
	public void setLocked( boolean locked ){ this.locked= locked; }
	public String getMessage(){ return this.message; }
	public boolean isLocked(){ return this.locked; }
	public void setMessage( String message ){ this.message = message; }
}
