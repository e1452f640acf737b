/*
 * Captures two strings once, at construction: a detected value from
 * VersionChecker.getCurrentVersion and a configured value read from Settings under publicIPForUrl,
 * with VersionChecker.getLatestVersion as the default argument. isIpChanged compares the two. If a
 * VelroniaException is thrown, both become empty and no change is reported.
 */
package com.velronia.wefmanager.branding;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.web.VersionChecker;
import com.velronia.sradef.config.Settings;

/**
 * Checks whether the detected public IP differs from the configured one.
 */

public class PublicIpStatus {
    
    private String detectedIp = null;
    private String configuredIp;

    public PublicIpStatus() {
        VersionChecker vc;
        try {
            vc = VersionChecker.getInstance();
            detectedIp = vc.getCurrentVersion();
            configuredIp = Settings.getInstance().getValue("publicIPForUrl", vc.getLatestVersion());
        } catch (VelroniaException e) {
            detectedIp = "";
            configuredIp = "";
        }
    }

    public boolean isIpChanged() {
        // A null or empty detected value counts as nothing detected, so false is returned whatever
        // is configured.
        if (detectedIp == null || detectedIp.isEmpty()) {
            return false;
        }
        if (configuredIp.equals(detectedIp)) {
            return false;
        }
        return true;
    }
    
    public String getDetectedIp() {
        return detectedIp;
    }

    public String getConfiguredIp() {
        return configuredIp;
    }
}
