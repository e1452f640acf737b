/*
 * Declared in the order REQMOD, RESPMOD, OPTIONS, which fixes their ordinals.
 */
package com.velronia.icapclient.dto;

/**
 * The ICAP methods a service can offer (RFC 3507)
 */
public enum ICAPMode {
	REQMOD, RESPMOD, OPTIONS
}
