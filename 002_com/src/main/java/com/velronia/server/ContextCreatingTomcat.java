package com.velronia.server;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat object responsible for creating a context. It picks up a custom web.xml
 * file when one exists at the configured path.
 */
public class ContextCreatingTomcat extends Tomcat {
   
   private String webXmlPath;

   /**
    * Get web context
    * @param contextPath Context path. It can be an empty string, or a string that begins with "/"
    * @param docBase Root directory of the web application
    * @return Context object of Tomcat
    */
   public Context createContext(Host host, String contextPath, String contextName, String docBase) {
      Context ctx = new StandardContext();
      ctx.setName(contextName);
      ctx.setPath(contextPath);
      ctx.setDocBase(docBase);   

      /* Use the custom web.xml file when it exists, otherwise fall back
       * to DefaultWebXmlListener
       */
      boolean useCustomWebXmlPath = false;
      if (new File(webXmlPath).exists()){
         useCustomWebXmlPath = true;
      } else {
         // Use the default
         ctx.addLifecycleListener(new Tomcat.DefaultWebXmlListener()); 
      }
      ctx.setConfigFile(getWebappConfigFile(docBase, contextPath));

      ContextConfig ctxCfg = new ContextConfig();
      ctx.addLifecycleListener(ctxCfg);
      if (useCustomWebXmlPath) {
         ctxCfg.setDefaultWebXml(webXmlPath);
      } else {
         ctxCfg.setDefaultWebXml(noDefaultWebXmlPath());
      }

      if (host == null) {
         getHost().addChild(ctx);
      } else {
         host.addChild(ctx);
      }
      return ctx;
   }

   public void setWebXmlPath(String path){
      webXmlPath = path;
   }
   
   public String getWebXmlPath(){
      return webXmlPath;
   }
}
