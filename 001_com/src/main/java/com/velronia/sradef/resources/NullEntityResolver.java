package com.velronia.sradef.resources;

import java.io.StringReader;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import strings.StringDecoder;

/**
 * 
 * This class is utilized to ignore processing of external entities
 * which may be used by a specially crafted XML file.
 */
class NullEntityResolver implements EntityResolver {
	private ServletContext context;
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
            context.log(QueryParser.sm.getString(StringDecoder.decode(""), new Object[]{publicId, systemId}));
            return new InputSource(new StringReader(StringDecoder.decode("")));
    } 
    public NullEntityResolver(ServletContext context) {
            this.context = context;
    }        
}
