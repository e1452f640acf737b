package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Page query state across actions.
 *
 */
public class PageStore {
   private static PageStore instance = null;

   private PageStore() {
   }

   public String readFileOrDefault(String path, String fileName,
         String _default) {
      File f = null;
      if ((f = new File(getFilePath(path, fileName))).exists()) {
         try {
            return FileUtils.readFileAsString(f);
         } catch (IOException ioe) {
            LoggingFW.log(40000, this, ioe.getMessage(), ioe);
            return _default;
         }
      } else {
         return _default;
      }
   }

   public static PageStore getInstance() {
      if (instance == null) {
         instance = new PageStore();
      }
      return instance;
   }

   /**
    * Retrieves the query string that is associated with a page.
    *
    * @param request
    * @param name
    */
   public String getPageQuery(HttpServletRequest request, String name) {
      PageEntry pe = null;
      if ((pe = getSessionPages(request).get(name)) != null) {
         return pe.query;
      } else {
         return "";
      }
   }

   public String buildPageLink(HttpServletRequest request, String page,
         String params, boolean override) {
      String siteName = SiteManager.getInstance().getSiteName(request);
      if (!override) {
         // No need to persist these pages
         return readFileOrDefault(siteName, page, params);
      }

      // means we need to persist the link
      params = readFileOrDefault(siteName, page, params);
      String method = request.getMethod();
      PageEntry pe = new PageEntry(page);

      Hashtable<String, PageEntry> ht = getSessionPages(request);
      boolean get = method.equalsIgnoreCase(unnamed.M.B(""));
      if (get) {
         // Get query string
         String qs = request.getQueryString(), requestURI;
         // Use the URI stored in the request attribute if set, otherwise the
         // request URI.
         if ((requestURI = (String) request.getAttribute(unnamed.M.B(""))) == null) {
            requestURI = request.getRequestURI();
         }
         if (qs == null) {
            pe.query = requestURI;
         } else {
            pe.query = requestURI + unnamed.M.B("") + qs;
         }

      }
      pe.url = params;
      ht.put(page, pe);

      if (params.isEmpty()) {
         params = unnamed.M.B("");
      }
      return new StringBuilder(unnamed.M.B(""))
            .append(StaticConfig.getInstance().getControllerPath())
            .append(unnamed.M.B("")).append(page).append(unnamed.M.B(""))
            .append(params).append(unnamed.M.B("")).toString();
   }

   /**
    * Returns a list of pages accessed by the user during the session.
    */
   @SuppressWarnings("unchecked")
   private Hashtable<String, PageEntry> getSessionPages(
         HttpServletRequest request) {
      Hashtable<String, PageEntry> ht = (Hashtable<String, PageEntry>) request
            .getSession().getAttribute(unnamed.M.B(""));
      if (ht == null) {
         ht = new Hashtable<String, PageEntry>(23);
         request.getSession().setAttribute(unnamed.M.B(""), ht);
      }
      return ht;
   }

   protected String getFilePath(String path, String fileName) {
      return new StringBuilder().append(getDataPath(path)).append(fileName)
            .append(unnamed.M.B("")).toString();
   }

   /**
    * Builds the link for display. Persists the link in the session when the
    * request attribute asks for it.
    *
    * @param request
    *           HttpServletRequest
    * @param page
    *           String
    * @param params
    *           String
    * @return String
    */
   public String buildLink(HttpServletRequest request, String page,
         String params) {
      boolean override = request.getAttribute(unnamed.M.B("")) != null
            && ((String) request.getAttribute(unnamed.M.B("")))
                  .equalsIgnoreCase(unnamed.M.B(""));
      return buildPageLink(request, page, params, override);
   }

   protected String getDataPath(String path) {
      if (path == null || path.isEmpty()) {
         path = unnamed.M.B("");
      }
      return new StringBuilder().append(StaticConfig.getInstance().getDataFolder())
            .append(unnamed.M.B("")).append(path).append(FileUtils.PATH_SEPARATOR).toString();
   }

   public void writeFile(String path, String fileName, String contents) {
      File f = null;
      // Parent folder may not exist, create it.
      if (!(f = new File(getFilePath(path, fileName))).getParentFile().exists()) {
         f.getParentFile().mkdirs();
      }
      FileUtils.writeFile(f, contents);
   }

   public String getPageUrl(HttpServletRequest request, String name) {
      PageEntry pe = null;
      if ((pe = getSessionPages(request).get(name)) != null) {
         return pe.url;
      } else {
         return "";
      }
   }

   /**
    * A page stored in the session together with its query and link.
    */
   private static class PageEntry {
      long created = System.currentTimeMillis();
      String pageName, query = "", url;

      PageEntry(String pageName) {
         this.pageName = pageName;
      }
   }
}
