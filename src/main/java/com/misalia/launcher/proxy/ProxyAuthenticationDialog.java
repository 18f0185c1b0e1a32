/*
 * Shows a modal proxy login form and afterwards reports what was entered. The constructor builds
 * the whole form, and making it visible blocks the caller until Login or Cancel hides it; the
 * accessors then read the fields. canceled starts true and only the Login action clears it, so
 * Cancel, Escape and closing the window all count as canceled. In that case the accessors return
 * null, an empty array or false.
 */
package com.misalia.launcher.proxy;

import com.misalia.launcher.caption.Captions;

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

@SuppressWarnings("serial")
final class ProxyAuthenticationDialog extends JDialog {
	private final JTextArea promptArea = new JTextArea();
	private final JTextField userNameField = new JTextField();
	private final JPasswordField passwordField = new JPasswordField();
	private final JCheckBox saveCheckBox = new JCheckBox("Save this info.");
	private final JButton loginButton = new JButton();
	private final JButton cancelButton = new JButton();
	private boolean canceled = true;

	ProxyAuthenticationDialog(String proxyUserName, char[] proxyPassword, InetAddress requestingSite,
		String requestingPrompt) {
		// A null owner with modal set means setVisible(true) does not return until the dialog is
		// hidden.
		super((Frame) null, true);
		setup(proxyUserName, proxyPassword, requestingSite, requestingPrompt);
	}

	private void setup(String proxyUserName, char[] proxyPassword, InetAddress requestingSite, String requestingPrompt) {
		setTitle(Captions.getCaption("dialog.title.proxy.auth"));

		String site = requestingSite != null ? requestingSite.toString() : "unknown";

		promptArea.setBackground(getBackground());
		promptArea.setFocusable(false);
		promptArea.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		promptArea.setColumns(40);
		promptArea.setLineWrap(true);
		promptArea.setFont(promptArea.getFont().deriveFont(Font.BOLD));
		promptArea.setText(Captions.getCaption("msg.authentication.requested", site,
			requestingPrompt != null ? requestingPrompt : ""));
		// getLineCount counts the text's lines, not wrapped rows. Capping at 5 makes a longer
		// prompt scroll, so 3 lines give 3 rows and 8 lines give 5.
		promptArea.setRows(Math.min(promptArea.getLineCount(), 5));

		JScrollPane scrollPane = new JScrollPane(promptArea);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		userNameField.setColumns(20);
		// With input methods off, keystrokes go straight into these fields without an input-method
		// composition step.
		userNameField.enableInputMethods(false);
		passwordField.setColumns(20);
		passwordField.enableInputMethods(false);
		userNameField.setText(proxyUserName);
		passwordField.setText(proxyPassword == null ? null : new String(proxyPassword));

		JLabel userTitle = new JLabel(Captions.getCaption("title.user.name"));
		addBorder(userTitle, BorderFactory.createEmptyBorder(5, 0, 5, 0));
		userTitle.setLabelFor(userNameField);
		JLabel passwordTitle = new JLabel(Captions.getCaption("title.password"));
		addBorder(passwordTitle, BorderFactory.createEmptyBorder(5, 0, 5, 0));
		passwordTitle.setLabelFor(passwordField);
		saveCheckBox.setText(Captions.getCaption("title.save.credential"));
		// The 0.1 and 0.9 weights give most spare width to the input column. The empty JPanel
		// matters: a null in column 0 would make passwordTitle span down into this row, since
		// SwingUtil stretches column-0 cells over nulls below them.
		JPanel center = SwingUtil.createAlignedFlexGridPanel(new double[] { 0.1, 0.9 },
			new Component[][] { { userTitle, userNameField }, { passwordTitle, passwordField },
				{ new JPanel(), saveCheckBox } });
		center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		loginButton.setAction(new AbstractAction("Login") {
			public void actionPerformed(ActionEvent e) {
				canceled = false;
				setVisible(false);
			}
		});
		// WHEN_IN_FOCUSED_WINDOW lets Enter and Escape fire these actions whichever field has
		// focus.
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

		// Packing first gives the window its final size, which setWindowAtCenter needs to compute
		// the margins.
		pack();
		SwingUtil.setWindowAtCenter(this);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				userNameField.requestFocusInWindow();
			}
		});
	}

	private void tieWithKeyStroke(JPanel panel, JButton button,
		KeyStroke keyStroke) {
		// A fresh Object per binding serves as a key that cannot collide with other action-map
		// entries.
		Object key = new Object();
		panel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, key);
		panel.getActionMap().put(key, button.getAction());
	}

	private void addBorder(JComponent component, Border border) {
		// The new border wraps outside the label's existing one.
		component.setBorder(BorderFactory.createCompoundBorder(border, component.getBorder()));
	}

	boolean isCanceled() {
		return canceled;
	}

	String getUserName() {
		if (isCanceled()) {
			return null;
		}
		return userNameField.getText();
	}

	char[] getPassword() {
		if (isCanceled()) {
			return new char[] {};
		}
		// Hands back a copy, so callers never hold the field's own array.
		return passwordField.getPassword().clone();
	}

	boolean isSavingCredentialRequested() {
		if (isCanceled()) {
			return false;
		}
		return saveCheckBox.isSelected();
	}
}
