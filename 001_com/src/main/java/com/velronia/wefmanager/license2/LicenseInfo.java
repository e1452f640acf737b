/*
 * Bundles a license's serial number, customer details and product identity as package-visible
 * string fields; toString joins only product name, version, license type, company and contact,
 * leaving out serial, address and region.
 */
package com.velronia.wefmanager.license2;

/**
 * Holds the information about the license along with the serial number.
 */
public class LicenseInfo {

    String serialNo;
    String company;
    String contact;
    String address;
    String region;
    String licenseType;
    String productName;
    String productVersion;

    @Override
    public String toString() {
        return unnamed.D.k("") + productName + 
               unnamed.D.k("") + productVersion + 
               unnamed.D.k("") + licenseType + 
               unnamed.D.k("") + company + 
               unnamed.D.k("") + contact;
    }
}
