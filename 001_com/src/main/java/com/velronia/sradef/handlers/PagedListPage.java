/*
 * Shows a paged list of templates for one instance, filtered by a category that is kept in the
 * session. handleRequest first clears session attributes when the request is not for the current
 * site, then calls showPage. showPage picks and clamps the page number, collects up to PAGE_SIZE
 * templates and sets request attributes before redirecting. buildPageLinks turns the page numbers
 * into a link bar with previous, next and last links and a window of ten page entries.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;

import java.util.ArrayList;
import java.util.List;

public class PagedListPage extends BaseHandler {

  /**
   * Nine templates per page; both the page count and the link bar depend on this value.
   */
  protected static final int PAGE_SIZE = 9;

  protected void clearSelection() {
    request.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
  }

  /**
   * Load templates if necessary and display as requested
   * @param instance String
   */
  protected void showPage(String instance) {
    String category = unnamed.D.k("");

    String pageNo = request.getParameter(unnamed.D.k(""));
    category = request.getParameter(unnamed.D.k(""));
    int currentPage;
    // A missing or non-numeric page parameter falls back to the first page, 0.
    if (pageNo != null && FileUtil2.isNumeric(pageNo)) {
      currentPage = Integer.parseInt(pageNo);
    }
    else {
      currentPage = 0;
    }

    // The category comes from the request, then the session, then a default; one category value
    // lists every template with the instance prefix, and any other filters by category.
    if (category == null) {
      category = (String) request.getSession().getAttribute( unnamed.D.k(""));
      if (category == null) {
        category = unnamed.D.k("");
      }
    }
    List<Template> templates;
    if (category.equals(unnamed.D.k(""))) {
      templates =
          TemplateRegistry.getInstance().listTemplatesWithPrefix(instance);
    }
    else {
      templates =
          TemplateRegistry.getInstance().findTemplatesByPrefix(instance,
          category);
    }

    // Save category in session
    request.getSession().setAttribute(unnamed.D.k(""), category);

    // Evaluate the # of pages from the # of templates and page size
    int totalPages = templates.size() / PAGE_SIZE;
    // totalPages is the last page index allowed: 20 templates give 20 / 9 = 2, so pages 0 to 2,
    // and a higher requested page is clamped to 2. With exactly 18 templates, page 2 is allowed
    // but empty.
    if (currentPage > totalPages) {
      currentPage = totalPages;
    }

    // Collect the templates for the current page
    List<Template> items = new ArrayList<Template> (PAGE_SIZE);
    int startingItem = PAGE_SIZE * currentPage; // index for current item to be displayed
    int itemsDisplayed = 0;
    for (; itemsDisplayed < PAGE_SIZE && startingItem < templates.size();
         itemsDisplayed++) {
      Template template = (Template) templates.get(startingItem);
      LoggingFW.log(20000, this,
                    unnamed.D.k("") + template.getTemplateName());
      items.add(template);
      startingItem++;
    }

    request.setAttribute(unnamed.D.k(""),
                         TemplateRegistry.getInstance().renderIndex(
        (category == null) ? "" : category));
    request.setAttribute(unnamed.D.k(""),
                         dispatcher.getPath());
    request.setAttribute("", items);
    clearSelection();

    buildPageLinks(currentPage, totalPages, templates.size());

    request.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
    redirectTo(unnamed.D.k(""));
  }

  protected void buildPageLinks(int currentPage, int totalPages,
                                int totalItems) {
    // Not show if only one page
    if (totalPages == 0 ||
        (totalPages == 1 && totalItems % PAGE_SIZE == 0)) {
      // No link bar when one page holds everything: fewer than 9 items give totalPages 0, and
      // exactly 9 give 1 with no remainder.
      request.setAttribute(unnamed.D.k(""), "");
      return;
    }

    // Every link starts with a URI built from the ServerConfig admin email value and the
    // dispatcher path.
    String dispatcherURI = unnamed.D.k("") +
        ServerConfig.getInstance().getAdminEmail() + unnamed.D.k("") +
        dispatcher.getPath();
    String linkURL = dispatcherURI + unnamed.D.k("");

    String linkForLastPage = dispatcherURI + unnamed.D.k("") +
        totalPages + unnamed.D.k("");

    String linkForNext;
    // At the last index the next link becomes a fixed value, and at index 0 the previous link does
    // the same.
    if (currentPage == totalPages) {
      linkForNext = unnamed.D.k("");
    }
    else {
      linkForNext = dispatcherURI + unnamed.D.k("") +
          (currentPage + 1) + unnamed.D.k("");
    }

    String linkForPrev;
    if (currentPage == 0) {
      linkForPrev = unnamed.D.k("");
    }
    else {
      linkForPrev = dispatcherURI + unnamed.D.k("") + (currentPage - 1) + unnamed.D.k("");
    }

    int endLoopIndex = 10;
    int startIndex = 0;
    // Past page 4, the window of ten entries starts five before the current page: current page 7
    // shows indices 2 to 11.
    if (currentPage > 4) {
      startIndex = currentPage - 5;
    }

    StringBuffer buf = new StringBuffer(4096);
    buf.append(linkURL).append(unnamed.D.k("")).append(linkForPrev);
    for (int i = startIndex; i < startIndex + endLoopIndex; i++) {

      buf.append(unnamed.D.k(""));

      // Indices past totalPages are written as bare numbers with no link; with totalPages 2,
      // entries 4 to 10 show no link.
      if (i > totalPages) {
        buf.append(i + 1);
      }
      else {
        // Construct a series of dynamic links
        buf.append(dispatcherURI).append(unnamed.D.k("")).append(i). // link
            append(unnamed.D.k("")).append(i + 1).append(unnamed.D.k("")); // link text
      }
    }
    buf.append(unnamed.D.k("")).append(linkForNext).append(unnamed.D.k("")).append(linkForLastPage);

    request.setAttribute(unnamed.D.k(""), buf.toString());
  }

  @Override
  public boolean handleRequest() {

    // Session attributes are cleared before the page is built when the request is not for the
    // current site.
    if (!SiteManager.getInstance().isCurrentSite(request, connection)) {
      PageProcessor.clearSessionAttributes(request);
    }

    showPage(dispatcher.getInstanceName());

    return true;
  }
}
