package com.velronia.gui.grid;

import com.velronia.logging.Logger2;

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

public class TablePrinter implements Printable {

  // State variables used to keep track of the state
  int startRow = 0;
  int startColumn = 0;
  int printState = 0;
  int currentRow = 0;
  int lastPrintedColumn = 0;
  int currentColumn = 0;
  int horizontalPage = 1;
  int verticalPage = 1;

  // Defines padding to be added to column width
  private static final int CELL_PADDING = 5;

  // Flag that controls whether rows are to be printed with zebra stripes
  // i.e. alternating shades of white and gray
  private boolean zebraStripes;

  public static final int NO_SUCH_PAGE = 1;
  public static final int PAGE_EXISTS = 0;

  private Font titleFont;
  private Font subtitleFont;
  private Font footerFont;
  private Font bodyFont;

  private int[] rowHeights; // Stores heights in pixels for each row
  private double[] columnWidths = null; // Stores widths in pixels for each column

  private int orientation; // LANDSCAPE|PORTRAIT

  private double yOffset = 0, headerBottomY = 0;

  private int firstColumn = 0;

  TableActionHandler actionHandler;

  private static final int UNIT = 1;

  private String title;
  private String subtitle;
  private String footer;
  private JTable table;
  private boolean showFooter;

  // ////////////////////////////////////////////////////////////////////
  // Name: drawWrappedText
  // Description: This utility function is called to draw the text of a
  // single cell, wrapping it onto further lines when it does not fit
  // into the column width.
  // ////////////////////////////////////////////////////////////////////

  private void drawWrappedText(Graphics g, String text, int width, int height, int y, int x, int rowNum) {

    int startIndex, endIndex, tlx, tly;
    float lineWidth, dy;

    lineWidth = (float) width;

    tlx = x;
    tly = y;

    Hashtable map = new Hashtable();
    map.put(TextAttribute.FONT, bodyFont);

    // Substitute a default text if the cell is null or empty
    if (text == null || text.length() == 0) {
      text = StringDecoder.decode("");
    }

    AttributedString aString = new AttributedString(text, map);
    AttributedCharacterIterator iterator = aString.getIterator();
    startIndex = iterator.getBeginIndex();
    endIndex = iterator.getEndIndex();

    FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();
    LineBreakMeasurer measurer = new LineBreakMeasurer(iterator, frc);
    TextLayout layout = null;
    Dimension area = new Dimension((int) lineWidth, height);
    dy = tly;
    float wrappingWidth = area.width;

    measurer.setPosition(startIndex);

    // Paint background of cell according to appropriate Zebra Stripe pattern
    g.setColor(Color.WHITE);
    if (zebraStripes) {
      if (rowNum == 0 || (rowNum % 2 == 0)) {
        g.setColor(Color.LIGHT_GRAY);
      }
    }
    g.fillRect(x, y, width, rowHeights[rowNum]);

    g.setColor(Color.BLACK);
    while (measurer.getPosition() < endIndex) {
      layout = measurer.nextLayout(wrappingWidth);
      dy += layout.getAscent();

      layout.draw((Graphics2D) g, tlx, dy);
      dy += layout.getDescent() + layout.getLeading();
    }

  }

