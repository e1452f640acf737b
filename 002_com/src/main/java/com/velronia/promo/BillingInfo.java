/*
 * Plain mutable bean of licence and billing values with a getter and setter per field and no
 * validation: setters store what they are given, and unset fields stay null or zero. Dates are
 * kept as strings and never parsed here. Two values are derived: getDisplayCode joins quantity and
 * seat count, and getLicenseTypeLabel maps the numeric licence type to a label.
 * PaymentGateway.saveBillingInfo sends only organization, contact name, email, phone, address,
 * city, state and max users.
 */
package com.velronia.promo;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

/**
 * This class is a collection of all values present in the license payload.
 */
public class BillingInfo {
   /**
    * Quantity, seat count and max users are separate values; nothing here keeps them consistent
    * with one another.
    */
   private int quantity;
   private int seatCount;
   private int licenseType;  // Trial, personal/other, commercial
   private int maxUsers;
   private String transactionId;
   private String orderId;
   private String invoiceNumber;
   private String paymentMethod;
   private String companyName;
   private String customerName;
   private String contactName;
   /**
    * Email, phone, address, city and state are sent by saveBillingInfo as given;
    * PaymentGateway.call sends a null as an empty value.
    */
   private String email;
   private String phoneNumber;
   private String country;
   private String state;
   private String city;
   private String address;
   private String productName;
   private String licenseKey;
   private String startDate;
   private String expiryDate;
   private String billingCycle;
   private String planName;
   /**
    * Organization and locality are separate from companyName and city; saveBillingInfo sends
    * organization and city, not companyName or locality.
    */
   private String organization;
   private String locality;

   public void setLicenseKey(String value){
      licenseKey = value;
   }
   
   public String getExpiryDate() {
      return expiryDate;
   }

   public void setContactName(String value) {
      contactName = value;
   }
   
   public String getContactName(){
      return contactName;
   }

   public String getOrderId() {
      return orderId;
   }

   public void setTransactionId(String value) {
      transactionId = value;
   }

   public void setQuantity(int value) {
      quantity = value;
   }

   public void setCustomerName(String value) {
      customerName = value;
   }

   public String getProductName() {
      return productName;
   }

   public String getPhoneNumber() {
      return phoneNumber;
   }
   
   public int getMaxUsers(){
      return maxUsers;
   }
   

   /**
    * Max users is the value sent as "users" by PaymentGateway.saveBillingInfo.
    */
   public void setMaxUsers(int value) {
      maxUsers = value;
   }

   public void setPhoneNumber(String value) {
      phoneNumber = value;
   }

   public void setProductName(String value) {
      productName = value;
   }
   
   public String getPlanName(){
      return planName;
   }
   
   public void setPlanName(String value){
      planName = value;
   }

   public String getStartDate() {
      return startDate;
   }

   public String getState() {
      return state;
   }

   public void setStartDate(String value) {
      startDate = value;
   }

   // Quantity padded to two digits, followed by the seat count
   public String getDisplayCode() {
      // For quantity 5 and seat count 3 this gives "053"; the seat count is appended unpadded, so
      // seat count 12 gives "0512".
      return FileUtils.padLeft("" + quantity, 2, '0') + this.seatCount;
   }
   
   public void setOrderId(String value) {
      orderId = value;
   }
   
   public int getLicenseType(){
      return licenseType;
   }

   public String getBillingCycle() {
      return this.billingCycle;
   }
   
   public void setBillingCycle(String value){
      billingCycle = value;
   }

   public void setCompanyName(String value){
      companyName = value;
   }
   
   public String getCompanyName() {
      return companyName;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String value) {
      email = value;
   }

   public String getCountry() {
      return country;
   }

   public void setCountry(String value) {
      this.country = value;
   }

   public String getCity() {
      return city;
   }

   public void setCity(String value) {
      this.city = value;
   }

   public String getAddress() {
      return address;
   }

   public void setAddress(String value) {
      this.address = value;
   }

   public String getLicenseKey() {
      return licenseKey;
   }

   public String getPaymentMethod() {
      return paymentMethod;
   }

   public void setPaymentMethod(String value) {
      paymentMethod = value;
   }

   public String getInvoiceNumber() {
      return invoiceNumber;
   }

   public void setInvoiceNumber(String value) {
      invoiceNumber = value;
   }

   public void setExpiryDate(String value) {
      expiryDate = value;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public void setState(String value) {
      this.state = value;
   }

   public int getSeatCount() {
      return seatCount;
   }

   public void setSeatCount(int value) {
      seatCount = value;
   }
   

   public void setLicenseType(int value) {
      licenseType = value;
   }

   public String getCustomerName() {
      return customerName;
   }

   public int getQuantity() {
      return quantity;
   }
   
   public String getLicenseTypeLabel() {
      // Any value other than 1 or 2, including an unset 0, falls to the last label.
      if (licenseType == 1){
         return StringDecoder.decode("");  //$NON-NLS-1$
      }  else if (licenseType == 2){
         return StringDecoder.decode("");  //$NON-NLS-1$
      } else {
         return StringDecoder.decode("");  //$NON-NLS-1$
      }
   }

   public String getOrganization() {
      return organization;
   }

   public void setOrganization(String value) {
      organization = value;
   }

   public String getLocality() {
      return locality;
   }

   public void setLocality(String value) {
      locality = value;
   }
}
