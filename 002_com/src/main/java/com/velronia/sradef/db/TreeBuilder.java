/*
 * Renders a category hierarchy as one string by depth-first recursion. buildTree and
 * buildTreeFiltered seed a buffer with a decoded prefix and call appendChildren from parent -1 at
 * level 0. buildTreeFiltered passes -2 as the selected id. For each child of a parent,
 * appendChildren writes its id, a marker when the id equals the selected id, indentation and the
 * second column, then recurses into that child. A SQLException is logged and yields an empty
 * string.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TreeBuilder extends CategoryList
{	
	public String buildTreeFiltered(String historyFilter)
	{		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));			return appendChildren(sb, -1, 0, -2, historyFilter).toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
		}
		
		return "";
	}

	public String buildTree(int selectedCategoryId, String filter)
	{		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));			return appendChildren(sb, -1, 0, selectedCategoryId, filter).toString();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
		}
		
		return "";
	}
	
	public TreeBuilder(Connection connection) {
		super(connection);
	}

	
	/**
	 * Repeats one decoded fragment howManyTimes to build the indent. Zero or a negative count
	 * gives an empty string.
	 */
	private String repeat(int howManyTimes)
	{
		StringBuffer sb = new StringBuffer();
		
		for(int i = 1; i <= howManyTimes; i++){
			sb.append(StringDecoder.decode(""));}
		
		return sb.toString();
	}
	
	private StringBuffer appendChildren(StringBuffer doc, int parent, int tabLevel, int selectedCategoryId, String filter) throws SQLException
	{
		// Each recursion level opens its own Statement and keeps it open while its children are
		// processed.
		Statement stmt = connection.createStatement();
		ResultSet rs;

		String sample = null;
		// StaticConfig decides the query shape. In host-based mode the parent id is wrapped in
		// fragments, plus the filter when one is non-empty. Otherwise only the parent id is
		// appended.
		if(StaticConfig.getInstance().isHostBased())
		{
			if(filter != null && filter.length() != 0)
				sample = StringDecoder.decode("") + parent + StringDecoder.decode("") + filter + StringDecoder.decode("");
			else
				sample = StringDecoder.decode("") + parent + StringDecoder.decode("");
		}
		else
			sample = StringDecoder.decode("") + parent;
		
		rs = stmt.executeQuery(sample);
		// The indent is computed once per level, so every sibling at this level gets the same
		// prefix.
		String repeatString = repeat(tabLevel);
		
		
		while (rs.next())
		{
			// The first column is parsed as the integer id, which is compared with the selected id
			// and becomes the parent for the next level.
			int elementId = Integer.parseInt(rs.getString(1));
			String selectedSpecification = "";
			if (elementId == selectedCategoryId)
				selectedSpecification = StringDecoder.decode("");
	
			doc.append(StringDecoder.decode("") + elementId + selectedSpecification + StringDecoder.decode("") + repeatString + rs.getString(2));
			// tabLevel is raised for the recursive call and lowered afterwards, so each sibling's
			// children start one level deeper than this one. For example, at level 0 a child is
			// written unindented, and its children are written at level 1.
			tabLevel++;
			// Children of this element are listed one level deeper
			appendChildren(doc, Integer.parseInt(rs.getString(1)), tabLevel, selectedCategoryId, filter);
			tabLevel--;
		}

		rs.close();
		stmt.close();

		return doc;
	}
}
