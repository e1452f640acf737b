/*
 * Reports port 80 state. It returns 2 when a system property says the server already listens on
 * it, 1 when either configured HTTP port setting is 80, and 0 otherwise. A missing setting counts
 * as 0.
 */
package com.velronia.wefmanager.branding;

import com.velronia.sradef.config.Settings;

public class HttpPortStatus {

  public static int getStatus() {

    int status;

    if(System.getProperty("http.successfully.listening.on.port.80") != null)  {

      /* already listening on port 80 */
      return(2);

    } else {

      if(Settings.getInstance ().getInt("httpPort", 0) != 80
          && Settings.getInstance ().getInt("httpPort2", 0) != 80)    {

        /* neither configured port is 80 */
        status = 0;

      } else {

        status = 1;
      }
    } 

    return status;
  }
}
