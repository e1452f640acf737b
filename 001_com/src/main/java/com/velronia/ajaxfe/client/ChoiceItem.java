/*
 * Holds one selectable entry as an index, a label and a description in a serializable bean with no
 * validation. The no-argument constructor leaves the index at 0 and both strings null.
 * ItemPickerDialog copies all three fields into a grid row and shows an index of Integer.MAX_VALUE
 * as special text instead of a number.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ChoiceItem implements Serializable{
   private int index;
   private String  label;
   private String  description;

   public ChoiceItem() {
      index = 0 ;
   }

   public ChoiceItem(int index, String label, String description) {
      this.label = label;
      this.description = description;
      this.index = index;      
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getIndex() {
      return index;
   }

   public String getLabel() {
      return label;
   }

   public String getDescription() {
      return description;
   }
}
