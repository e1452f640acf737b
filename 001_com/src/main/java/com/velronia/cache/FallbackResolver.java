/*
 * Checks the target path, then the source path, with an email validator. The first one that fails
 * yields a message wrapping that path, and null means both passed.
 */
package com.velronia.cache;

import com.velronia.commons.net.mail.MailUtil;

import unnamed.StringDecoder;

public class FallbackResolver implements ConflictResolver {

	@Override
	public String resolve(String targetPath, String sourcePath) {

		if (!MailUtil.isValidEmail(targetPath)) {
			return new StringBuilder(StringDecoder.decode("")).append(targetPath).append(StringDecoder.decode("")).toString();
		}
		if (!MailUtil.isValidEmail(sourcePath)) {
			return new StringBuilder(StringDecoder.decode("")).append(sourcePath).append(StringDecoder.decode("")).toString();
		}
		
		return null;
	}

}
