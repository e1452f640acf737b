/*
 * An undecorated, non-modal status popup that shows a single bold line of text. showMessage hides
 * it for a null or blank message, otherwise sets the text and shows it. That change runs on the
 * Swing event dispatch thread, directly when already there or through invokeLater, while centring
 * on the owner happens first on the calling thread.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Undecorated popup that shows a status message; an empty message hides it.
 */
public class StatusPopup extends JDialog {

   private JPanel panel;
   private JLabel label;
   private Container owner;

   public StatusPopup(Container owner) {
      super();
      panel = new JPanel();
      label = new JLabel();

      setModal(false);
      setUndecorated(true);
      this.owner = owner;

      getContentPane().add(panel);
      panel.setPreferredSize(new Dimension(450, 30));
      panel.setBorder(new EtchedBorder(EtchedBorder.RAISED));

      label.setText(StringDecoder.decode(""));

      // Turn the text bold
      Font font = label.getFont();
      // A new font with the same name and size but bold style replaces the label's font.
      label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
      panel.add(label);

      try {
         // setAlwaysOnTop can throw; the failure is only printed, and the popup still works
         // without staying on top.
         this.setAlwaysOnTop(true);
      } catch (Exception e) {
         System.out.println(StringDecoder.decode("")+e.getMessage());
      }
      pack();
   }

   public void showMessage(final String message) {
      Runnable runnable = new Runnable() {
         public void run() {
            // trim makes a whitespace-only message hide the popup too.
            if(message == null || message.trim().length() == 0) {
               StatusPopup.this.setVisible(false);
            } else {
               label.setText(message);
               StatusPopup.this.setVisible(true);
            }
         }
      };
      FileUtils.centerOn(this, owner);
      if(SwingUtilities.isEventDispatchThread()) {
         runnable.run();
      } else {
         SwingUtilities.invokeLater(runnable);
      }
   }
}
