package com.velronia.commons.net.mail;

/**
 * The Interface MailMatcher.
 */
public interface MailMatcher {

	/**
	 * This interface offers a structured way to pass parameters to filter out
	 * messages
	 * 
	 * @param collectionName
	 *            the collection name
	 * @param key
	 *            the key
	 * @param senderIP
	 *            the sender ip
	 * @param subject
	 *            the subject
	 * @param msgId
	 *            the msg id
	 * @return true, if successful
	 */
	public boolean matches(String collectionName, String key, String senderIP, String subject, String msgId);

}
