package com.velronia.commons.gui.table;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;

import javax.swing.JTable;

import unnamed.StringDecoder;

/**
 * A utility class that can be used to print the contents of a JTable on paper.
 * It uses Java printing API.
 */
public class TablePrinter implements Printable {

  private static final int INITIAL_PAGE = 1;

  public static final int PAGE_EXISTS = Printable.PAGE_EXISTS;
  
  public static final int PRINT_DONE = Printable.NO_SUCH_PAGE;
  
  private String title;
  private String subtitle;
  private String footer;
  private Font titleFont;
  private Font subtitleFont;
  private Font footerFont;
  private Font bodyFont;
  private JTable table;
  private boolean zebra;
  private boolean showSubtitle;
  
  private int startColumn;
  private int lastRow;
  private int lastDrawnColumn;
  private int lastColumn;
  private int orientation;
  private int pageNumber;
  private int columnPage;
  private double[] columnWidths;
  private int firstColumn = 0;
  private double cursorY;
  private double continuedY;
  private int startRow = 0;
  PrintListener listener;

  /*
   * Used for setting row heights taking into account the word wrap
   */
  private int[] rowHeights;

  private static final int CELL_PADDING = 5;
  
  /*
   * 0 = next call only reports the page, 1 = next call draws, 2 = all pages drawn
   */
  private int printState;
  
  private int getHeaderHeight(Graphics g) {
    double yPosition = 0.0;
    
    if (showSubtitle) {
      // This size also includes ascent, descent, leading etc
      double titleHeight = g.getFontMetrics(titleFont).getHeight();
      double subtitleHeight = g.getFontMetrics(subtitleFont).getHeight();
      double footerHeight = g.getFontMetrics(footerFont).getHeight();
      
      yPosition = titleHeight + titleHeight + subtitleHeight + footerHeight;
    } else {
      // This size also includes ascent, descent, leading etc
      double titleHeight = g.getFontMetrics(titleFont).getHeight();
      
      yPosition = titleHeight + titleHeight;    
    }
    
    return (int)yPosition;
  }

/**
 * Render a line of text centered horizontally at the top of the page
 * @param g 
 * @param font 
 * @param y 
 * @param pageWidth 
 * @param text 
 */
  private void drawCenteredLine(Graphics g, Font font, double y,
      double pageWidth, String text) {
    FontMetrics metrics = g.getFontMetrics(font);
    double textWidth = metrics.stringWidth(text);
    double fontHeight = metrics.getHeight();
    double x = pageWidth / 2 - textWidth / 2;
    g.setFont(font);
    g.drawString(text, (int)x, (int)fontHeight);
    this.cursorY = (int)(y - (fontHeight + fontHeight));
  }

  private void drawTitleBlock(Graphics g, Font font1, Font font2, String text1,
      String text2, double y) {
    double fontHeight1 = g.getFontMetrics(font1).getHeight();
    double fontHeight2 = g.getFontMetrics(font2).getHeight();
    
    g.setFont(font1);
    g.drawString(text1, 0, (int)(y - cursorY));
    cursorY = (int)(cursorY - fontHeight1);

    g.setFont(font2);
    LineNumberReader lnr = new LineNumberReader(new StringReader(text2));
    int lines = 0;

    String line;
    while (true) {
      try {
        line = lnr.readLine();
        if (line == null) {
          break;
        }
        g.drawString(line, 0, (int)(y - cursorY + (fontHeight2  * lines)));
        lines ++;
      } catch (IOException ioe) {
        // Errors are logged and reading goes on
        LoggingFW.log(40000, this, ioe.getMessage());
      }
    }
    
    cursorY = (int)(cursorY - (fontHeight2  * lines));
  }

  /*
   * Get the height of a line of text.
   */
  private double getFontHeight(Graphics g, Font f) {
    // This size also includes ascent, descent, leading etc
    return g.getFontMetrics(f).getHeight();
  }

  /*
   * Get the ascent of the font.
   */
  private double getFontAscent(Graphics g, Font f) {
    return g.getFontMetrics(f).getAscent();
  }

  /*
   * Get the height of a line of text.
   */
  private double getLineHeight(Graphics g, Font f) {
    return getFontHeight(g, f);
  }

