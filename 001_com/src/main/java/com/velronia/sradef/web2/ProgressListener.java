package com.velronia.sradef.web2;

/**
 * Interface implemented by classes that need to be notified of progress.  
 *
 */
public interface ProgressListener {
	
	public void onProgress( int progress );

	public void onStart(); 

	public void onFinish(); 

	public void onCancel(); 

	public void onReset(); 

}
