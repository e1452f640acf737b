/*
 * Holds one row's values as a serializable bean. Each setter flags the object dirty, so callers
 * can spot unsaved changes and reset the flag with clearDirty.
 */
package com.velronia.sradef.records;

public class Record2 implements java.io.Serializable, Cloneable{
  protected java.lang.String name;
  protected java.lang.String address;
  protected java.lang.Integer rank;
  protected java.lang.Integer sequence;
  protected java.lang.String title;
  protected java.lang.String url;
  protected java.sql.Timestamp createdDate;
  protected java.lang.Integer priority;
  /**
   * True after any setter runs; only the constructor and clearDirty set it back to false.
   */
  protected boolean dirty;
  protected java.lang.Integer version;
  protected java.sql.Timestamp modifiedDate;
  protected java.lang.String description;
  protected java.lang.String owner;
  protected java.lang.String comment;

  public Record2() {
    super();
    // A new object starts clean even though every other field is null.
    dirty = false;

  }

  public boolean isDirty(){return dirty;}

  public void setSequence(java.lang.Integer sequence){
    this.sequence = sequence;
    dirty = true;
  }

  /**
   * Call this once the values are persisted, because no setter clears the flag.
   */
  public void clearDirty(){ dirty = false;}


  public java.lang.String getName() {
    return name;
  }

  public void setModifiedDate(java.sql.Timestamp modifiedDate){
    this.modifiedDate = modifiedDate;
    dirty = true;
  }


  /**
   * Despite its parameter name, this stores into comment, which getComment returns, and does not
   * change what getDescription returns.
   */
  public void setComment(java.lang.String description) {
    this.comment = description;
    dirty = true;
  }

  public java.lang.String getDescription() {
    return description;
  }

  public void setUrl(java.lang.String url) {
    this.url = url;
    dirty = true;
  }

  public java.lang.String getUrl() {
    return url;
  }

  public java.lang.Integer getRank() {
    return rank;
  }


  public void setRank(java.lang.Integer rank) {
    this.rank = rank;
    dirty = true;
  }

  public void setVersion(java.lang.Integer version) {
    this.version = version;
    dirty = true;
  }


  public java.lang.String getTitle() {
    return title;
  }

  public java.lang.String getOwner() {
    return owner;
  }



  public java.sql.Timestamp getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(java.sql.Timestamp createdDate) {
    this.createdDate = createdDate;
    dirty = true;
  }



  public void setName(java.lang.String name) {
    this.name = name;
    dirty = true;
    return;
  }




  public java.lang.String getComment() {
    return comment;
  }


  public java.sql.Timestamp getModifiedDate() {
    return modifiedDate;
  }


  public java.lang.Integer getSequence() {
    return sequence;
  }

  public void setOwner(java.lang.String owner) {
    this.owner = owner;
    dirty = true;
    return;
  }

  /**
   * Stores into description, the field that getDescription returns; setComment leaves that field
   * alone.
   */
  public void setComment2(java.lang.String comment){
    this.description = comment;
    dirty = true;
    return;
  }

  public void setTitle(java.lang.String title) {
    this.title = title;
    dirty = true;
    return;
  }

  /**
   * Object.clone copies fields shallowly, so the copy shares the same Timestamp objects and keeps
   * the current dirty flag.
   */
  public Object clone() throws CloneNotSupportedException{
    return super.clone();
  }


  public java.lang.String getAddress() {
    return address;
  }

  public java.lang.Integer getVersion() {
    return version;
  }

  public void setAddress(java.lang.String address) {
    this.address = address;
    dirty = true;
    return;
  }

}