  // Prints the header row and as many rows and columns as fit on the page,
  // then advances the paging state for the next page.
  private void printRowsOnPage(Graphics g, int rows, int cols, double pageWidth, double pageHeight) {
    double remainingWidth = pageWidth;
    double xOffset = 0;
    int rowH;
    double usableHeight;
    double spaceRemaining;
    double fontHeight = fontHeight(g, bodyFont);
    Object val;

    // Draw Header Row on the Page
    drawHeaderRow(g, cols, remainingWidth, pageHeight);

    // Position vertically after Header
    spaceRemaining = pageHeight - yOffset;
    usableHeight = yOffset;
    // On the first horizontal page, rows start below the recorded header
    // position
    if (horizontalPage == 1) {
      usableHeight = headerBottomY;
      spaceRemaining = pageHeight - headerBottomY;
    }

    // Draw table on Page
    g.setFont(bodyFont);
    int k;
    // Start from the row number we left last time
    for (k = startRow; k < rows; k++) {
      rowH = rowHeights[k];
      usableHeight = usableHeight - rowH;
      remainingWidth = pageWidth;

      if (usableHeight > 0) {
        // This additional check ensures that we have at least enough room
        // for an entire row of text to be printed out as yet another
        // check that we have enough space left for a line to be printed out
        if ((usableHeight > fontHeight) && (usableHeight > usableHeight - lineHeight(g, bodyFont))) {
          currentRow = k;

          // If we are on first page of a horizontal page and its first row,
          if (horizontalPage == 1 && k == 0) {
            spaceRemaining += lineHeight(g, bodyFont);
          }

          // Print as many columns of this row as fit on the page
          xOffset = 0;
          for (int i = startColumn; i < cols; i++) {
            String text = "";
            val = table.getValueAt(k, i);
            text = toText(val);
            remainingWidth -= (columnWidths[i] + UNIT);
            if (remainingWidth > 0) {
              // Draw one cell to paint
              drawWrappedText(g, text, (int) columnWidths[i], 0, (int) spaceRemaining, (int) xOffset, k);
              xOffset += columnWidths[i] + UNIT;
              lastPrintedColumn = i;
            } else {
              // If cell does not fit on screen, do the next row, if any
              break;
            }
          }

          spaceRemaining += rowHeights[k];
        } else {
          break;
        }
      } else {
        break;
      }

    }
    printState = TablePrinter.PAGE_EXISTS;
    drawPageNumber(g, pageHeight, horizontalPage, verticalPage, pageWidth);

    // If the last printed column number, and the row number are equal to
    // the total number of rows and the total number of columns,
    // then the table's printing job is now finished and now nothing further
    // needs to be printed
    if (lastPrintedColumn == cols - 1 && currentRow == rows - 1) {
      printState = 2; // Whole table has been printed
    } else if (lastPrintedColumn == cols - 1) {
      // This means that we have exhausted all the columns and are now in a
      // loop where we are printing out rows in the last chunk

      startRow = currentRow + 1; // Start from next row, next time
      startColumn = 0; // Always start from first column
      horizontalPage += 1;
      verticalPage = 1;
    } else {
      verticalPage += 1;
      startColumn = lastPrintedColumn + 1;
    }

    yOffset = pageHeight;

  }

  @Override
  public int print(Graphics gr, PageFormat pf, int pageIndex) {
    // Recompute row heights for the current graphics context
    rowHeights = new int[table.getRowCount()];
    computeRowHeights(gr);

    Graphics2D g = (Graphics2D) gr;
    g.translate(pf.getImageableX(), pf.getImageableY());
    int rows = table.getRowCount();
    int cols = table.getColumnCount();
    double pageHeight = pf.getImageableHeight();
    double pageWidth = pf.getImageableWidth();

    // The first call for a page only advances the state
    if (printState == PAGE_EXISTS) {
      printState = NO_SUCH_PAGE;
      return PAGE_EXISTS;
    }

    if (actionHandler != null) {
      actionHandler.onRowSelected(horizontalPage * verticalPage);
    }

    // Draw Page Header, Page headers etc.
    drawPageHeader(g, pageHeight - lineHeight(g, bodyFont), pageWidth, rows, cols);

    if (printState == 2) {
      if (actionHandler != null) {
        actionHandler.copySelection();
      }
      return NO_SUCH_PAGE;
    }

    return PAGE_EXISTS;
  }

  public void configure(JTable table, Font titleFont, Font subtitleFont, Font footerFont, Font bodyFont, String title, String subtitle, String footer, boolean zebraStripes, boolean printFooter, int orientation) {
    this.table = table;
    this.titleFont = titleFont;
    this.subtitleFont = subtitleFont;
    this.footerFont = footerFont;
    this.bodyFont = bodyFont;
    this.title = title;
    this.subtitle = subtitle;
    this.footer = footer;
    this.zebraStripes = zebraStripes;
    this.showFooter = printFooter;
    this.orientation = orientation;

    showPrintDialog();

  }

  // Draws the subtitle followed by the footer lines below the title
  private void drawTitleBlock(Graphics gr, Font hFont, Font fFont, String subtitle, String footer, double pageHeight) {
    int h;
    int f;

    h = (int) fontHeight(gr, hFont);
    f = (int) fontHeight(gr, fFont);

    gr.setFont(hFont);
    gr.drawString(subtitle, 0, (int) (pageHeight - yOffset));
    yOffset = (int) (yOffset - (h));
    gr.setFont(fFont);
    int lineCount = 0;
    String theFooter = footer;

    // If there is a CR-LF in the footer, then break up
    // the footer and print it on multiple lines
    LineNumberReader lnr = new LineNumberReader(new StringReader(theFooter));
    while (true) {
      try {
        if ((theFooter = lnr.readLine()) == null) {
          break;
        }
        gr.drawString(theFooter, 0, (int) (pageHeight - yOffset + (f * lineCount)));
        lineCount += 1;
      } catch (IOException e) {
        Logger2.log(40000, this, e.getMessage());
      }
    }
    yOffset = (int) (yOffset - (f * lineCount));
  }

