/*
 * Feeds WatchdogConfig the server type, serial number, a friendly name ending in the host name,
 * and the company name. isWatchdogAllowed requires license status exactly 3, then accepts premium
 * licenses or a support expiry still in the future. getSupportExpiration gives premium 0 and gives
 * a fixed past date when the license status is not 3 or the expiry looks invalid. Otherwise it
 * returns the license expiry, refetched when the last check is over an hour old.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.Exemptions;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.WatchdogConfig;
import com.velronia.watchdog.api.WatchdogClient;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.v.LicenseRenewal;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class SynaManWatchdog extends WatchdogConfig {

  @Override
  protected WatchdogClient.WatchdogServerType getServerType() {
    return WatchdogClient.WatchdogServerType.wst_SynaMan;
  }

  @Override
  protected String getSerialNumber() {
    return AppConfig.getInstance().getStringValue("");
  }

  @Override
  protected String getFriendlyName() {
    return StringDecoder.decode("")  +  Exemptions
        .getHostNameQuietly();
  }

  @Override
  /**
   * @return True if its okay to proceed with Watchdog, false otherwise
   */
  protected boolean isWatchdogAllowed() {

    // Check License
    int licenseStatus =
        new LicenseChecker2().getLicenseStatus(true);
    // Only status 3 passes, even though isEe in SynaManHandler treats any status of 3 or more as
    // enterprise.
    if (licenseStatus != 3) {
      // Don't allow Watchdog
      return false;
    }

    // Check if Premium
    final LicenseRenewal obj = new LicenseRenewal();
    final boolean premium = obj.isPremium();
    // This check must come before the expiry test: getSupportExpiration returns 0 for premium, and
    // 0 > now is false, so premium would be refused.
    if (premium == true) {
      return true;
    }

    // Check Support expiration
    long supportExpiration = getSupportExpiration();
    long now = System.currentTimeMillis();
    // For example, an expiry one hour ahead passes, while the fixed past date always fails.
    if (supportExpiration > now) {
      return true;
    }

    return false;
  }

  @Override
  protected String getCompanyName() {
    return AppConfig.getInstance().getStringValue("company");
  }

    @Override
    public long getSupportExpiration() {

    final LicenseRenewal obj = new LicenseRenewal();
    final boolean premium = obj.isPremium();
    if (premium == true) {
      return 0;
    }

    // Check license status
    int licenseStatus =
        new LicenseChecker2().getLicenseStatus(true);
    if (licenseStatus != 3) {
      return new GregorianCalendar(2000, Calendar.FEBRUARY, 1).getTimeInMillis();
    }

      // If its not been long since this value was set, allow to be used
      boolean refetch = (LicenseChecker.getInstance().getLastLicenseCheck() < (System
          .currentTimeMillis() - 60 * 60 * 1000));

      // refetch is true when the last check is older than 60 * 60 * 1000 = 3,600,000 ms. A check
      // 90 minutes ago forces a refetch; one 10 minutes ago reuses the cached expiry.
      long expiry = LicenseChecker.getInstance().getLicenseExpiry(refetch);
    // Any expiry below 100000 ms after the epoch, 0 included, counts as a licensing failure. It
    // maps to the fixed past date, so support counts as expired.
    if (expiry < 100000) {
      // Because something has gone bad in licensing the system
      return new GregorianCalendar(2000, Calendar.FEBRUARY, 1).getTimeInMillis();
    }

    return expiry;
  }
}
