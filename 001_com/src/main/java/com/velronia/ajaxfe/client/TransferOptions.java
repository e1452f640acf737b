/*
 * Holds a folder, a label and a mode in public fields. The mode starts at MODE_SINGLE (1), and
 * nothing restricts it to the two constants.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class TransferOptions implements Serializable{
   public static final int MODE_SINGLE   = 1;
   public static final int MODE_MULTIPLE = 2;
   public String folder;
   public String label;
   public int mode;


   public TransferOptions() {
      mode = MODE_SINGLE;
   }
}
