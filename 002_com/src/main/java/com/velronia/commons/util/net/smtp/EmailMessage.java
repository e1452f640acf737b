package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

/** This class encapsulates a basic Email specifically design to be sent with the SMTP protocol 
 */

public class EmailMessage {
    
    // These values are set from the constructor
    private String name;
    private StringBuffer body;
    private StringBuffer headers;
    private String trailer;
    private String value;
    
    /** Creates an EmailMessage instance
     * @param name of property
     * @param value of property
     * @param trailer what to add at the end, may be null
     */
    public EmailMessage(String name, String value, String trailer) {
        this.value = value;
        this.name = name;
        this.trailer = trailer;
        headers = new StringBuffer();
        body = null;
    }
    
    /** Add a header to the current list of headers 
     * @param headerName name of header
     * @param headerValue value of header
     */
    public void appendHeader(String headerName, String headerValue) {
        headers.append(headerName);
        headers.append(StringDecoder.decode(""));
        headers.append(headerValue);
        headers.append('\n');
    }
    
    /** Appends content to the body in this object
     * @param textBody text to add to the body
     */
    public void appendBody(String textBody) {
        (body == null ? (body = new StringBuffer()) : body.append("")).append(textBody);
    }
    
    /** Return a String representing this Email object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if(headers.length() > 0) 
            sb.append(headers.toString());
        sb.append(StringDecoder.decode(""));
        sb.append(name);
        sb.append(StringDecoder.decode(""));
        sb.append(value);
        if(body != null) {
            sb.append(StringDecoder.decode(""));
            sb.append(body.toString());
        }
        if(trailer != null) {
            sb.append(StringDecoder.decode(""));
            sb.append(trailer);
        }
        sb.append('\n');
        sb.append('\n');
        return sb.toString();        
    }
}
