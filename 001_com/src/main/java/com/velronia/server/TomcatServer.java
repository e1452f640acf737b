/*
 * Tomcat subclass whose createContext builds a StandardContext for one web application and
 * attaches it to a host. The web.xml path must be set before createContext runs, since a null path
 * makes new File throw NullPointerException. When that file exists it becomes the ContextConfig's
 * default web.xml. Otherwise a DefaultWebXmlListener is added and Tomcat's noDefaultWebXmlPath
 * value is used instead.
 */
package com.velronia.server;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

public class TomcatServer extends Tomcat {

    private String webXmlPath;

    public String getWebXmlPath() {
      return webXmlPath;
    }

    public void setWebXmlPath( String webXmlPath ) {
      this.webXmlPath = webXmlPath;
    }


    /**
     * Creates a context, using the configured web.xml as the default
     * one when that file exists.
     */ 
    public Context createContext( Host parent, String url, String name, String path ){
      StandardContext cx = new StandardContext();
      cx.setName( name );
      cx.setPath( url );
      cx.setDocBase( path );

      boolean webXml = new File( webXmlPath ).exists();
      if ( !webXml ) {
        // No web.xml file ==> inject default one
        cx.addLifecycleListener(new DefaultWebXmlListener());
      }
       
      cx.setConfigFile(getWebappConfigFile(path, url));

      ContextConfig ctxCfg = new ContextConfig();
      cx.addLifecycleListener(ctxCfg);
    
      // The existence check made above decides the default web.xml here too, so the listener and
      // this setting always agree.
      if ( webXml ) {
        ctxCfg.setDefaultWebXml( webXmlPath );
      }
      else {
        // no default web.xml
        ctxCfg.setDefaultWebXml( noDefaultWebXmlPath() ); 
      }

      // A null parent means the context goes on this Tomcat's default host.
      if (parent == null) {
        parent = this.getHost();
      }
  
      parent.addChild(cx);
      return cx;
    }

}