  private void drawColumnHeaders(Graphics g, int columnCount,
      double columnLeft, double lessLineHeight) {
    
    double xPosition = 0.0;

    g.setFont(bodyFont);

    // On the first row page, later column pages start the headers
    // below the space taken by the title block.
    if (pageNumber == 1) {
      if (columnPage > 1) {
        cursorY = lessLineHeight - getHeaderHeight(g);
      }
    }

    /*
     * We run a loop for each column!
     * Okay, but the starting column can vary for subsequent pages
     */
    for (int col = firstColumn; col < columnCount; col++) {      
      columnLeft -= columnWidths[col] + 1;

      if (columnLeft > 0) {

        lastColumn = col;
        
        g.setColor(Color.BLACK);

        g.fillRect((int)xPosition, 
            (int)(lessLineHeight - cursorY + getFontHeight(g, bodyFont) - getFontAscent(g, bodyFont)),
            (int)columnWidths[col], 
            (int)getFontHeight(g, bodyFont) 
            );

        g.setColor(Color.white);

        g.drawString(toText(table.getColumnModel().getColumn(col).getHeaderValue()),
            (int)xPosition, 
            (int)(lessLineHeight - cursorY + getFontHeight(g, bodyFont)) 
            );

        /*
         * One pixel should be kept free between columns
         */
        xPosition += columnWidths[col] + 1;
        g.setColor(Color.black);

        // When the header is also printed
        if (columnPage == 1 && pageNumber == 1) {
          // OK, we know the lowest point where we need to draw the column!
          if (col == columnCount - 1) {
            continuedY = cursorY - getFontHeight(g, bodyFont);
          }
        }
      } else {
        /*
         * We do not have space to print further columns.
         */
        if (columnPage == 1 && pageNumber == 1) {
          continuedY = cursorY - getFontHeight(g, bodyFont);
        }
        
        
        break;
      }
    }

    if (lastColumn == columnCount - 1) {
      firstColumn = 0;
    } else {
      firstColumn = lastColumn + 1;
    }
    
    cursorY -= getFontHeight(g, bodyFont);

    /*
     * One line is left free below the headers
     */
    cursorY -= getLineHeight(g, bodyFont);

  }

  /*
   * Row number is zero based. lessWidth is the x position and
   * furtherReduction the y position of the cell.
   */
  private void drawCell(Graphics g, 
      String text, 
      int cellWidth,
      int cellHeight,
      int furtherReduction,
      int lessWidth,
      int row) {
    /*
     * Wraps a text within a particular width.
     */
    Hashtable<AttributedCharacterIterator.Attribute, Font> map = 
      new Hashtable<AttributedCharacterIterator.Attribute, Font>();
    map.put(TextAttribute.FONT, bodyFont);
    
    if (text == null || text.length()  == 0) {
      text = StringDecoder.decode("");
    }

    AttributedCharacterIterator iterator = 
      new AttributedString(text, map).getIterator();
      

    int start = iterator.getBeginIndex();

    int end = iterator.getEndIndex();
    

    
    /*
     * An object to measure text. Through this object we can get
     * the height of the text, and using that we can calculate the
     * column height.
     */
    LineBreakMeasurer lbm = 
      new LineBreakMeasurer(iterator, ((Graphics2D) g).getFontRenderContext());

    int wrappingWidth = new Dimension(
        cellWidth,
        cellHeight
    ).width;

    float x = lessWidth;
    float y = furtherReduction;

    lbm.setPosition(start);
    
    Color bgColor = Color.WHITE;
    
    if (zebra) {
      if (row == 0 || row % 2 == 0) {
        bgColor = Color.LIGHT_GRAY;
      }
    }
    
    // Draw the background
    g.setColor(bgColor);
    g.fillRect(lessWidth, furtherReduction, cellWidth, rowHeights[row]);
    
    g.setColor(Color.BLACK);

    while (lbm.getPosition() < end) {

      TextLayout layout = lbm.nextLayout(wrappingWidth);
      
      y += layout.getAscent();
            
      layout.draw((Graphics2D) g, x, y); 
           
      y += layout.getDescent() + layout.getLeading();
    }

    
  }
  
