package com.velronia.commons.net.httpclient;

/**
 * A failed HTTP request that may succeed when it is sent again.
 */
public class HttpRecoverableException extends HttpException {
}
