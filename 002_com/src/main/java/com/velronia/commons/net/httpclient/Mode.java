/*
 * Lists the verb choices; their ordinals are DEFAULT 0, GET 1 and POST 2.
 */
package com.velronia.commons.net.httpclient;

/**
 * How {@link HttpFetcher} sends a request: GET, POST, or GET unless form data is given.
 */
public enum Mode {
	DEFAULT, GET, POST
}
