/*
 * Exposes directory locations and an enabled flag by forwarding each call to the LicenseData
 * singleton, so each getter reflects that object's current state rather than a value stored here.
 * The one instance is made lazily through getInstance, since the constructor is private.
 */
package com.velronia.wefmanager.branding;

import com.velronia.wefmanager.license2.LicenseData;

public class ConfigAccess {
    
    /**
     * Singleton instance
     */
    private static ConfigAccess instance = null;
    
    public String getHomeDir() {
        return LicenseData.getInstance().extractBetween();
    }

    public String getDataDir() {
        return LicenseData.getInstance().getPrefix();
    }

    public String getLogDir() {
        return LicenseData.getInstance().extractSection();
    }
    
    public String getTempDir() {
        return LicenseData.getInstance().getValueAfterMarker();
    }
    public String getBaseDir() {
        return LicenseData.getInstance().readStoredCopy();
    }

    private ConfigAccess() {}

    /**
     * Singleton method to get the instance for this class
     */
    public static ConfigAccess getInstance()
    {
        if(instance == null)
        {
            instance = new ConfigAccess();
        }
        return(instance);
    }

    public boolean isEnabled() {
        return LicenseData.getInstance().isReady();
    }
}
