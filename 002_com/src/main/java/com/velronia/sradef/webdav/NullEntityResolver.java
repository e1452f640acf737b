/*
 * Logs every external entity request, with its public and system id, to the servlet context. Each
 * request is answered with the same fixed in-memory source, so the parser never opens the system
 * id.
 */
package com.velronia.sradef.webdav;

import java.io.StringReader;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unnamed.StringDecoder;

/**
 * Resolve entities. External entities are never loaded; a fixed input source is returned instead,
 * so that no local file can be accessed through them.
 *
 */
class NullEntityResolver implements EntityResolver {

    /** servlet context */
    private ServletContext servletContext;
    
    /**
     * Cons
     * @param ctx
     */
    public NullEntityResolver(ServletContext ctx) {
        this.servletContext = ctx;
    }
    
    /**
     * See super
     * @param publicId
     * @param systemId
     * @return input source
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Message text comes from the StringManager that VelroniaWebDav holds for the parent
        // WebDAV servlet's strings.
        String msg = VelroniaWebDav.sm.getString(StringDecoder.decode(""), publicId, systemId);
        servletContext.log(msg);
        // A new reader on every call, since the parser consumes the source it is given.
        return new InputSource(new StringReader(StringDecoder.decode(""))); 
    }
}
