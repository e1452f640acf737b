package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**Class loads rows of the database table MAPCATEGORY and keeps each row as an instance of ExMAPCATEGORY, plus
 * the database JDBC connection that was used to retrieve the rows.  This means that the Connection
 * cannot be closed until the MapCategoryList instance is finished being used.
 */


public class MapCategoryList {
    /**Constant flag; always true.*/
    protected final boolean enabled = true;

    /**This points to the current position within the vector of rows.*/
    protected int position;

    /**Database connection.*/

    protected Connection connection;

    /**Holds information retrieved from the database. Each item in the Vector results from a row in the
     * database flattened into an instance of ExMAPCATEGORY.
     */
    protected Vector rows;


    /**This constructor takes the database connection that rows will come from.
     * @param conn the database connection that data is retrieved from.
     */

    public MapCategoryList(Connection conn) {
        connection = conn;
    }

    /**Returns the number of elements currently in the vector.
     * @return the number of elements in the vector, or -1 if nothing was loaded.
     */
    public int count() {
        if(rows == null) {
            return -1;
        }
        else {return rows.size();}
    }

    /**This method points to the last element in the previous query.
     * @return true if anything was loaded; false if not.
     */
    public boolean last() {
        if(rows == null) {return false;}
        else {
            position = rows.size() - 1;
            return true;
        }
    }

    /**This method returns the current instance at the current position in the
     * internal vector of ExMAPCATEGORY instances.  The position can be moved with the last(), first()
     * previous() and next() methods.
     * @return null if nothing was loaded; otherwise the ExMAPCATEGORY
     * that was retrieved from the database associated with the last load event, and pointed to from
     * the position pointer.
     */
    public ExMAPCATEGORY current() {
        if(rows == null) {return null;}
        else{return ((ExMAPCATEGORY)rows.elementAt(position));}
    }


    /**This method attempts to load data into this instance from a database query. This
     * method will erase any previously loaded data from this instance.
     * @param whereClause text appended to the select statement when it is not blank.
     * @throws SQLException if an error occured running the query.
     * @return the number of records added to the vector from the database.
     */
    public int loadWhere(String whereClause) throws SQLException {
        ResultSet rset = null;
        Statement stmt = null;
        String selectString = StringDecoder.decode("");
        if(whereClause.trim().length() > 0) {
            selectString += StringDecoder.decode("") + whereClause;
        }
        try {
            stmt = connection.createStatement();
            rset = stmt.executeQuery(selectString);
            rows = new Vector(100, 100);       // clear what was here.
            ExMAPCATEGORY temp;
            while(rset.next()) {
                temp = new ExMAPCATEGORY(connection);
                temp.fillFromResultSet(rset);
                rows.addElement(temp);
            }
        }
        catch(SQLException ex) {
            throw ex;
        }
        finally {
            // clean up
            try {
                if(stmt != null) {stmt.close();}
                if(rset != null) {rset.close();}
            }
            catch(SQLException sex) {}
        }
        position = 0;
        return rows.size();
    }

    /**Adds the values to the database, and to the back of this instance's internal vector.
     * @param mapkey 
     * @param categoryId 
     * @param catDescr 
     * @param catOrder 
     * @param keyAttribute 
     * @param keyAttributeLabel 
     * @throws SQLException if an error occurs inserting the record.
     * @return true if the insertion succeeded; false if not.
     */
    public boolean add(String mapkey, Integer categoryId, String catDescr, Integer catOrder, String keyAttribute, String keyAttributeLabel) throws SQLException {
        ExMAPCATEGORY temp = new ExMAPCATEGORY(connection);
        if(temp.insert(mapkey, categoryId, catDescr, catOrder, keyAttribute, keyAttributeLabel)) {
            rows.addElement(temp);
            return true;
        }
        else {return false;}
    }

    /**This method points to the previous element in the previous query.
     * @return true if the position moved; false if not.
     */
    public boolean previous() {
        if(rows == null) {return false;}
        else if(position > 0){
            position--;
            return true;
        }
        else {return false;}
    }

    /**This method points to the first element in the previous query.
     * @return true if anything was loaded; false if not.
     */
    public boolean first() {
        if(rows == null) {return false;}
        else {
            position = 0;
            return true;
        }
    }


    /**This method points to the next element in the previous query.
     * @return true if the position moved; false if not.
     */
    public boolean next() {
        if(rows == null) {return false;}
        else if(position < rows.size() - 1){
            position++;
            return true;
        }
        else {return false;}
    }

    /**Calls the method 'loadWhere(...)' with "" as it's parameter.
     * @return the number of records added to the vector from the database.
     * @throws SQLException
     */
    public int load() throws SQLException {return loadWhere("");}
}
