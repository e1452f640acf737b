package com.velronia.gui.gradient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A gradient label in which foreground, background color can be set, gradient
 * runs from the top-left to the bottom-right corner.
 *
 */

public class GradientLabel extends JLabel {
    
    /**
     * The color at the second tone in the gradient.
     */
    Color secondColor;

    /**
     * The color at the first tone in the gradient.
     */
    Color firstColor = new Color(0, 0, 128);

    /**
     * Constructs a new gradient label
     */
    public GradientLabel() {

        secondColor = this.getBackground(); // retrieve default background from
                                            // parent
        setForeground(Color.WHITE);
        setVerticalTextPosition(SwingConstants.TOP);
    }

    /**
     * Swaps the first and second color of a gradient label.
     */
    public void swapColors() {
        Color c = firstColor;
        firstColor = secondColor;
        secondColor = c;
    }

    /**
     * Sets the second color of a gradient label; color at bottom-right
     */
    public void setSecondColor(Color c) {
        this.secondColor = c;
    }

    /**
     * Sets the first color of a gradient label; color at top-left
     */
    public void setFirstColor(Color c) {
        this.firstColor = c;
    }

    /**
     * Paints a gradient label; this is an override
     */
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        Rectangle r = getVisibleRect();

        Paint oldPaint = g2d.getPaint(); // retrive old paint so that paint can
                                            // be restored at the end

        // Set new paint
        g2d.setPaint(new GradientPaint(r.x, r.y, firstColor, (int) r.getWidth(), (int) r.getHeight(), secondColor));

        // Fill the gradient
        g2d.fill(r);
        g2d.setPaint(oldPaint); // restore paint

        // Draw a bar
        r = new Rectangle(r.x, (int) r.getHeight() - 2, (int) r.getWidth(), (int) r.getHeight());
        g.setColor(firstColor);
        g2d.fill(r);

        // Let the parent handle it now
        super.paint(g);
    }
}
