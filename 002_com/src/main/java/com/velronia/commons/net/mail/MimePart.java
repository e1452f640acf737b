/*
 * Holds what is known about one MIME part: its index, raw bytes or text, a serialized header
 * block, subject, HTML body, content type and flags. readHeaders turns a javax.mail Part's headers
 * into a CRLF-separated string, and getHeader2 parses that string again on each call. So headers
 * must be set by readHeaders or setHeaders before lookups give anything but null. getBytes and
 * getWrappedText choose between data and text, and getBodyType classifies the part from htmlBody
 * and subject.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import unnamed.StringDecoder;

/**
* The Class MimePart.
*/
public class MimePart {
	private int index;
	/**
	 * Starts as TYPE_NONE in the constructor and changes only through setType.
	 */
	private int type;
	private Part part;
	private String text;
	private String headers;
	private String htmlBody;
	private String name;
	private boolean attachment;
	private boolean decoded;
	/**
	 * Either the array given to the constructor or the one made by allocateData.
	 */
	private byte [] data;
	private int size; 

	private String encoding;
	private String contentType;
	private String subject;
	private String filename;


	
	
	public static int FLAG_NONE = 0x0000;

	
	public static int	TYPE_NONE           = 0x0000;
	public static int	TYPE_HTML           = 0x0001;
	public static int	TYPE_PLAIN          = 0x0002;
	
	public static int	MODE_DEFAULT        = 0x0001;

	public static int STATE_UNKNOWN = 0;
	public static int STATE_READY = 1;
	public static int KIND_TEXT = 1;
	public static int KIND_HTML = 2;

	private String originalName;
	private String contentId;
	private boolean removed;
	private int flags;

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		try {
			if (subject == null) {
				this.subject = null;
			} else {
				this.subject = MimeUtility.decodeText(subject);
			}
		} catch (UnsupportedEncodingException e) {
			// If decodeText meets an unsupported charset, the raw value is kept.
			this.subject = subject;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param index
	 * @param text
	 * @param encoding
	 * @param data
	 */
	public MimePart(int index, String text, String encoding, byte [] data) {
		this.index = index;
		this.text = text;
		this.type = TYPE_NONE;
		this.decoded = false;
		this.data = data;
		
		// When encoding ends with the suffix, name drops its last two characters; otherwise name
		// is encoding itself, and null stays null. The encoding field is not set here, only by
		// setEncoding.
		if (encoding != null && encoding.endsWith(StringDecoder.decode(""))) {
			this.name = encoding.substring(0, encoding.length() - 2);
		}else {
			this.name = encoding;
		}
	}

	public void setSize(int size) {
		this.size = size;
	}


	/**
	 * Get the byte array
	 * @return
	 */
	public byte []getBytes(){

		// Text is returned only when a non-empty subject is set and data is null. In every other
		// case data is returned, which may be null.
		if ((subject != null && subject.length() > 0 ) && data == null){
			if (text == null){
				return null;
			}
			try {
				return text.getBytes("UTF-8");		
			}catch(Throwable t){
				// If UTF-8 encoding throws, the platform default charset is used.
				return text.getBytes();
			}
		}else {
			return data;
		}
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getHeaders() {
		return headers;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isAttachment() {
		return attachment;
	}

	/**
	 * Allocate local store to read data from the part
	 * @param bytes
	 * @return
	 */
	public byte[] allocateData(int bytes){
		// Replaces any earlier data with a zero-filled array and returns that same array for the
		// caller to fill; a negative size throws NegativeArraySizeException.
		data = new byte[bytes];
		return data;
	}

	public void setFilename(String name) {
		filename = name;
	}
	
	public String getFilename(){
		return filename;
	}

	public boolean isDecoded() {
		return decoded;
	}

	public void setText(String text){
		this.text = text;
	}

	public void setAttachment(boolean b) {
		this.attachment = b;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the name, or an empty string if none is set
	 */
	public String getName() {
		if (name == null){
			return "";
		}
		return name;
	}

	public String getText() {
		return text;
	}

	public void setHtmlBody(String part) {
		this.htmlBody = part;
	}
 
	public void setPart(Part part) {
		this.part = part;		
	}

	/**
	 * @param part
	 */
	public void readHeaders(Part part) {
		// A null part leaves headers unchanged.
		if (part == null){
			return;
		}
		try {
			StringBuffer buffer = new StringBuffer(1024);
			Enumeration hdrs = part.getAllHeaders();
			for ( Enumeration e = hdrs; e.hasMoreElements(); ) {
				Header header = (Header) e.nextElement();
				// Each header becomes name, separator, value and CRLF, a form that InternetHeaders
				// in getHeader2 can parse.
				buffer.append(header.getName()).
					append(StringDecoder.decode("")).append(header.getValue()).
					append("\r\n");
			}
			headers = buffer.toString();
		} catch (MessagingException e) {
			// On failure the half-built buffer is dropped and headers keeps its earlier value.
			LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage());
		}		
	}
	
	public int getSize(){
		return size;
	}
	
	public String getHeader2(String att){
		if (headers == null){
			return null;
		}
		try {
			// Parses the stored header string on every call. It returns null when the header is
			// absent or parsing fails, and joins repeated headers with the delimiter.
			InternetHeaders hdr = new InternetHeaders(FileUtil2.stringToStream(headers));
			return hdr.getHeader(att,StringDecoder.decode(""));
		} catch (MessagingException e) {
			return null;
		}
	}

	public int getBodyType(){
		// A non-empty htmlBody wins and gives 1 even when a subject is set; otherwise a non-empty
		// subject gives 2; anything else gives 0. The values 1 and 2 equal TYPE_HTML and
		// TYPE_PLAIN. For example, subject "Hi" with htmlBody "" gives 2.
		if ( (subject != null && !subject.isEmpty()) ||	(htmlBody != null && !htmlBody.isEmpty()) ){
			if (htmlBody != null && !htmlBody.isEmpty()){
				return 1;

			} else if (subject != null && !subject.isEmpty()){
				return 2;

			} else {
				return 0;
			}
		}else {
			return 0;
		}
	}
	
	

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public void setType(int textPlain) {
		this.type = textPlain;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getContentType() {
		return contentType;
	}

	public Part getPart() {
		return this.part;
	}

	public int getIndex() {
		return index;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getWrappedText(){
		// If data is present and text is null, then we are dealing with octet stream
		if (this.data != null && (this.text == null || this.text.length() ==0)){

			// Bytes with no usable text are encoded by ByteCodec, and an encoding of null gives
			// "".
			char data[] = ByteCodec.encode(this.data);
			if (data == null){
				return "";
			}
			// The extra 500 characters of capacity leave room for the inserted line breaks.
			StringBuffer ret = new StringBuffer(data.length + 500);
			int blockLen = 72;
			for (int i = 0; i < data.length; i++) {
				ret.append(data[i]);
				// A CRLF follows every 72nd character. For 150 characters, breaks come after 72
				// and 144, leaving a last line of 6. No trailing CRLF is added unless the length
				// is a multiple of 72.
				if (i > 0 && (i + 1) % blockLen == 0) {
					ret.append("\r\n");
				}
			}
			return ret.toString();
		}else {
		if (this.text == null){
			return "";
		}
		return this.text;
		}
	}

	public String getCharset(){
		if (contentType == null){
			return null;
		}
		try {
			// Gives null when no content type is set, when it has no charset parameter, or when
			// parsing throws anything.
			ContentType cType = new ContentType(contentType);
			return cType.getParameter("charset");
		} catch (ParseException e) {
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	public void setDecoded(boolean flag) {
		this.decoded = flag;		
	}

}
