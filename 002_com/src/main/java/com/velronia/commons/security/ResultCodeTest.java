/*
 * Checks the result codes TicketQueue.requestToken returns for several argument combinations, then
 * reconfigures the queue and checks the new capacity and code. TicketQueue is a shared singleton,
 * so state left by earlier use carries into this test. The queue is configured up front only when
 * getCapacity reports -1, and each configure is followed by commit before the queue is used.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ResultCodeTest extends TestCase {
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	

	public void testResultCodes() {
		if(TicketQueue.getInstance().getCapacity() == -1) {
			// InvalidInputException from configure is only printed, so a rejected configuration
			// shows up later as failed assertions rather than here.
			try {
				TicketQueue.getInstance().configure("", 
					StringDecoder.decode(""), 1, 
					10, StringDecoder.decode(""));
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
			TicketQueue.getInstance().commit();
		}
		TokenResponse tr = TicketQueue.getInstance().requestToken(StringDecoder.decode(""), 
				StringDecoder.decode(""), null);
		
		assertEquals(1, tr.getResultCode());
		
		tr = TicketQueue.getInstance().requestToken("", StringDecoder.decode(""), 
				StringDecoder.decode(""));
		assertEquals(-3, tr.getResultCode());
		
		tr = TicketQueue.getInstance().requestToken("", StringDecoder.decode(""), 
				StringDecoder.decode(""));
		assertEquals(-2, tr.getResultCode());
		
		tr = TicketQueue.getInstance().requestToken(StringDecoder.decode(""), 
				StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(-1, tr.getResultCode());
		
		try {
			TicketQueue.getInstance().configure(StringDecoder.decode(""), 
				StringDecoder.decode(""), 2, 
				10, StringDecoder.decode(""));
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
		
		TicketQueue.getInstance().commit();
		// The third configure argument, 2 here, is what getCapacity reports after the commit.
		assertEquals(2, TicketQueue.getInstance().getCapacity());
		
		tr = TicketQueue.getInstance().requestToken(StringDecoder.decode(""), 
				StringDecoder.decode(""), null);
		assertEquals(2, tr.getResultCode());
			
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	} 


}
