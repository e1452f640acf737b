/*
 * Checks MailUtil.isValidEmail on one well-formed address and three inputs that must fail.
 */
package com.velronia.sradef.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.velronia.commons.net.mail.MailUtil;

/** A site user's login name must be an e-mail address: ManageSiteUser refuses the form otherwise. */
public class ManageSiteUserTest {

	@Test
	public void userNameMustBeAnEmailAddress() {
		assertTrue(MailUtil.isValidEmail("editor@example.test"));
		// A space before the at sign, a parenthesis in the domain and a null are all rejected, the
		// null without throwing.
		assertFalse(MailUtil.isValidEmail("editor @example.test"));
		assertFalse(MailUtil.isValidEmail("editor@exa(mple.test"));
		assertFalse(MailUtil.isValidEmail(null));
	}
}
