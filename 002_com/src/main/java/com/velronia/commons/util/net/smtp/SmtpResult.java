package com.velronia.commons.util.net.smtp;

/** This class encapsulates the response associated to a SMTP command processed by the server
 */

public class SmtpResult {

	public static final byte REPLY_TYPE_ONE = 1;
	public static final byte REPLY_TYPE_TWO = 2;
	public static final byte REPLY_TYPE_THREE = 3;
	public static final byte REPLY_TYPE_FOUR = 4;
	public static final byte REPLY_TYPE_FIVE = 5;
	public static final byte REPLY_TYPE_SIX = 6;
    public byte replyType;

    public String text;
    public Exception exception;
    
    private CertificateInfo certificateInfo; 
    
    public void setCertificateInfo(CertificateInfo ci) {
    	certificateInfo = ci;
    }
    
    public CertificateInfo getCertificateInfo() {
    	return certificateInfo;
    }
 
    
    /**
     * Sets the members of this class to their default values
     */
    public SmtpResult() {
    }
    
    public SmtpResult(byte replyType, String text) {
        this.text = text;
        this.replyType = replyType;
    }
}
