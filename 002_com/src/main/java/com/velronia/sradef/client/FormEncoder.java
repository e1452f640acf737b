/*
 * Builds a form request body from name/value pairs: each name and value is URL-component encoded,
 * and the parts are joined with separators obtained from StringDecoder.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

public class FormEncoder {

	public static String encode( List<NameValue> values ) {
		StringBuffer sb = new StringBuffer();
		NameValue nv;

		for (int i = 0; i < values.size(); i++) {
			nv = values.get(i);
			// The pair separator goes only between pairs, so an empty list yields an empty string
			// and a single pair gets no separator.
			if (i > 0) {
				sb.append(StringDecoder.decode(""));
			}
		    sb.append( URL.encodeComponent( nv.getName() ));
		    sb.append(StringDecoder.decode("") );
		    sb.append( URL.encodeComponent( nv.getValue()));
		}

		return sb.toString();
	}	
}
