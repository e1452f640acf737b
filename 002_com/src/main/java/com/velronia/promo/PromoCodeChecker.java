/*
 * Checks a promo code for one product against a remote server and keeps the outcome in instance
 * fields for later reading. checkPromoCode builds a primary and a secondary server address from
 * system properties and calls validateCode on the primary, falling back to the secondary only when
 * that call throws a VelroniaException. validateCode sends the trimmed code and the product id,
 * parses the XML reply, requires an outer status of 1, then decodes and decrypts an inner XML
 * document whose status, amount, type and expiry fill the fields. A failed check leaves any field
 * it does not reach holding its earlier value.
 */
package com.velronia.promo;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import unnamed.StringDecoder;

// This class is NOT thread-safe
public class PromoCodeChecker {
   /**
    * Sent as a request parameter on every validation and fixed for the life of the object.
    */
   private int productId;
   private String promoCode;
   private String errorMessage;
   private float amount;
   private long expiry;
   /**
    * Set only for an unreadable reply or an outer status other than 1, and never cleared, so once
    * true it stays true for this object.
    */
   private boolean failed;
   private boolean lifetime;
   private float rate;
   private int status; 
   
   public PromoCodeChecker(int productId){
      this.productId = productId;
   }
   
   public int getStatus(){
      return status;
   }

   /**
    * Returns true only when both the outer and the inner status are 1, and false for unreadable
    * XML, a bad status or any parse or decrypt failure; the only VelroniaException it throws
    * itself comes from I/O failures, which is what lets the caller move on to the other server.
    */
   private boolean validateCode(String ip, String code) throws VelroniaException {
      HttpClient client = new HttpClient();
      Map<String, String> params = new HashMap<String, String>();
      params.put(StringDecoder.decode(""), code.trim());
      params.put("", "" + productId);
      // Stored before the request, so getPromoCode reports the last code tried even when the
      // request then fails.
      promoCode = code.trim();

      String payload;
      try {
         payload = client.fetchString(ip, params, "UTF-8", 60000);
      } catch (IOException e) {
         // Each kind of I/O failure becomes a VelroniaException with its own message prefix; all
         // four branches end the same way for checkPromoCode, which retries on the secondary
         // server.
         if (e instanceof FileNotFoundException){
            throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
         } else if (e instanceof SSLHandshakeException){
            throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
         } else if (e instanceof ConnectException) {
            throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
         } else {
            throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
         }
      }
         
      XmlConfig cfg = new XmlConfig(payload);

      if (!cfg.isLoaded()) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + payload);
         failed = true;
         return false;
      }

      try {
         // A missing or non-numeric status node yields 0, which then fails the check below.
         int parentStatus = FileUtils.parseIntOrDefault(cfg.getNodeValue("status"),0);
         if (parentStatus != 1) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + parentStatus);
            failed = true;
            return false;
         }

         // Extract encrypted content, decrypt it, and examine its content
         String encrypted = cfg.getNodeValue("payload"); //$NON-NLS-1$
         // The payload node is decoded from characters to bytes, read as UTF-8 and then decrypted
         // with a password into a second XML document.
         String decoded = new String(ByteCodec.decode(encrypted.toCharArray()), "UTF-8");
         String content = FileEncryptor.decryptWithPassword(decoded, "PAYLOAD_PASSWORD_PLACEHOLDER");
         cfg = new XmlConfig(content);

         if (!cfg.isLoaded()) {
            LoggingFW.log(40000,this, StringDecoder.decode("") //$NON-NLS-1$ //$NON-NLS-2$
                  + parentStatus + StringDecoder.decode("") + encrypted); //$NON-NLS-1$ //$NON-NLS-2$
            failed = true;
            return false;
         }

         // Check the status
         status = Integer.parseInt(cfg.getNodeValue(StringDecoder.decode("")));  //$NON-NLS-1$
         if (status != 1) {
            // Codes 2, 3 and 4 set a readable message; any other code besides 1 returns false and
            // leaves errorMessage as it was.
            if (status == 2) {
               errorMessage = "Promo code provided has expired";
            } else if (status == 3) {
               errorMessage = "Invalid Promo Code";
            } else if (status == 4) {
               errorMessage = "Code is not for the correct product";
            }
            return false;
         }   
         
         // Determine amount
         amount = Float.parseFloat(cfg.getNodeValue("amount")); //$NON-NLS-1$
         String type = cfg.getNodeValue(StringDecoder.decode(""));   //$NON-NLS-1$
         lifetime = type.equals("");  //$NON-NLS-1$
            
         // Determine expiry
         expiry = Long.parseLong(cfg.getNodeValue(StringDecoder.decode(""))); //$NON-NLS-1$
         
         return true;
      } catch (Throwable t) {
         LoggingFW.log(40000,this, StringDecoder.decode("") + t.getMessage() + StringDecoder.decode("") + t.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         return false;
      }
   }

   /**
    * When this method returns true, this object must be used to retrieve detailed
    * information about the promo code.
    */
   public boolean checkPromoCode(String promoCode){
      // Each address comes from its own system property, falling back to a prefix joined with
      // defaultServer when that property is unset.
      String defaultServer = StringDecoder.decode("");
      String primaryServer = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") + defaultServer);
      String secondaryServer = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") + defaultServer);
      
      // The secondary server is tried only when the primary call throws; a false answer from the
      // primary is returned as it is.
      try {
         return validateCode(primaryServer, promoCode);
      } catch (VelroniaException e) {
         try {
            return validateCode(secondaryServer, promoCode);
         } catch (VelroniaException e1) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
         }
      }
      // Reached only when both servers threw.
      return false;
   }
   
   public String getPromoCode(){
      // Returns an empty string before any check has run.
      if (promoCode == null){
         return "";
      }
      return promoCode;
   }
   
   /**
    * rate is only stored and returned; nothing in this class reads it.
    */
   public void setRate(float value){
      rate = value;
   }
   
   public boolean isFailed(){
      return failed;
   }
   
   public float getRate(){
      return rate;
   }
   
   public String getErrorMessage(){
      return errorMessage;
   }

   public long getExpiry(){
      return expiry;
   }
   
   public float getAmount() {
      return amount;
   }
   
   public boolean isLifetime() {
      return lifetime;
   }
}
