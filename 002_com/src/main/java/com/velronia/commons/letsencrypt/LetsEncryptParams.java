package com.velronia.commons.letsencrypt;

/**
 * The handlers' name for {@link LookupStrings}
 */
public interface LetsEncryptParams extends LookupStrings {
}
