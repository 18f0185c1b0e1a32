/*
 * Modal dialog that asks for proxy credentials. It is pre-filled with any known user name and
 * password and shows a prompt built from the requesting site and prompt text. Login or Enter hides
 * it with canceled set to false. Cancel, Escape or closing the window hide it with canceled still
 * true. After setVisible(true) returns, the caller reads the result through the getters, which
 * give null, an empty array or false once canceled.
 */
package com.misalia.launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

final class ProxyAuthenticationDialog extends JDialog {
  
  private final JTextArea promptArea = new JTextArea();
  private final JTextField userNameField = new JTextField();
  private final JPasswordField passwordField = new JPasswordField();
  private final JCheckBox saveCheckBox = new JCheckBox("Save this info.");
  private final JButton loginButton = new JButton();
  private final JButton cancelButton = new JButton();
  
  private final ResourceBundle resourceBundle;
  
  /**
   * Starts true, so any way of hiding the dialog other than the Login action counts as a cancel.
   */
  private boolean canceled = true;
  
  ProxyAuthenticationDialog(String proxyUserName, char[] proxyPassword,
      InetAddress requestingSite, String requestingPrompt, ResourceBundle resourceBundle) {
    // With no owner frame and modal set to true, setVisible(true) blocks the caller until the
    // dialog is hidden.
    super((Frame) null, true);
    this.resourceBundle = resourceBundle;
    setup(proxyUserName, proxyPassword, requestingSite, requestingPrompt);
  }
  
  private void setup(String proxyUserName, char[] proxyPassword,
      InetAddress requestingSite, String requestingPrompt) {
    setTitle(resourceBundle.getString("dialog.title.proxy.auth"));

    promptArea.setBackground(getBackground());
    promptArea.setFocusable(false);
    promptArea.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    promptArea.setColumns(40);
    promptArea.setLineWrap(true);
    promptArea.setFont(promptArea.getFont().deriveFont(Font.BOLD));
    // The bundle message holds the placeholders [%1] for the site and [%2] for the prompt; a null
    // site shows "unknown" and a null prompt shows an empty string.
    promptArea.setText(
        resourceBundle.getString("msg.authentication.requested")
        .replace("[%1]", requestingSite != null ? requestingSite.toString() : "unknown")
        .replace("[%2]", requestingPrompt != null ? requestingPrompt : ""));
    // Sizes the area to its line count, capped at five rows, with the surrounding scroll pane
    // taking any overflow.
    promptArea.setRows(Math.min(promptArea.getLineCount(), 5));
    
    JScrollPane scrollPane = new JScrollPane(promptArea);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    
    userNameField.setColumns(20);
    // Input methods are turned off for both credential fields, so keystrokes go straight into the
    // text.
    userNameField.enableInputMethods(false);
    passwordField.setColumns(20);
    passwordField.enableInputMethods(false);
    
    userNameField.setText(proxyUserName);
    // The password array is copied into a String to fill the field; a null password leaves the
    // field empty.
    passwordField.setText(proxyPassword == null ? null : new String(proxyPassword));
    
    JLabel userTitle = new JLabel(resourceBundle.getString("title.user.name"));
    addBorder(userTitle, BorderFactory.createEmptyBorder(5, 0, 5, 0));
    userTitle.setLabelFor(userNameField);
    
    JLabel passwordTitle = new JLabel(resourceBundle.getString("title.password"));
    addBorder(passwordTitle, BorderFactory.createEmptyBorder(5, 0, 5, 0));
    passwordTitle.setLabelFor(passwordField);
    
    saveCheckBox.setText(resourceBundle.getString("title.save.credential"));
    
    // Two columns weighted .1 and .9; the blank panel in the third row keeps the checkbox in the
    // second column, under the fields.
    JPanel center = SwingUtil.createAlignedFlexGridPanel(
        new double[] { .1, .9 },
        new Component[][] { new Component[] { userTitle, userNameField },
        new Component[] { passwordTitle, passwordField },
        new Component[] { new JPanel(), saveCheckBox}});
    center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    loginButton.setAction(new AbstractAction("Login") {
      public void actionPerformed(ActionEvent e) {
        // Set before hiding, so the caller's blocked setVisible(true) returns to an accepted
        // result.
        canceled = false;
        setVisible(false);
      }
    });
    // The binding uses the panel's WHEN_IN_FOCUSED_WINDOW map, so Enter and Escape fire the button
    // actions from whichever field has focus.
    tieWithKeyStroke(south, loginButton, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    cancelButton.setAction(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    tieWithKeyStroke(south, cancelButton, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    south.add(loginButton);
    south.add(cancelButton);
    
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.NORTH);
    add(center, BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);
    // pack runs before centering so setWindowAtCenter works from the final window size.
    pack();
    
    SwingUtil.setWindowAtCenter(this);
    
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        // Focus is requested only once the window is opened, when the request can take effect.
        userNameField.requestFocusInWindow();
      }
    });
  }

  private void tieWithKeyStroke(JPanel panel, JButton button, KeyStroke keyStroke) {
    // A fresh Object is a unique action-map key, so the Enter and Escape bindings cannot overwrite
    // each other.
    Object key = new Object();
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, key);
    panel.getActionMap().put(key, button.getAction());
  }

  private void addBorder(JComponent component, Border border) {
    // The new border goes outside the component's existing one, so both are drawn.
    component.setBorder(BorderFactory.createCompoundBorder(border, component.getBorder()));
  }

  boolean isCanceled() {
    return canceled;
  }

  String getUserName() {
    if (isCanceled()) return null;
    return userNameField.getText();
  }

  char[] getPassword() {
    // A canceled dialog yields an empty array rather than null, so callers can clone the result
    // without a null check.
    if (isCanceled()) return new char[0];
    return passwordField.getPassword().clone();
  }

  boolean isSavingCredentialRequested() {
    if (isCanceled()) return false;
    return saveCheckBox.isSelected();
  }
}