  private void computeRowHeights(Graphics g) {
    if (columnWidths == null) {
      columnWidths = computeColumnWidths(20, bodyFont, g);
    }

    // Compute Row heights for all rows
    Hashtable map = new Hashtable();
    map.put(TextAttribute.FONT, bodyFont);
    double maxRowHeightSoFar = 0;

    for (int rowNum = 0; rowNum < rowHeights.length; rowNum++) {
      for (int i = 0; i < columnWidths.length; i++) {

        // For each cell, check how much height it will need to be displayed
        String text = toText(table.getValueAt(rowNum, i));

        AttributedString aString = new AttributedString(text, map);
        AttributedCharacterIterator ii = aString.getIterator();
        int startIndex = ii.getBeginIndex();
        int endIndex = ii.getEndIndex();
        double y = 0;
        FontRenderContext frc = new FontRenderContext(null, false, false);
        LineBreakMeasurer lbm = new LineBreakMeasurer(ii, frc);

        Dimension area = new Dimension((int) columnWidths[i], 0);
        TextLayout layout = null;
        float wrappingWidth = area.width;

        lbm.setPosition(startIndex);

        while (lbm.getPosition() < endIndex) {
          layout = lbm.nextLayout(wrappingWidth);
          y += layout.getAscent();
          y += layout.getDescent() + layout.getLeading();
        }
        if (maxRowHeightSoFar < y)
          maxRowHeightSoFar = y;

        if (rowHeights[rowNum] < maxRowHeightSoFar) {
          rowHeights[rowNum] = (int) Math.ceil(maxRowHeightSoFar);
        }
        maxRowHeightSoFar = 0;

      }
    }

  }

  private String toText(Object val) {
    if (val == null) {
      return StringDecoder.decode("");
    } else {
      return StringDecoder.decode("") + val.toString() + StringDecoder.decode("");
    }
  }

  private double lineHeight(Graphics g, Font fn) {
    return fontHeight(g, fn);
  }

  private double fontHeight(Graphics g, Font fn) {
    return g.getFontMetrics(fn).getHeight();
  }

  private double fontAscent(Graphics g, Font fn) {
    return g.getFontMetrics(fn).getAscent();
  }

  private int headerHeight(Graphics g) {
    int y = 0;

    y = (int) fontHeight(g, titleFont); // Title
    if (showFooter) {
      y = y + (int) fontHeight(g, titleFont); // Title
      y = y + (int) fontHeight(g, subtitleFont); // Subtitle
      y = y + (int) fontHeight(g, footerFont); // Footer
    } else {
      y = y + (int) fontHeight(g, titleFont); // Title
    }

    return y;
  }

  private double[] computeColumnWidths(int maxRows, Font fn, Graphics g) {
    int cols = table.getColumnCount();
    int rows = table.getRowCount();
    double[] columnWidths = new double[cols];
    if (rows < maxRows) {
      maxRows = rows;
    }
    FontMetrics fm = g.getFontMetrics(fn);
    String s = "";
    Object obj = null;
    for (int i = 0; i < cols; i++) {
      try {
        obj = table.getColumnModel().getColumn(i).getHeaderValue();
        s = obj.toString();
        if (columnWidths[i] < fm.stringWidth(s)) {
          columnWidths[i] = fm.stringWidth(s);
        }
      } catch (NullPointerException ex) {
      }
    }

    for (int k = 0; k < maxRows; k++) {
      for (int i = 0; i < cols; i++) {
        obj = table.getValueAt(k, i);
        s = toText(obj);
        if (columnWidths[i] < fm.stringWidth(s)) {
          columnWidths[i] = fm.stringWidth(s);
        }
      }
    }

    for (int i = 0; i < columnWidths.length; i++) {
      columnWidths[i] = columnWidths[i] + CELL_PADDING;
      Logger2.log(10000, this, StringDecoder.decode("") + i + StringDecoder.decode("") + columnWidths[i]);
    }
    return columnWidths;
  }

  public TablePrinter(TableActionHandler actionHandler) {
    this.actionHandler = actionHandler;
  }

