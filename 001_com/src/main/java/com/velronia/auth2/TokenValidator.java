/*
 * Issues and checks short-lived tokens. createToken encrypts the current time in milliseconds
 * joined with fixed text. validateToken decrypts the token, needs exactly two parts, and accepts
 * it only if the second part matches the expected suffix and the time is within validitySeconds
 * either way. If encryption fails, createToken logs the error and returns null; if decryption
 * fails, validateToken returns false.
 */
package com.velronia.auth2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class TokenValidator {
    
    /**
     * Defaults to 300 seconds, which is a 300000 ms window.
     */
    private int validitySeconds = 5 * 60;
   
    public String createToken() {
        String text = System.currentTimeMillis() + StringDecoder.decode("") + StringDecoder.decode("");
        try {
            return FileEncryptor.encryptText(text);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            // Callers get null, not an exception, when encryption fails.
            return null;
        }
    }
    
    
    /**
     * There is no range check: with 0 or a negative value the test abs(...) >=
     * validitySeconds*1000 always holds, so every token is rejected.
     */
    public void setValiditySeconds(int seconds) {
        this.validitySeconds = seconds;
    }
    
    
    public boolean validateToken(String text) {
        try {
            text = FileEncryptor.decryptText(text);
            Tokenizer tzer = new Tokenizer(text, StringDecoder.decode(""));
            if(tzer.countTokens() != 2) {
                return false;
            }
            // A timestamp that can't be parsed becomes 0, the epoch, which lies far outside any
            // 300-second window, so the token is rejected.
            long timestamp = FileUtil2.parseLongWithFallback(tzer.getToken(0), 0);
            String suffix = tzer.getToken(1);
            // Because of Math.abs, a token dated slightly in the future passes too. With 300
            // seconds, a token 240000 ms old passes and one exactly 300000 ms old fails because of
            // >=.
            if(!suffix.equals(StringDecoder.decode("")) || Math.abs(System.currentTimeMillis() - timestamp) >= validitySeconds * 1000) {
                return false; // timed out or token content does not match
            }
            
        } catch (VelroniaException e) {
            return false;
        }
        return true;
    }
    
    public int getValiditySeconds() {
        return this.validitySeconds;
    }

}
