package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Displays the category tree of a requested category.
 */
public class DisplayCategories extends RequestHelper {

	/**
	 * Constructor
	 */
	public DisplayCategories() {
		super();
	}

	/**
	 * Displays and manages the given parent category.
	 * 
	 * @param catObj
	 * @param operation
	 */
	private void listCategoryTree(ExCATEGORY catObj, int operation, String siteName, String categoryText) {
		//	Get the list of categories to be displayed
		/*
		 * If specific category was requested and it could not be found, do not
		 * continue.
		 */
		ArrayList toBeDisplayed = new ArrayList(100);
		if ((catObj == null) && (categoryText != null && categoryText.length() > 0)) {
			request.setAttribute(unnamed.StringDecoder.B(""), toBeDisplayed);
			request.setAttribute(unnamed.StringDecoder.B(""), "");
			dispatchToJsp(unnamed.StringDecoder.B(""));
			return;
		}

		SradefFileUtils sradef = new SradefFileUtils();
		if (!sradef.collectCategoryNodes(dbConnection, toBeDisplayed, catObj, operation, siteName, categoryText)) {
			displayInternalServerError();
			return;
		}

		if (catObj != null) {
			request.setAttribute(unnamed.StringDecoder.B(""), catObj.getDESCRIPTION());
		} else {
			request.setAttribute(unnamed.StringDecoder.B(""), "");
		}

		request.setAttribute(unnamed.StringDecoder.B(""), toBeDisplayed);

		String tree = sradef.renderCategoryTree(dbConnection, catObj, categoryText, siteName);
		request.setAttribute(unnamed.StringDecoder.B(""), tree);
		

		dispatchToJsp(unnamed.StringDecoder.B(""));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.servlet.helper.RequestHelper#handle()
	 */
	@Override
	public boolean handle() {

		String categoryText = request.getParameter(unnamed.StringDecoder.B(""));

		String operText = request.getParameter(unnamed.StringDecoder.B(""));

		if (operText == null) {
			operText = unnamed.StringDecoder.B("");
		}

		/*
		 * NOTE: the operText here is the numeric operation code.
		 */
		showCategories(categoryText, operText);

		return true;
	}

	/**
	 * Parses the operation code, looks up the requested category and lists its tree.
	 * 
	 * @param categoryText The category ID or name.
	 * @param operText The numeric operation code.
	 */
	private void showCategories(String categoryText, String operText) {
		//	Parse the operation code
		
		int operation;
		try {
			operation = Integer.parseInt(operText);
		} catch (NumberFormatException nfe) {
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		if (categoryText == null) {
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}

		//	Get the parent category
		ExCATEGORY parent = null;
		String siteName = null;
		//	Get site name
		if (StaticConfig.getInstance().isHostBased()) {
			siteName = SiteManager.getInstance().getSiteName(request);
			if(siteName.length() == 0){
				siteName = null;
			}
		}

		try {
			int categoryId = Integer.parseInt(categoryText);
			parent = new ExCATEGORY(dbConnection);
			if (!parent.fetchByPk(categoryId)) {
				parent = null;	//	Invalid ID
			}
		} catch (NumberFormatException nfe) {
			//	This should be a category name
			
			parent = new SradefFileUtils().findCategory(dbConnection, categoryText, siteName);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

		listCategoryTree(parent, operation, siteName, categoryText);

		return;
	}

	//	End of the class
}
