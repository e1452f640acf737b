/*
 * Renders a tree of database rows as one string by depth-first recursion. appendHierarchy queries
 * the children of a parent id and appends each row, indented one unit per level. It then recurses
 * into that row's children before moving to the next sibling. Both buildHierarchy overloads start
 * at parent id -1 and level 0, and return an empty string after logging if a query throws
 * SQLException. The query shape depends on ServerConfig.isAuthRequired and on whether a filter is
 * given. A row whose id equals the requested taxonomy id gets an extra marker.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.velronia.sradef.config.ServerConfig;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class HierarchyBuilder extends RecordCursor {
    private StringBuffer appendHierarchy(StringBuffer sb, int pid, int level, int taxonomyID, String filter) throws SQLException {
        String query;
        Statement statement = connection.createStatement();
        boolean wildCardRequired = ServerConfig.getInstance().isAuthRequired();
        if (wildCardRequired) {
            // A null or empty filter gets the same query as the unfiltered form of this branch.
            // Otherwise the filter text is concatenated into the query.
            if (filter == null || filter.length() == 0) {
                query = StringDecoder.decode("") + pid
                        + StringDecoder.decode("");
            } else {
                query = StringDecoder.decode("") + pid
                        + StringDecoder.decode("") + filter
                        + StringDecoder.decode("");
            }
        } else {
            query = StringDecoder.decode("") + pid;
        }
        ResultSet rs1 = statement.executeQuery(query);
        String indent = indent(level);
        while (rs1.next()) {
            // The first column is read as a string and parsed. A non-numeric id throws
            // NumberFormatException, which the buildHierarchy callers do not catch.
            int id = Integer.parseInt(rs1.getString(1));
            // Mark the row matching the requested taxonomyID
            String selectedFlag = "";
            if (id == taxonomyID) {
                selectedFlag = StringDecoder.decode("");
            }
            sb.append(StringDecoder.decode("") + id + selectedFlag
                    + StringDecoder.decode("") + indent + rs1.getString(2));
            // Recursion runs while rs1 is still open, so each level of depth holds its own
            // Statement and ResultSet until its children are done.
            appendHierarchy(sb, Integer.parseInt(rs1.getString(1)), level + 1, taxonomyID, filter);
        }
        rs1.close();
        statement.close();
        return sb;
    }

    /**
     * Returns the decoded indent unit repeated indent times. Zero or a negative count gives an
     * empty string.
     */
    private String indent(int indent) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= indent; i++) {
            sb.append(StringDecoder.decode(""));
        }
        return sb.toString();
    }

    /**
     * Builds hierarchy without selecting any item
     */
    public String buildHierarchy(String folderIds) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(StringDecoder.decode(""));
            // Passes -2 as taxonomyID, so a row is marked only if its id is -2.
            sb = appendHierarchy(sb, -1, 0, -2, folderIds);
            return sb.toString();
        } catch (SQLException x) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), x);
            return "";
        }
    }

    /**
     * Builds hierarchy and ensures the item with specified taxonomyID is selected
     */
    public String buildHierarchy(int taxonomyID, String folderIds) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(StringDecoder.decode(""));
            sb = appendHierarchy(sb, -1, 0, taxonomyID, folderIds);
            return sb.toString();
        } catch (SQLException x) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), x);
            return "";
        }
    }
    public HierarchyBuilder(Connection connection) {
        super(connection);
    }
}