  private void drawRows(Graphics g,
      int rowCount,
      int columnCount,
      double columnLeft,
      double lessLineHeight) {
    double xColLeft = columnLeft;
    
    /*
     * Width still available in the current row
     */
    double xPosition = 0.0;

    double bbAscent = getFontHeight(g, bodyFont);

    // Draw column header. This subtracts the lines used for that
    // from cursorY.
    drawColumnHeaders(g,
        columnCount,
        columnLeft,
        lessLineHeight);

    /*
     * The real starting level of rows
     */
    double yPosition = lessLineHeight - cursorY;

    double ancestorCursor = cursorY;
    
    /*
     * If it is the first page, we use continuedY, as the
     * headers are already gone before us, so adding ascent
     * of header row is not fruitful.
     */
    if (pageNumber == 1) {
      ancestorCursor = continuedY;
      yPosition = lessLineHeight - continuedY;
    }
    
    
    g.setFont(bodyFont);
    
    int row = startRow;
    for (;row < rowCount; row++) {
      // Row by row, we keep dropping the cursor from the top of the table
      ancestorCursor -= rowHeights[row];
      
      xPosition = xColLeft;
        
      /*
       * Stop when the space left on the page cannot hold this row.
       */
      if (ancestorCursor > 0 && ancestorCursor > bbAscent &&  ancestorCursor > ancestorCursor - getLineHeight(g, bodyFont)) {
        /*
         * lastRow is used when we draw on subsequent pages
         */
        lastRow = row;
        
        // On the first page, leave room for the column header row
        if (pageNumber == 1 && row == 0) {
          yPosition += getFontHeight(g, bodyFont);
        }

        double xPosition2 = 0.0;
        
        
        // Print the entire row
        for (int col = startColumn;col < columnCount; col++) {
          
          String toText = toText(table.getValueAt(row, col));

          xPosition -= columnWidths[col] + 1;

          if (xPosition > 0) {
            drawCell(g, 
                toText, 
                (int)columnWidths[col],
                0,
                (int)yPosition,
                (int)xPosition2,
                row);
            
            xPosition2 += columnWidths[col] + 1;
            lastDrawnColumn = col;
          } else {
            break;
          }
        }

        yPosition += rowHeights[row];
      } else {
        break;
      }

    }

    drawPageNumber(g, lessLineHeight, pageNumber, columnPage, columnLeft);

    printState = 0;
    
    // End of the page, if we have iterated over the last visible column or row, we reset
    // the pointers
    if (lastDrawnColumn == columnCount - 1 && lastRow == rowCount - 1) {
      printState = 2;
    } else if (lastDrawnColumn == columnCount - 1) {
      startRow = lastRow + 1;
      startColumn = 0;

      pageNumber ++;
      columnPage = 1;  
    } else {
      // We move the starting of the drawing horizontally!
      columnPage ++;    
      startColumn = lastDrawnColumn + 1;
    }
    
    cursorY = lessLineHeight;
  }

  private void drawPageNumber(Graphics g, double lessLineHeight,
      int pageNumber, int columnPage, double columnLeft) {

    getLineHeight(g, bodyFont);

    g.drawString(StringDecoder.decode("") + pageNumber + "" + columnPage,
        (int)Math.round(columnLeft/2), 
        (int)(lessLineHeight + 5)
        );
  }

  private String toText(Object obj) {
    if (obj == null) {
      return StringDecoder.decode("");
    } else {
      return StringDecoder.decode("") + obj.toString() + StringDecoder.decode("");
    }
  }

  /**
   * Print the data within a particular JTable.
   */
  @Override
  public int print(Graphics g, PageFormat pageFormat, int pageIndex) {

    rowHeights = new int[table.getRowCount()];
    computeRowHeights(g);

    Graphics2D g2d = (Graphics2D) g;
    g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    int rowCount = table.getRowCount();
    int columnCount = table.getColumnCount();   

    /*
     * Obtain the printable height and width of the page.
     */
    double paperHeight = pageFormat.getImageableHeight();
    double paperWidth = pageFormat.getImageableWidth();

    // Every other call only reports that the page exists without drawing
    if (printState == 0) {
      printState = 1;
      return PAGE_EXISTS;
    }
    
    if (this.listener != null) {
      listener.onPageStarting(pageNumber * columnPage);
    }
    
    // The anchor point of everything is reduced by the length of a line!
    drawHeader(g2d, paperHeight - getLineHeight(g2d, bodyFont), paperWidth, rowCount, columnCount);
    
    if (printState == 2) {
      if (this.listener != null) {
        listener.onPrintFinished();
      }
      return PRINT_DONE;
    }
    
    return PAGE_EXISTS;
  }

  private void drawHeader(Graphics2D g2d, double ascentorFont,
      double columnLeft, int rowCount, int columnCount) {
    // Draw title
    if (columnPage == 1 && pageNumber == 1) {
      drawCenteredLine(g2d, 
          titleFont,
          ascentorFont,
          columnLeft,
          title);

      /*
       * Draw subtitle only if the specified by the user
       */
      if (showSubtitle) {
        drawTitleBlock(g2d, 
            subtitleFont,
            footerFont,
            subtitle,
            footer,
            ascentorFont);
      }
    }

    drawRows(g2d, rowCount, columnCount, columnLeft, ascentorFont);
  }
  
  /**
   * Constructor
   * @param listener 
   */
  public TablePrinter(PrintListener listener) {
    
    super();
    
    startColumn = 0;
    printState = 0;
    lastRow = 0;
    lastDrawnColumn = 0;
    lastColumn = 0;
    pageNumber = INITIAL_PAGE;
    columnPage = INITIAL_PAGE;
    columnWidths = null;
    cursorY = 0;
    continuedY = 0;
    
    this.listener = listener;
    
  }

