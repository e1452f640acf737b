/*
 * Describes one file-system entry by name, path, size and a directory flag; it is serializable and
 * ordered by compareTo. Both constructors start the flag at true, so plain files need
 * setDirectory(false).
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileEntry  implements Serializable,Comparable<FileEntry> {
   protected String name;
   protected int size;
   protected boolean directory;
   protected String path;

   public FileEntry() {
      directory = true;
   }
   public String getName() {return name;}
   public int getSize() {return size;}
   public boolean isDirectory() {return directory;}
   @Override
   public int compareTo(FileEntry obj) {	   
      // Each side gets a prefix chosen by its directory flag, followed by its name, and the two
      // keys are compared ignoring case. For example, two plain files "b.txt" and "A.txt" share a
      // prefix, so "A.txt" orders first. A null name is concatenated as the text "null".
      String t1 = (this.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode("")) + name;
      String t2 = (obj.isDirectory()  ? StringDecoder.decode("") : StringDecoder.decode("")) + obj.name;
      int x = t1.compareToIgnoreCase(t2);
      return  x;
   }
   public String getPath() {
      return path;
   }
   public FileEntry(String name, String path) {
      this.name   = name;
      this.path   = path;
      this.directory = true;    
   }

   public void setName(String name) {
      this.name = name;
   }


   public void setPath(String path) {
      this.path = path;
   }

   public void setSize(int size) {
      this.size = size;
   }

   public void setDirectory(boolean directory) {
      this.directory = directory;
   }

}
