/*
 * Carries no state; owners are told apart by identity, and defaultOwner is the one shared fallback
 * instance.
 */
package com.velronia.codes;

/**
 * The document that records belong to; records made outside a document belong to the default owner.
 */
public class DocumentOwner {

	public static final DocumentOwner defaultOwner = new DocumentOwner();
}