  public void configure(JTable table,
    Font titleFont,
    Font subtitleFont,
    Font footerFont,
    Font bodyFont,
    String title,
    String subtitle,
    String footer,
    boolean zebra,
    boolean showSubtitle,
    int orient) {

    this.table = table;
    this.titleFont = titleFont;
    this.subtitleFont = subtitleFont;
    this.footerFont = footerFont;
    this.bodyFont = bodyFont;
    this.title = title;
    this.subtitle = subtitle;
    this.footer = footer;
    this.zebra = zebra;
    this.showSubtitle = showSubtitle;
    this.orientation = orient;

    runPrintJob();
  }

  private void runPrintJob() {
    PrinterJob pj = PrinterJob.getPrinterJob();

    if (listener != null) {
      listener.onPrintStarting();
    }

    try {
      if (pj.printDialog()) {
        
        if (listener != null) {
          listener.onDialogAccepted();
        }
        
        PageFormat pageFormat = pj.defaultPage();
        

        Paper paper = pageFormat.getPaper();

        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableX());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableY());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableWidth());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableHeight());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getWidth());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getHeight());

        paper.setImageableArea(1 * 36,
            1 * 36,
            paper.getWidth() - 2 * 36,
            paper.getHeight() - 2 * 36);

        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableX());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableY());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableWidth());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getImageableHeight());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getWidth());
        LoggingFW.log(10000, this, StringDecoder.decode("")+ paper.getHeight());

        pageFormat.setPaper(paper);

        pageFormat.setOrientation(orientation);

        pj.setPrintable(this, pageFormat);
        pj.print();
      }
    } catch (PrinterException ie) {
      // Printing errors are ignored
    }
  }

  /**
   * Finds out the height necessary to accomodate all the cells
   * within a particular row.
   */
  private void computeRowHeights(Graphics g) {
    if (columnWidths == null) {
      columnWidths = computeColumnWidths(20, bodyFont, g);
    }
    
    
    Hashtable<AttributedCharacterIterator.Attribute, Font> map = 
      new Hashtable<AttributedCharacterIterator.Attribute, Font>();
    map.put(TextAttribute.FONT, bodyFont);    

    double rowHeight = 0;
    
    for (int row = 0; row < rowHeights.length; row ++) {
      for (int col = 0; col < columnWidths.length; col ++) {

        String text = toText(table.getValueAt(row, col));
        
        AttributedCharacterIterator iterator = 
          new AttributedString(text, map).getIterator();
        
        int start = iterator.getBeginIndex();

        int end = iterator.getEndIndex();
        
        LineBreakMeasurer lbm = 
          new LineBreakMeasurer(iterator, 
              new FontRenderContext(null, false, false));

        int wrappingWidth = new Dimension(
            (int)columnWidths[col],
            0
        ).width;

        lbm.setPosition(start);
        
        

        while (lbm.getPosition() < end) {

          TextLayout layout = lbm.nextLayout(wrappingWidth);

          rowHeight += layout.getAscent();

           rowHeight += layout.getDescent() + layout.getLeading();
        }
        
        if (rowHeights[row] < rowHeight) {
          rowHeights[row] = (int)Math.ceil(rowHeight);
        }
        
        rowHeight = 0;
      }
    }
    
  }
  
  private double[] computeColumnWidths(int rowCount, Font bodyFont,
      Graphics g) {
    int columnCount = table.getColumnCount();
    int totalRows = table.getRowCount();
    
    double[] columnWidths = new double[columnCount];

    if (totalRows < rowCount) {
      rowCount = totalRows;
    }
   
    FontMetrics metrics = g.getFontMetrics(bodyFont);
    
    // First we go through the headers
    Object obj = "";
    for (int col = 0; col < columnCount; col++) {
      try {
        obj = table.getColumnModel().getColumn(col).getHeaderValue();
        String text = obj.toString();
        double widthHeader = metrics.stringWidth(text);
        if (columnWidths[col] < widthHeader) {
          columnWidths[col] = widthHeader;
        }
      } catch (NullPointerException npe) {
        // Columns without a header value are skipped
      }
    }
        
    for (int row = 0; row < rowCount; row ++) {
      for (int col = 0; col < columnCount; col ++) {
        double width;
        String text = toText(table.getValueAt(row, col));

        width = metrics.stringWidth(text);
        
        if (columnWidths[col] < width) {
          columnWidths[col] = width;
        }
      }
    }
      
    // We just give some space to print between columns!
    for (int col = 0; col < columnWidths.length; col ++) {
      columnWidths[col] += CELL_PADDING;
      LoggingFW.log(10000, this, StringDecoder.decode("") + col + StringDecoder.decode("") + columnWidths[col]);
    }
    
    return columnWidths;
  }
  
}
