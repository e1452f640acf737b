/*
 * Holds one ACCESS_LOG row as protected fields with public getters and setters. Every setter also
 * sets dirty, with no check that the value changed; setClean clears the flag and isDirty reports
 * it. clone comes from Object, so a copy shares field references with the original. org_ID has no
 * accessor here.
 */
package com.velronia.wefmanager.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOACCESS_LOG implements Serializable, Cloneable {

  /**
   * Each name and path field has an _LC companion; the importer fills that companion with the
   * lower-cased value.
   */
  protected  String                  DEST_FILE_NAME;

  protected  String                  DEST_FILE_NAME_LC;

  /**
   * Dirty flag to determine if object information has changed
   */
  protected boolean dirty           = false;

  /**
   * The importer builds this from epoch milliseconds in the log record.
   */
  protected  Timestamp               DATE_ADDED;

  protected  String                  SRC_FILE_NAME_LC;

  protected  String                  DEST_FILE_PATH_LC;

  protected  String                  TLF;

  protected  String                  EVENT_STR;

  protected  String                  SOURCE;

  /**
   * This class has no getter or setter for org_ID, so only subclasses and same-package code can
   * reach it.
   */
  protected  Integer                 org_ID;

  protected  String                  DEST_FILE_PATH;

  /**
   * The importer stores here the hashCode of the normalized path plus name. Because the field is
   * an Integer, an unset row holds null.
   */
  protected  Integer                 SRC_HASH;

  protected  Integer                 VER;

  protected  Integer                 ID;

  protected  String                  FILE_TYPE;

  protected  String                  DESCRIP;

  protected  Integer                 DEST_HASH;

  protected  String                  SRC_FILE_PATH_LC;

  protected  String                  SRC_FILE_PATH;

  protected  String                  USER_ID;

  protected  String                  SRC_FILE_NAME;

  protected  String                  IP_ADDRESS;

  /**
   * Setting a value, even the one already held, marks the object dirty.
   */
  public void setDEST_FILE_NAME (String destFileName) {
      this.DEST_FILE_NAME = destFileName;
  	  dirty = true;
  }

  public void setDATE_ADDED (Timestamp dateAdded) {
      this.DATE_ADDED = dateAdded;
  	  dirty = true;
  }

  public Integer getSRC_HASH () {
      return SRC_HASH;
  }

  public String getTLF () {
      return TLF;
  }

  public Integer getDEST_HASH () {
      return DEST_HASH;
  }

  public void setID (Integer iD) {
      this.ID = iD;
  	  dirty = true;
  }

  public void setDEST_HASH (Integer dEST_HASH) {
      this.DEST_HASH = dEST_HASH;
  	  dirty = true;
  }

  public String getSRC_FILE_PATH () {
      return SRC_FILE_PATH;
  }

  public String getSOURCE () {
      return SOURCE;
  }

  public void setSRC_FILE_NAME_LC (String sRC_FILE_NAME_LC) {
      this.SRC_FILE_NAME_LC = sRC_FILE_NAME_LC;
  	  dirty = true;
  }

  public Integer getVER () {
      return VER;
  }

  public void setFILE_TYPE (String fILE_TYPE) {
      this.FILE_TYPE = fILE_TYPE;
  	  dirty = true;
  }

  public String getDEST_FILE_PATH () {
      return DEST_FILE_PATH;
  }

  public void setDEST_FILE_PATH_LC (String dEST_FILE_PATH_LC) {
      this.DEST_FILE_PATH_LC = dEST_FILE_PATH_LC;
  	  dirty = true;
  }

  public void setVER (Integer vER) {
      this.VER = vER;
  	  dirty = true;
  }

  public String getSRC_FILE_NAME () {
      return SRC_FILE_NAME;
  }

  public void setUSER_ID (String uSER_ID) {
      this.USER_ID = uSER_ID;
  	  dirty = true;
  }

  public void setDEST_FILE_NAME_LC (String dEST_FILE_NAME_LC) {
      this.DEST_FILE_NAME_LC = dEST_FILE_NAME_LC;
  	  dirty = true;
  }

  public void setIP_ADDRESS (String iP_ADDRESS) {
      this.IP_ADDRESS = iP_ADDRESS;
  	  dirty = true;
  }

  public String getIP_ADDRESS () {
      return IP_ADDRESS;
  }

  public String getEVENT_STR () {
      return EVENT_STR;
  }

  public void setSRC_FILE_PATH_LC (String sRC_FILE_PATH_LC) {
      this.SRC_FILE_PATH_LC = sRC_FILE_PATH_LC;
  	  dirty = true;
  }

  public void setDEST_FILE_PATH (String dEST_FILE_PATH) {
      this.DEST_FILE_PATH = dEST_FILE_PATH;
  	  dirty = true;
  }

  public String getDEST_FILE_NAME_LC () {
      return DEST_FILE_NAME_LC;
  }

  public void setSRC_HASH (Integer sRC_HASH) {
      this.SRC_HASH = sRC_HASH;
  	  dirty = true;
  }

  public String getFILE_TYPE () {
      return FILE_TYPE;
  }

  public String getSRC_FILE_PATH_LC () {
      return SRC_FILE_PATH_LC;
  }

  /**
   * Clears the flag only; the field values are left as they are.
   */
  public void setClean () {
      dirty = false;
  }

  public void setSRC_FILE_PATH (String sRC_FILE_PATH) {
      this.SRC_FILE_PATH = sRC_FILE_PATH;
  	  dirty = true;
  }

  public void setDESCRIP (String dESCRIP) {
      this.DESCRIP = dESCRIP;
  	  dirty = true;
  }

  public void setSRC_FILE_NAME (String sRC_FILE_NAME) {
      this.SRC_FILE_NAME = sRC_FILE_NAME;
  	  dirty = true;
  }

  public Timestamp getDATE_ADDED () {
      return this.DATE_ADDED;
  }

  /**
   * Shallow copy: the clone shares the same String and Timestamp objects and copies the dirty
   * flag. Timestamp is mutable, so changing one in place shows in both objects.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
      return super.clone();
  }

  public String getUSER_ID () {
      return USER_ID;
  }

  public String getSRC_FILE_NAME_LC () {
      return SRC_FILE_NAME_LC;
  }

  public void setSOURCE (String sOURCE) {
      this.SOURCE = sOURCE;
  	  dirty = true;
  }

  public Integer getID () {
      return ID;
  }

  public void setTLF (String tLF) {
      this.TLF = tLF;
  	  dirty = true;
  }

  public String getDESCRIP () {
      return DESCRIP;
  }

  public String getDEST_FILE_PATH_LC () {
      return DEST_FILE_PATH_LC;
  }

  public String getDEST_FILE_NAME () {
      return DEST_FILE_NAME;
  }

  public void setEVENT_STR (String eVENT_STR) {
      this.EVENT_STR = eVENT_STR;
  	  dirty = true;
  }

  /**
   * Returns true if the fields have been modified.
   */
  public boolean isDirty () {
  	return dirty;
  }
}
