package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.watchdog.api.WatchdogClient;

import unnamed.StringDecoder;

public abstract class WatchdogVerifier {

	  /**
	   * Moves the last verification date back by 30 days so that the next call to
	   * verify() contacts the server.
	   */
	  public void expireVerification() {
		  WatchdogConfigAdapter ca = new WatchdogConfigAdapter();
		  if ( !ca.isEnabled() ) {
			  return;
		  }
		  if ( ca.getReportKey() == null || ca.getReportKey().trim().length() == 0 ) {
			  return;
		  }
		  
		  // Sets the last date back to ONE month
		  ca.setLastVerificationDate( System.currentTimeMillis() - (long) (30L * 24 * 60 * 60 * 1000l ));
		  ca.save();
	  }
	  
	  abstract protected long getLastCheckTime( );

	 /**
	  * Checks if it is time to verify the report key from watchdog server. If yes, goes ahead and pings
	  * the server and updates the local config file. If the report key is not valid, sets the enabled to false
	  * and updates the config file.
	  *
	  */
	  public boolean verify( ) {

		  WatchdogConfigAdapter ca = new WatchdogConfigAdapter();
		  
		  if ( ca.getLastVerificationDate() > System.currentTimeMillis() - ( 7 * 24 * 60 * 60 * 1000l ) ) {
			  return false;
		  }
		  
		  if ( !ca.isEnabled() ) {
			  return false;
		  }
		  if ( ca.getReportKey() == null || ca.getReportKey().length() <= 0 ) {
			  return false;
		  }
		  WatchdogClient wc = new WatchdogClient();
		  
		  if ( !isVerificationDue() ) {
			  try {
		    	  LoggingFW.log(20000, this, StringDecoder.decode(""));
				  wc.deactivateKey(ca.getReportKey());
			  } catch (VelroniaException se ) {
		  			LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
			  }
			  ca.setReportKey( "" );
			  ca.setEnabled( false );
			  ca.save();
			  return false;
		  }
  		  
		  try {
		  
			  if ( !wc.verifyKey( ca.getReportKey(), getSystemId(), getProductVersion(), getLastCheckTime() ) ) {
				  ca.setReportKey("");
				  ca.setEnabled(false);
				  ca.save();
		    	  LoggingFW.log(20000, this, StringDecoder.decode(""));
				  return false;
			  } 
			  ca.setLastVerificationDate( System.currentTimeMillis() );
			  ca.save();

			  LoggingFW.log(20000, this, StringDecoder.decode("")  );
			  return true;
  			  
		  } catch ( VelroniaException t) {
			  LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		  }
			return false;
	  }

	  /**
	   * Sent to the server along with the report key when verifying it.
	   */
	  abstract protected String getSystemId();
	  abstract protected String getProductVersion();
	  
	  
	  /**
	   * Returns true if no check time is recorded or if the recorded time lies in the future.
	   */
	  protected boolean isVerificationDue(  ) {
		  long ts = getLastCheckTime();
		  // No check time recorded yet
		  if ( ts == 0 ) {
			  return true;
		  }
		  // Time may have been reset backwards in which case we should report.
		  if ( ts > System.currentTimeMillis() ) {
			  return true;
		  }
		  return false;
	  }
	  
}
