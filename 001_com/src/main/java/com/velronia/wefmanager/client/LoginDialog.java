/*
 * A modal login dialog that collects a base URL, user name, password and a remember flag, writes
 * them into a ServerUrlBuilder and asks a ValidationCallback to accept them. edit builds the
 * widgets, fills them from the builder and blocks in setVisible until the dialog is hidden; it
 * then returns confirmed, which only submit sets, and only when the validator returns 3. submit
 * first copies the field values into the builder through validateInput, then passes the builder,
 * cast to AppletSettings, to the validator. Rejected fields are marked pink with a warning icon.
 * Key and focus listeners enable OK only when all three fields have text, and clear the marks when
 * a field gains focus.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class LoginDialog extends JDialog {
   private ValidationCallback validator;
   private JCheckBox rememberCheckBox;
   
   private JLabel urlErrorLabel, userErrorLabel, passwordErrorLabel; 
   private JTextField urlField, userField;
   private JPasswordField passwordField;
   private JPanel contentPanel;
   private JButton okButton;
   /**
    * Starts false and only submit sets it, on acceptance; cancelling or closing leaves it as it
    * was.
    */
   private boolean confirmed;

   /**
    * Set by edit; validateInput writes into it, so a rejected attempt still changes its values.
    */
   private ServerUrlBuilder settings;

   private EmptyBorder paddingBorder = new EmptyBorder(5, 5, 5, 5);
   private Border fieldBorder = new CompoundBorder(new SoftBevelBorder(1), new EmptyBorder(5, 5, 5, 5));

   private ImageIcon warningIcon;

   /**
    * The dialog is modal via super(parent, true). The fields and labels are only created by
    * buildUi inside edit, so highlightField and updateOkButton need edit to have run first.
    */
   public LoginDialog(JFrame parent, ValidationCallback validator) {
      super(parent, true);
      contentPanel = new JPanel();
      confirmed = false;
      loadIcons();

      this.validator = validator;

      contentPanel.setLayout(new BorderLayout());
      getContentPane().add(contentPanel);
      contentPanel.setPreferredSize(new Dimension(430, 200));
      setTitle(StringDecoder.decode(""));
      // The content panel's preferred 430x200 size drives pack before the dialog is centred on the
      // parent.
      pack();
      setLocationRelativeTo(parent);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   }

   /**
    * Each call resets all three warning labels. For the user or password field both the user and
    * password icons show; for the URL field only the URL icon shows; with important false, only
    * this component turns white, but every icon hides.
    */
   private void highlightField(JComponent component, boolean important) {
      if(important) {
         component.setBackground(Color.pink);
         
         passwordErrorLabel.setVisible(component.equals(passwordField) || component.equals(userField));
         userErrorLabel.setVisible(component.equals(passwordField) || component.equals(userField));
         urlErrorLabel.setVisible(component.equals(urlField));
      } else {
         component.setBackground(Color.white);
         passwordErrorLabel.setVisible(false);
         userErrorLabel.setVisible(false);
         urlErrorLabel.setVisible(false);
      }
   }

   /**
    * Each icon is looked up at a first resource and then a fallback; if neither exists,
    * warningIcon stays null and the warning labels show no icon.
    */
   private void loadIcons() {
      URL url = getClass().getResource(StringDecoder.decode(""));
      if(url != null) {
         warningIcon = new ImageIcon(url);
      } else {
         url = getClass().getResource(StringDecoder.decode(""));
         if(url != null) {
            warningIcon = new ImageIcon(url);
         }
      }
      url = getClass().getResource(StringDecoder.decode(""));
      if(url == null) {
         url = getClass().getResource(StringDecoder.decode(""));
      }

      if(url != null) {
         ImageIcon icon = new ImageIcon(url);
         Image image = icon.getImage();
         setIconImage(image);
      }
   }

   private void updateOkButton() {
      // getPassword returns a char array, hence length rather than length().
      okButton.setEnabled(urlField.getText().length() > 0 &&
              userField.getText().length() > 0 &&
              passwordField.getPassword().length > 0);
   }

   /**
    * Because the dialog is modal, setVisible(true) blocks until cancel, closing or acceptance
    * hides it; a rejected attempt keeps it open.
    */
   public boolean edit(ServerUrlBuilder serverUrlBuilder) {
      settings = serverUrlBuilder;
      buildUi();
      urlField.setText(settings.getBaseUrlText(false));
      userField.setText(settings.getUserName());
      passwordField.setText(settings.getToken());
      // The remember box mirrors the builder's logged-in flag.
      rememberCheckBox.setSelected(serverUrlBuilder.isLoggedIn());
      updateOkButton();
      setVisible(true);
      return confirmed;
   }

   /**
    * The wait cursor covers both input parsing and the validator call. Validator results other
    * than 3, 0 or 1 keep the dialog open with nothing highlighted.
    */
   private void submit() {
      FileUtils.setWaitCursor(this, true);
      if(validateInput()) {
         // 3: accepted, 0: base URL rejected, 1: user name or password rejected
         int validatorOutput = validator.validate((AppletSettings) settings);
         if(validatorOutput == 3) {
            confirmed = true;
            setVisible(false);
         } else if(validatorOutput == 0) {
            highlightField(urlField, true);
         } else if(validatorOutput == 1) {
            // Both calls are needed: the second recomputes the icons and leaves the user and
            // password icons visible, while both fields end up pink.
            highlightField(userField, true);
            highlightField(passwordField, true);
         }
      }
      FileUtils.setWaitCursor(this, false);
   }

   private void buildUi() {
      JPanel mainPanel = new JPanel();
      JPanel bottomPanel = new JPanel();

      mainPanel.setSize(420, 180);
      bottomPanel.setSize(420, 70);
      // The null layout means every child of mainPanel and loginPanel is placed with explicit
      // setBounds.
      mainPanel.setLayout(null);
      contentPanel.add(mainPanel, StringDecoder.decode(""));
      contentPanel.add(bottomPanel, StringDecoder.decode(""));

      JPanel loginPanel = createPanel(TITLED_PANEL, StringDecoder.decode(""));
      loginPanel.setBounds(10, 10, 410, 135);
      loginPanel.setLayout(null);
      mainPanel.add(loginPanel);

      JLabel baseUrlLabel = new JLabel(StringDecoder.decode(""));
      JLabel userLabel = new JLabel(StringDecoder.decode(""));
      JLabel passwordLabel = new JLabel(StringDecoder.decode(""));

      // Rows are dy apart starting at y1 + dy: URL at y 25, user 50, password 75, checkbox 100,
      // each 20 high. Labels sit at x 10, fields at x 140 and warning icons at x 375.
      int x1 = 10;
      int y1 = 0;
      int h1 = 20;
      int dy = 25;

      baseUrlLabel.setBounds(x1, y1 + dy * 1, 140, h1);
      userLabel.setBounds(x1, y1 + dy * 2, 140, h1);
      passwordLabel.setBounds(x1, y1 + dy * 3, 140, h1);

      urlField = new JTextField();
      userField = new JTextField();
      passwordField = new JPasswordField();
      urlErrorLabel = new JLabel(StringDecoder.decode(""));
      userErrorLabel = new JLabel(StringDecoder.decode(""));
      passwordErrorLabel = new JLabel(StringDecoder.decode(""));
      rememberCheckBox = new JCheckBox(StringDecoder.decode(""));
      urlField.setBounds(140, y1 + dy * 1, 230, h1);
      urlErrorLabel.setBounds(375, y1 + dy * 1, 18, 18);
      userField.setBounds(140, y1 + dy * 2, 155, h1);
      userErrorLabel.setBounds(375, y1 + dy * 2, 18, 18);
      passwordField.setBounds(140, y1 + dy * 3, 155, h1);
      passwordErrorLabel.setBounds(375, y1 + dy * 3, 18, 18);
      rememberCheckBox.setBounds(140, y1 + dy * 4, 155, h1);

      loginPanel.add(baseUrlLabel);
      loginPanel.add(userLabel);
      loginPanel.add(passwordLabel);
      loginPanel.add(urlField);
      loginPanel.add(userField);
      loginPanel.add(passwordField);
      loginPanel.add(urlErrorLabel);
      loginPanel.add(userErrorLabel);
      loginPanel.add(passwordErrorLabel);
      loginPanel.add(rememberCheckBox);

      if(warningIcon != null) {
         urlErrorLabel.setIcon(warningIcon);
         userErrorLabel.setIcon(warningIcon);
         passwordErrorLabel.setIcon(warningIcon);
      }
      urlErrorLabel.setVisible(false);
      userErrorLabel.setVisible(false);
      passwordErrorLabel.setVisible(false);

      bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
      okButton = new JButton(StringDecoder.decode(""));
      JButton cancel = new JButton(StringDecoder.decode(""));

      okButton.setPreferredSize(new Dimension(120, 30));
      cancel.setPreferredSize(new Dimension(120, 30));


      // The key listener acts on release, so the field text already includes the typed key. Enter
      // calls submit directly, whatever the OK button's state.
      KeyListener keyListener = new KeyListener() {
         public void keyTyped(KeyEvent k) {
         }

         public void keyPressed(KeyEvent k) {
         }

         public void keyReleased(KeyEvent k) {
            updateOkButton();
            if(k.getKeyCode() == KeyEvent.VK_ENTER) {
               submit();
            }
         }
      };

      // A JPasswordField is also a JTextField, so every field gets its whole text selected on
      // focus, letting typing replace it.
      FocusListener focusListener = new FocusListener() {
         public void focusGained(FocusEvent focusEvent) {
            highlightField((JComponent) focusEvent.getSource(), false);
            if (focusEvent.getSource() instanceof JTextField) {
               JTextField focused = (JTextField) focusEvent.getSource();
               focused.setSelectionStart(0);
               focused.setSelectionEnd(focused.getText().length());
            }
         }

         public void focusLost(FocusEvent focusEvent) {
         }
      };

      urlField.addKeyListener(keyListener);
      userField.addKeyListener(keyListener);
      passwordField.addKeyListener(keyListener);

      urlField.addFocusListener(focusListener);
      userField.addFocusListener(focusListener);
      passwordField.addFocusListener(focusListener);

      // Button icons resolve through the system class loader; if a resource is missing or fails to
      // load, the button shows only its text.
      setButtonIcon(okButton, StringDecoder.decode(""));
      setButtonIcon(cancel, StringDecoder.decode(""));

      bottomPanel.add(okButton);
      bottomPanel.add(cancel);
      // Cancel hides the dialog without touching confirmed, so edit returns its current value.
      cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent arg0) {
            setVisible(false);
         }
      });
      okButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent actionEvent) {
            submit();
         }
      });
   }

   /**
    * Border styles for createPanel; any other type leaves the panel's default border.
    */
   private static final int FIELD_PANEL = 0x01, TITLED_PANEL = 0x02;

   private JPanel createPanel(int type, String title) {
      JPanel panel = new JPanel();
      // The BoxLayout set here is replaced by buildUi, which sets a null layout on the login
      // panel.
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.setAlignmentY(Component.TOP_ALIGNMENT);
      panel.setAlignmentX(Component.LEFT_ALIGNMENT);
      if (type == FIELD_PANEL) {
         panel.setBorder(fieldBorder);
      } else if (type == TITLED_PANEL) {
         TitledBorder titleBorder = new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP);
         CompoundBorder combo = new CompoundBorder(titleBorder, paddingBorder);
         panel.setBorder(combo);
      }
      return panel;
   }

   private void setButtonIcon(AbstractButton component, String path) {
      try {
         URL url = ClassLoader.getSystemResource(path);
         if (url != null) {
            ImageIcon icon = new ImageIcon(url);
            component.setIcon(icon);
         }
      } catch (Exception e) {
      }
   }

   private boolean validateInput() {
      // Build the actual server URL ...
      try {
         String input = urlField.getText();
         // The entered text is given a fixed ending before parsing, unless it already ends with
         // it.
         if (!input.endsWith("")) {
            input = input + "";
         }
         settings.setBaseUrl(new URL(input));
      } catch (MalformedURLException e) {
         // A malformed URL shows the message and returns false before user name, token or remember
         // flag are copied.
         FileUtils.showMessage(this.getParent(), StringDecoder.decode("") + e.getMessage());
         return false;
      }
      settings.setUserName(userField.getText());
      // The password characters are copied into a String for the builder's token.
      settings.setToken(new String(passwordField.getPassword()));
      settings.setLoggedIn(rememberCheckBox.isSelected());

      return true;
   }

}
