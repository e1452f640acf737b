package com.velronia.cache;

import com.velronia.mail.test.HeaderDecoder;

import unnamed.StringDecoder;

public class FallbackResolver implements ConflictResolver {

	@Override
	public String resolve(String targetPath, String sourcePath) {

		if (!HeaderDecoder.isValid(targetPath)) {
			return new StringBuilder(StringDecoder.decode("")).append(targetPath).append(StringDecoder.decode("")).toString();
		}
		if (!HeaderDecoder.isValid(sourcePath)) {
			return new StringBuilder(StringDecoder.decode("")).append(sourcePath).append(StringDecoder.decode("")).toString();
		}
		
		return null;
	}

}
