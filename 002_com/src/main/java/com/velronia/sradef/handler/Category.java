package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.SQLException;

/**
 * Lists, adds, updates and deletes categories.
 */
public class Category extends RequestHelper {

	/**
	 * Constructor
	 */
	public Category() {
		super();
	}

	/**
	 * Lists the categories of the given site.
	 * 
	 * @param siteName
	 */
	private void listCategories(String siteName) {
		TreeBuilder treeBuilder = new TreeBuilder(dbConnection);
		request.setAttribute(unnamed.StringDecoder.B(""), treeBuilder.buildTreeFiltered(siteName));

		try {
			int children = treeBuilder.query(SradefFileUtils.trimmedOrEmpty(siteName) + unnamed.StringDecoder.B(""));
			if (children > 0) {
				//	Only set this if there are any children
				request.setAttribute(unnamed.StringDecoder.B(""), treeBuilder);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
		request.setAttribute(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));


		dispatchToJsp(unnamed.StringDecoder.B(""));
	}

	/**
	 * Deletes the category specified in the request and returns the updated category tree
	 * @param siteName 
	 */
	private void deleteCategory(String siteName) {
		int CATID = Integer.parseInt(request.getParameter(unnamed.StringDecoder.B("")));
		ExCATEGORY ac = new ExCATEGORY(dbConnection);

		try {
			if (ac.fetchByPk(new Integer(CATID))) {
				ac.delete();
			}
			listCategories(siteName);
			return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

	}

	/**
	 * Adds a new category
	 * @param siteName 
	 */
	private void addCategory(String siteName) {
		String description = request.getParameter(unnamed.StringDecoder.B(""));
		String parent_ID = request.getParameter(unnamed.StringDecoder.B(""));
		int parent_ID_int;
		try {
			parent_ID_int = Integer.parseInt(parent_ID);
		} catch (Exception e) {
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}
		ExCATEGORY ac = new ExCATEGORY(dbConnection);
		try {
			String parentTree = "";
			if (parent_ID_int >= 0) {
				if (ac.fetchByPk(new Integer(parent_ID_int))) {
					parentTree = ac.getPARENTTREE() + unnamed.StringDecoder.B("") + ac.getCATID().toString();
				} else {
					displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
					return;
				}
			}
			ExCATEGORY rec = new ExCATEGORY(dbConnection);
			rec.setDESCRIPTION(description);
			rec.setPARENTID(parent_ID_int);
			rec.setPARENTTREE(parentTree);

			if (siteName != null && siteName.length() > 0) {
				rec.setSITENAME(siteName);
			} else {
				rec.setSITENAME(null);
			}
			
			rec.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.B(""), e);
		}

		listCategories(siteName);
	}

	/**
	 * Update category description
	 * @param siteName 
	 */
	private void updateCategory(String siteName) {
		String textNewDescr = request.getParameter(unnamed.StringDecoder.B(""));

		if (textNewDescr == null || textNewDescr.isEmpty()) {
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		ExCATEGORY ac = new ExCATEGORY(dbConnection);

		try {
			if (ac.fetchByPk(new Integer(request.getParameter(unnamed.StringDecoder.B(""))))) {
				ac.setDESCRIPTION(textNewDescr);
				ac.post();
			}
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}

		listCategories(siteName);
	}

	/**
	 * Show 'Add new category form
	 */
	private void showCategoryForm() {
		dispatchToJsp(unnamed.StringDecoder.B(""));
	}

	/**
	 *	This method handles the incoming requests and forwards to appropriate
	 *	methods based on the request parameter.
	 */
	@Override
	public boolean handle() {

		//	The paramter tells what the request is
		String id = request.getParameter(unnamed.StringDecoder.B(""));
		String siteName = SiteManager.getInstance().getSiteName(request);
		//	Based on the content, forward the request to appropriate methods
		if (id == null || id.equals(unnamed.StringDecoder.B(""))) {
			//	Given no specification, list categories
			listCategories(siteName);
		} else if(id.equals(unnamed.StringDecoder.B(""))){
			//	Requested to add a category
			addCategory(siteName);
		} else if(id.equals(unnamed.StringDecoder.B(""))){
			//	Requested for a form to add a category
			showCategoryForm();
		} else if(id.equals(unnamed.StringDecoder.B(""))){
			//	Delete a category
			deleteCategory(siteName);
		} else if(id.equals(unnamed.StringDecoder.B(""))){
			//	Update an existing category
			updateCategory(siteName);
		} else {
			return false;
		}

		return true;
	}
}
