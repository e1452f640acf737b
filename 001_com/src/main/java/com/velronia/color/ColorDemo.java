/*
 * Opens a Swing window whose panel paints three stacked bands: a parsed base color, a lightened
 * blend of it and a darkened blend of it. Each of the three colors is also printed as hex. It also
 * offers a static brighten helper that adds a fraction of 255 to each channel.
 */
package com.velronia.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import unnamed.StringDecoder;

/**
 * Demo window showing a color with its lightened and darkened variants
 */

public class ColorDemo {
	public ColorDemo() {

		// Swing components must be built on the event dispatch thread, so the whole frame setup is
		// queued there.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// If the system look and feel cannot be applied, the error is swallowed and
					// the default one stays.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable t) {
					/* Don't worry even if I can't */ }

				JFrame frame = new JFrame(StringDecoder.decode(""));

				JFrame window = frame;
				frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				frame.setLayout(new BorderLayout());

				window.add(new JPanel() {

					@Override
					protected void paintComponent(Graphics g) {
						ColorUtils cu = new ColorUtils();
						super.paintComponent(g);
						Graphics2D bg = (Graphics2D) g.create();
						// Despite the name, this is a third of the height; at the preferred 200 px
						// each band is 66 px, which leaves 2 px unpainted.
						int halfHeight = getHeight() / 3;
						float tintPercentage = 0.80f;

						String rgb = StringDecoder.decode("");
						Color p = cu.parseColor(rgb);
						// Lightening moves each channel toward 255 by 1 - 0.80 = 20 %, so channel
						// 100 becomes 100 + (int)(155 * 0.2) = 131; darkening scales each channel
						// by 0.80 instead.
						Color pp = cu.blend(p,  tintPercentage, true);
						Color tp = cu.blend(p,  tintPercentage, false);

						System.out.println(cu.toHex(p));
						System.out.println(cu.toHex(pp));
						System.out.println(cu.toHex(tp));

						// Primary color
						Rectangle r1 = new Rectangle(0, 0, getWidth(), halfHeight);
						Rectangle r2 = r1;

						bg.setColor(p);
						bg.fill(r1);
						// Shifting the origin down lets the same rectangle paint the next band; r2
						// is the same object as r1.
						bg.translate(0, halfHeight);
						bg.setColor(pp);
						bg.fill(r1);
						bg.translate(0, halfHeight);
						bg.setColor(tp);
						bg.fill(r2);

						// Only the copy made by create is disposed, which leaves the caller's
						// Graphics state untouched.
						bg.dispose();

					}

					/**
					 * @see javax.swing.JComponent#getPreferredSize()
					 */
					@Override
					public Dimension getPreferredSize() {
						return new Dimension(200, 200);
					}
				});
				window.pack();
				window.setLocationRelativeTo(null);
				window.setVisible(true);
			}
		});
	}

	/**
	 * Starts the demo window.
	 * 
	 * @param args
	 *            not used
	 */
	public static void main(String[] args) {

		new ColorDemo(); // GUI

	}

	/**
	 * Each channel is raised by fraction * 255 and capped at 255, keeping alpha; for example, red
	 * 100 with fraction 0.2 gives 100 + 51 = 151.
	 */
	public static Color brighten(Color color, double fraction) {

		int red = (int) Math.round(Math.min(255, color.getRed() + 255 * fraction));
		int green = (int) Math.round(Math.min(255, color.getGreen() + 255 * fraction));
		int blue = (int) Math.round(Math.min(255, color.getBlue() + 255 * fraction));

		int alpha = color.getAlpha();

		return new Color(red, green, blue, alpha);
	}

}
