package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class covers the concept of batch of one or more emails waiting to be sent out
 *
 */
public class MailBatch {
  
  public static final int STATE_NONE = 0;
  public static final int STATE_SINGLE = 1;
  public static final int STATE_ITEMS = 2;
  
  private int state = STATE_NONE; 
  
  private List<Attachment> items = null;
  
  /**
   * Constructor
   */
  public MailBatch() {
    
  }

  /**
   * Returns state of this batch. It could be STATE_NONE ( when it is just created), STATE_SINGLE
   * ( when it holds one item - and no more than one item) and STATE_ITEMS when it can hold more than one item
   * 
   * @return the state
   */
  public int getState() {
    return state;
  }

  /**
   * Sets this batch to the supplied state. In case the state is STATE_ITEMS then a new List is created in
   * order to house the items.
   * @param state the state to set
   */
  public void setState(int state) {
    this.state = state;
    
    if( state == STATE_ITEMS ) {
      items = new ArrayList<Attachment>();
    }
  }

  /**
   * Adds a new item. The list of items exists only after the state was set to STATE_ITEMS.
   * @param f
   * @param name
   */
  public void addItem(File f, String name) {
    Attachment a = new Attachment();
    a.setName(name);
    a.setFile(f);

    items.add(a);
  }

  /**
   * @return the files
   */
  public List<Attachment> getItems() {
    return items;
  }

}
