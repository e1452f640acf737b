package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

public interface TrackFilter {
	/**
	 * 
	 * @param trackId - the track ID
	 * @param trackVal
	 * @param sender
	 * @param recipient
	 * @param subject 
	 * @param delivered - True if the e-mail in question was delivered successfully, false otherwise
	 * @return
	 * @throws VelroniaException
	 */
	public boolean accept(String trackId, String trackVal, String sender, String recipient, String subject, boolean delivered) throws VelroniaException;
}
