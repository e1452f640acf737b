/*
 * Renders a pie chart image from request parameters: a delimited list of slice values, an optional
 * color list, and an optional width and height. Colors come either one per value from a color list
 * that contains a comma, or from a single base color that is blended again for each following
 * slice. Values and colors are paired into PieSlice objects, and PieChart writes the image
 * straight to the response stream. When no values are sent, writeBlankImage sends a 1x1 image
 * instead.
 */
package com.velronia.sradef.handlers;

import com.velronia.chart.PieChart;
import com.velronia.chart.PieSlice;
import com.velronia.color.ColorUtils;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

/**
 * This handler writes pie charts
 */
public class ChartImageHandler extends BaseHandler {

    /**
     * Fallback chart size in pixels, passed to parseIntOrDefault together with the width or height
     * text.
     */
    private static final int DEFAULT_WIDTH = 250;
    private static final int DEFAULT_HEIGHT = 250;

    @Override
    public boolean processRequest() {
        String values = this.request.getParameter("");              // Get the values
        String colors = this.request.getParameter(StringDecoder.decode(""));             // Get the colors
        String widthS = this.request.getParameter(StringDecoder.decode(""));                 // Get the width
        String heightS = this.request.getParameter(StringDecoder.decode(""));               // Get the height

        // Without values no chart can be built, so a 1x1 image is written and the request still
        // counts as handled.
        if (values == null) {
            writeBlankImage();
            return true;
        }

        // Split the values
        String[] valuesS = values.split(StringDecoder.decode(""));

        ColorUtils cu = new ColorUtils();
        Color[] csS = null;

        // Character 44 is a comma, and its presence selects one explicit color per entry; a single
        // color, or none at all, takes the blending branch.
        if (colors != null && colors.isEmpty() == false && colors.indexOf(44) != -1) {
            String[] csSS = colors.split(StringDecoder.decode(""));
            csS = new Color[csSS.length];
            for (int i = 0; i < csSS.length; i++) {
                csS[i] = cu.parseColor(csSS[i]);
            }
        } else {
            String baseColor = StringDecoder.decode("");
            if (colors != null && colors.isEmpty() == false)
                baseColor = colors;

            // Each slice after the first blends the previous color with factor 0.8f, so with three
            // values and base color c0, slice 1 gets blend(c0) and slice 2 gets blend(blend(c0)).
            csS = new Color[valuesS.length];
            for (int i = 0; i < valuesS.length; i++) {
                if (i == 0) {
                    csS[i] = cu.parseColor(baseColor);
                } else {
                    csS[i] = cu.blend(csS[i - 1], 0.8f, true);
                }
            }
        }

        // DEFINE THE PIE SLICES
        PieSlice[] psS = new PieSlice[valuesS.length];
        // Slice i reads csS[i], so an explicit color list needs at least as many entries as there
        // are values, and each value must parse as a double or parseDouble throws
        // NumberFormatException.
        for (int i = 0; i < valuesS.length; i++) {
            String vS = valuesS[i];
            Color c = csS[i];

            PieSlice ps = new PieSlice(Double.parseDouble(vS), c);
            psS[i] = ps;
        }

        // A missing width or height is replaced by a decoded default text before parsing, with
        // DEFAULT_WIDTH and DEFAULT_HEIGHT as the numeric fallback.
        if (widthS == null) widthS = StringDecoder.decode("");
        if (heightS == null) heightS = StringDecoder.decode("");

        PieChart pc = new PieChart();
        Rectangle r = new Rectangle(FileUtils.parseIntOrDefault(widthS, DEFAULT_WIDTH),
                FileUtils.parseIntOrDefault(heightS, DEFAULT_HEIGHT));
        // A write failure is only logged at level 20000, and the method still returns true.
        try {
            OutputStream oStream = this.response.getOutputStream();
            pc.writeImage(r, psS, oStream);
            oStream.flush();
        } catch (IOException ioe) {
            Logger2.log(20000, this, StringDecoder.decode("") + ioe.getMessage());
        }
        return true;
    }


    /**
     * Generates a blank image, and returns it back to the browser
     */
    private void writeBlankImage() {
        // A 1x1 image with an alpha channel, which ImageIO encodes in the decoded format onto the
        // servlet stream; an IOException is only logged at level 40000.
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) bi.createGraphics();
        try {
            g2.drawLine(1, 1, 1, 1);

            ServletOutputStream writer = this.response.getOutputStream();
            ImageIO.write(bi, StringDecoder.decode(""), writer);
        } catch (IOException ioe) {
            Logger2.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
        }
    }
}
