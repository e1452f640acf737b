/*
 * Declares an ICAP client contract with two operations: header information for a resource under a
 * given mode, with or without request details, and the server's options as a cached response. Only
 * the header calls declare ContentBlockedException; all four calls may fail with IOException.
 */
package com.velronia.icapclient;

import com.velronia.icapclient.dto.ICAPCachedResponse;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPRequestInformation;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;

import java.io.IOException;

public interface IcapClient {

	ICAPHeaderInformation getHeaders(ICAPMode mode, ICAPRequestInformation requestInfo, ICAPResource resource) throws IOException, ContentBlockedException;
	
	ICAPHeaderInformation getHeaders(ICAPMode mode, ICAPResource resource) throws IOException, ContentBlockedException;

	ICAPCachedResponse getOptions() throws IOException;

	ICAPCachedResponse getOptions(ICAPRequestInformation requestInfo) throws IOException;
}