  private void showPrintDialog() {
    // PrinterJob defines method for interacting with the Printer
    PrinterJob job = PrinterJob.getPrinterJob();

    if (actionHandler != null) {
      actionHandler.onEdit();
    }

    // Bring up the printer dialog box for printing using this printer job
    if (job.printDialog() == false) {
      return;
    }

    if (actionHandler != null) {
      actionHandler.refresh();
    }

    // Now we need to get the default page from this printer and adjust
    // its attributes
    PageFormat pf = job.defaultPage();
    Paper paper = pf.getPaper();

    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableX());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableY());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableWidth());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableHeight());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getWidth());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getHeight());
    paper.setImageableArea(36, 36, paper.getWidth() - 72, paper.getHeight() - 72);

    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableX());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableY());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableWidth());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getImageableHeight());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getWidth());
    Logger2.log(10000, this, StringDecoder.decode("") + paper.getHeight());

    // Here we set the paper object defaults
    pf.setPaper(paper);

    // Apply the requested orientation
    pf.setOrientation(orientation);

    // Define printable object
    job.setPrintable(this, pf);
    try {
      job.print();
    } catch (PrinterException pe) {
    }

  }

  private void drawPageHeader(Graphics g, double topMargin, double pageWidth, int rows, int cols) {
    double y;

    y = topMargin; // Start printing from the top

    if (verticalPage == 1 && horizontalPage == 1) {
      drawCenteredLine(g, titleFont, topMargin, pageWidth, title);
      if (showFooter) {
        drawTitleBlock(g, subtitleFont, footerFont, subtitle, footer, topMargin);
      }
    }

    // Now do as much as we can with one column to fit on one page
    printRowsOnPage(g, rows, cols, pageWidth, y);

  }

  private void drawCenteredLine(Graphics g, Font fn, double topMargin, double pageWidth, String text) {
    int x, y;

    FontMetrics fm = g.getFontMetrics(fn);
    int w = fm.stringWidth(text);
    int h = fm.getHeight();

    x = (int) (pageWidth / 2.0 - w / 2.0);
    y = h;
    g.setFont(fn);
    g.drawString(text, x, y);
    yOffset = (int) (topMargin - (y + h));

  }

  // Draws the column headers that fit into the remaining width and records
  // the first column for the next page
  private void drawHeaderRow(Graphics g, int cols, double remainingWidth, double pageHeight) {
    double xOffset;
    xOffset = 0;

    g.setFont(bodyFont);

    if (horizontalPage == 1 && verticalPage > 1) {
      yOffset = pageHeight - headerHeight(g);
    }

    int i;
    for (i = firstColumn; i < cols; i++) {
      remainingWidth -= (columnWidths[i] + UNIT);
      if (remainingWidth > 0) {
        currentColumn = i;

        g.setColor(Color.BLACK);

        g.fillRect((int) xOffset, (int) (pageHeight - yOffset + lineHeight(g, bodyFont) - fontAscent(g, bodyFont)), (int) columnWidths[i], (int) fontHeight(g, bodyFont));

        g.setColor(Color.white);
        g.drawString(toText(this.table.getColumnModel().getColumn(i).getHeaderValue()), (int) xOffset, (int) (pageHeight - yOffset + fontHeight(g, bodyFont)));
        xOffset += columnWidths[i] + UNIT;
        g.setColor(Color.black);
        if (verticalPage == 1 && horizontalPage == 1 && i == cols - 1) {
          headerBottomY = yOffset - fontHeight(g, bodyFont);
        }
      } else {
        // Column does not fit; stop here
        if (verticalPage == 1 && horizontalPage == 1) {
          headerBottomY = yOffset - fontHeight(g, bodyFont);
        }
        break;
      }
    }

    if (currentColumn == cols - 1) {
      firstColumn = 0;
    } else {
      firstColumn = currentColumn + 1;
    }

    yOffset -= fontHeight(g, bodyFont) + lineHeight(g, bodyFont);

  }

  /*
   * Draws the page number at the bottom of the page
   */
  private void drawPageNumber(Graphics g, double pageHeight, int horizontalPage, int verticalPage, double spaceRemaining) {
    lineHeight(g, bodyFont);
    g.drawString(StringDecoder.decode("") + horizontalPage + "" + verticalPage, (int) Math.round(spaceRemaining / 2.0), (int) (pageHeight + (5 * UNIT)));

  }
}
