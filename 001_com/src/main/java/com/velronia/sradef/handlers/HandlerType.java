package com.velronia.sradef.handlers;

/**
 * Which of the configured two-factor handlers an entry is served by
 */
public enum HandlerType {
	PRIMARY, SECONDARY, TERTIARY
}
