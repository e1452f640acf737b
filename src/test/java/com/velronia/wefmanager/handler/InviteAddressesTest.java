/*
 * Checks MailUtil.parseAddresses2 on one line: a comma-separated list gives one InternetAddress
 * per entry, and a malformed line gives null.
 */
package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velronia.commons.net.mail.MailUtil;

import javax.mail.internet.InternetAddress;

import org.junit.Test;

/** The invitation page reads each line of addresses as InviteHandler does, through MailUtil.parseAddresses2. */
public class InviteAddressesTest {

	@Test
	public void aLineGivesItsAddressesWithNamesAndABadLineGivesNone() {
		InternetAddress[] addresses = MailUtil.parseAddresses2("Ann Lee <ann@example.com>, bob@example.com");
		assertEquals(2, addresses.length);
		// The display name before the angle brackets becomes the personal part. A bare address has
		// no personal part, so getPersonal returns null.
		assertEquals("Ann Lee", addresses[0].getPersonal());
		assertEquals("bob@example.com", addresses[1].getAddress());
		assertNull(addresses[1].getPersonal());

		// A malformed line gives null, not an empty array or an exception.
		assertNull(MailUtil.parseAddresses2("ann@@example..com <"));
	}
}
