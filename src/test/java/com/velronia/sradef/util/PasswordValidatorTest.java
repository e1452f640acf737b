/*
 * Checks that PasswordValidator.validate returns null for an accepted password and a non-null
 * result for a refused one, given a mask of rule flags.
 */
package com.velronia.sradef.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules a new password meets before SimplePasswordChanger saves it; each rule refuses on its own. */
public class PasswordValidatorTest {

	/**
	 * The four rule flags are joined with bitwise OR into one mask, and validate gets that mask as
	 * its second argument.
	 */
	private static final int RULES = PasswordValidator.MIN_LENGTH_8 | PasswordValidator.REQUIRE_UPPERCASE
			| PasswordValidator.REQUIRE_LOWERCASE | PasswordValidator.REQUIRE_DIGIT;

	@Test
	public void eachRuleRefusesOnItsOwn() {
		PasswordValidator validator = new PasswordValidator();
		// Secret42 is 8 characters and has an upper-case letter, a lower-case letter and digits,
		// so it meets every rule in the mask.
		assertNull(validator.validate("Secret42", RULES));
		assertNotNull(validator.validate("Se4", RULES));
		assertNotNull(validator.validate("secret42", RULES));
		assertNotNull(validator.validate("SECRET42", RULES));
		assertNotNull(validator.validate("SecretAB", RULES));
		// Secret4200 is 10 characters: it passes the 8-character rule but is refused once
		// MIN_LENGTH_12 is added to the mask.
		assertNotNull(validator.validate("Secret4200", RULES | PasswordValidator.MIN_LENGTH_12));
		// A mask of 0 sets no rule, so even a one-character password is accepted.
		assertNull(validator.validate("x", 0));
	}
}
