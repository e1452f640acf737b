/*
 * Returns a list of Category objects for a servlet request and a search string.
 */
package com.velronia.sradef.web;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface CategoryLoader {

	public List<Category> loadCategories(HttpServletRequest request, String searchString);

}
