package com.velronia.commons.net.httpclient;

import java.io.IOException;

/**
 * An HTTP request that failed.
 */
public class HttpException extends IOException {
}
