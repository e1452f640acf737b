/*
 * Lists the results a jar manifest check can report, including errors.
 */
package com.velronia.util;

/**
 * What {@link JarSignatureChecker#checkSignature(java.io.File)} found in a jar's manifest.
 */
public enum SignatureStatus {
	OK, VALID, MULTIPLE_ENTRIES, FILE_NOT_FOUND, ERROR, SECURITY_ERROR
}
