/*
 * Checks the second login step with an emailed code. A map-backed session holds the expected code,
 * and the validator is called three times against it. The session and request are dynamic proxies,
 * so only the calls they answer affect the result.
 */
package com.velronia.commons.tfa;

import static org.junit.Assert.assertEquals;

import com.velronia.commons.net.mail.TrackFilter;
import com.velronia.commons.tfa.TwoFactorValidator.TFAValidatorResults;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The emailed two-factor code that the login's second step checks against the one kept in the session. */
public class EmailTwoFactorValidatorTest {

	@Test
	public void anEmailedCodeLetsInOnce() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Only getAttribute, setAttribute and removeAttribute reach the map. Any other session
		// call returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						return attributes.put((String) args[0], args[1]);
					case "removeAttribute":
						return attributes.remove(args[0]);
					default:
						return null;
					}
				});
		// The request answers only getSession, returning the map-backed session.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getSession") ? session : null);
		EmailTwoFactorValidator validator = new EmailTwoFactorValidator() {
			@Override
			protected TrackFilter createMailSender(String str) {
				return null;
			}
		};
		// The expected code is placed under the session key the validator reads.
		attributes.put("SessionVarForEmail2FA", "123456");

		assertEquals(TFAValidatorResults.fail, validator.validate(request, "bob", "bob@example.test", "654321"));
		// The padded code passes, so input is trimmed. The wrong code tried just before did not
		// use up the stored one.
		assertEquals(TFAValidatorResults.pass, validator.validate(request, "bob", "bob@example.test", " 123456 "));
		// The same correct code now fails, so a code lets the user in only once.
		assertEquals(TFAValidatorResults.fail, validator.validate(request, "bob", "bob@example.test", "123456"));
	}
}
