/*
 * Reports a file's byte size and, for image files, its pixel width and height, reading them from
 * disk only when a getter first finds the NOT_LOADED marker. loadMetadata fills all three fields
 * at once, or stores a negative status code when the file is missing, is not an image by its name
 * ending, or fails to read. The label and text methods turn those codes into display strings, and
 * getThumbnailSize builds scaled attributes from the dimensions. A setter that stores any value
 * other than NOT_LOADED stops the lazy load for that field.
 */
package com.velronia.sradef.model;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

/**
 * Size and image dimensions of a file, loaded lazily on first access.
 */
public class FileInfo {

     /**
      * Status codes stored in width, height and fileSize; all are negative, so they stay apart
      * from real sizes, which are zero or more.
      */
     public static final int NOT_IMAGE = -4;
     public static final int NOT_FOUND = -3;
     public static final int NOT_LOADED = -2;
     public static final int LOAD_ERROR = -1;
     private String path;
     private int width;
     private int height = NOT_LOADED;
     private String contentType;
     private String title;
     private long fileSize;

     /**
      * Fills width, height and fileSize together. If the image header check fails, the three
      * fields keep NOT_LOADED, so each later getter call reads the file again.
      */
     private void loadMetadata() {
          File file = new File(path);

          if (!file.exists()) {

               height=NOT_FOUND;
               width=NOT_FOUND;
               fileSize = NOT_FOUND;

               return;
          }

          // The file counts as an image only if its lowercased name ends with one of five
          // suffixes; any other file gets NOT_IMAGE dimensions but its real byte length.
          if (!file.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
               !file.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
               !file.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
               !file.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
               !file.getName().toLowerCase().endsWith(StringDecoder.decode(""))) {
               height=NOT_IMAGE;
               width=NOT_IMAGE;
               this.fileSize=file.length();
               return;
          }

          ImageInfo ps = new ImageInfo();
          try {
               FileInputStream fis = new FileInputStream(file);
               ps.setInput(fis);

               if (ps.check()) {
                    height = ps.getHeight();
                    width = ps.getWidth();
                    this.fileSize=file.length();
               }

               fis.close();

          } catch (FileNotFoundException fnfe) {
               // Both failure paths set all three fields to LOAD_ERROR, which stops later lazy
               // loads; only the log level differs.
               LoggingFW.log(30000, this, StringDecoder.decode("")+path+StringDecoder.decode("")+fnfe.getMessage());
               height = LOAD_ERROR;
               width = LOAD_ERROR;
               fileSize=LOAD_ERROR;

          } catch (Exception e) {
               LoggingFW.log(40000, this, StringDecoder.decode("")+path+StringDecoder.decode("")+e.getMessage());
               height = LOAD_ERROR;
               width = LOAD_ERROR;
               fileSize=LOAD_ERROR;
          }
     }

     /**
      * Height is already NOT_LOADED from its field initializer, so all three values start unloaded
      * and are read on first use.
      */
     public FileInfo(String path) {
          this.width = NOT_LOADED;
          this.fileSize = NOT_LOADED;
          this.path = path;
     }

     public String getPath() {
          return path;
     }

     public void setPath(String path) {
          this.path = path;
     }

     public String getTitle() {
          return title;
     }

     public void setTitle(String title) {
          this.title = title;
     }

     public int getWidth() {
          if (width == NOT_LOADED) {
               loadMetadata();
          }

          return this.width;
     }

     public void setWidth(int width) {
          this.width = width;
     }

     public int getHeight() {
          if (height == NOT_LOADED) {
               loadMetadata();
          }

          return this.height;
     }

     public void setHeight(int height) {
          this.height = height;
     }

     public String getContentType() {
          return contentType;
     }

     public void setContentType(String contentType) {
          this.contentType = contentType;
     }

     public long getFileSize() {
          if (fileSize == NOT_LOADED) {
               loadMetadata();
          }
          return fileSize;
     }

     public void setFileSize(long fileSize) {
          this.fileSize = fileSize;
     }

     public String getFileSizeText() {
          if (fileSize == NOT_LOADED) {
               loadMetadata();
          }

          // Missing and unloaded sizes share one text and LOAD_ERROR gets another; any other
          // value, including zero, is formatted as a byte count.
          if (fileSize==NOT_IMAGE || fileSize==NOT_FOUND || fileSize==NOT_LOADED) {
               return StringDecoder.decode("");
          }
          else if (fileSize == LOAD_ERROR) {
               return StringDecoder.decode("");
          }
          else {
               return FileUtil2.formatSize(fileSize);
          }
     }


    /**
     * Returns the height and width attributes, scaled down when their product
     * reaches the given limit.
     */
     public String getThumbnailSize(int bufferSize) {
          // Both getters may call loadMetadata, so building a thumbnail size can read the file.
          int h = getHeight();
          int w = getWidth();

          // Any status code or a zero dimension yields an empty string, so no attributes are
          // emitted.
          if (h <=0 || w <=0) {
              return "";
          }

          String original = StringDecoder.decode("")+h+StringDecoder.decode("")+w+StringDecoder.decode("");

          // A limit of zero or less turns scaling off.
          if (bufferSize <=0) {
              return original;
          }

          if (h * w < bufferSize) {
              return original;
          }
          else {
              // Each side is divided by the whole area ratio, not its square root. Example: h=200,
              // w=100, bufferSize=10000 gives ratio 2.0 and sides 100 and 50, an area of 5000.
              double reductionRatio = (double)(h * w) / bufferSize;

              return StringDecoder.decode("")+ (int)(h / reductionRatio) +StringDecoder.decode("")+(int)(w / reductionRatio)+StringDecoder.decode("");
          }
     }


     public String getFileName() {
          File f=new File(path);
          return f.getName();
     }



     public String getWidthLabel() {
          // getWidth() is evaluated first, so the field is loaded before the plain field
          // comparisons that follow it.
          if (getWidth() == NOT_IMAGE || width==NOT_FOUND || width==NOT_LOADED) {
               return StringDecoder.decode("");
          }
          else if (width == LOAD_ERROR) {
               return StringDecoder.decode("");
          }
          else {
               return width+StringDecoder.decode("");
          }

     }

     public String getHeightLabel() {
          // Same load-then-compare order as getWidthLabel, applied to the height field.
          if (getHeight() == NOT_IMAGE || height==NOT_FOUND || height==NOT_LOADED) {
               return StringDecoder.decode("");
          }
          else if (height == LOAD_ERROR) {
               return StringDecoder.decode("");
          }
          else {
               return height+StringDecoder.decode("");
          }

     }
}
