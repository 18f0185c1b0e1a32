package com.misalia.launcher;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper run in the child JVM: starts a launcher's main class and stands in for the person at
 * the screen. Each dialog's message (or title) goes to the original standard output as "dialog: "
 * and the dialog is closed, as a click on OK or Cancel would; each frame's title goes there as
 * "window: ".
 */
public class DialogCloser {
	public static void main(String[] args) throws Exception {
		// Taken before the launcher runs, so lines still reach this stream if the launcher
		// replaces System.out.
		PrintStream out = System.out;
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() != WindowEvent.WINDOW_OPENED) {
				return;
			}
			Object window = event.getSource();
			if (window instanceof Dialog) {
				Dialog dialog = (Dialog) window;
				// Assumes every dialog is a JDialog whose first content component is the pane. A
				// plain AWT Dialog would fail the cast.
				Object pane = ((JDialog) dialog).getContentPane().getComponent(0);
				Object text = pane instanceof JOptionPane ? ((JOptionPane) pane).getMessage() : dialog.getTitle();
				out.println("dialog: " + text);
				// Disposed after the open event finishes. The blocked show call then returns as if
				// the dialog were closed.
				SwingUtilities.invokeLater(dialog::dispose);
			} else if (window instanceof Frame) {
				out.println("window: " + ((Frame) window).getTitle());
			}
			out.flush();
		}, AWTEvent.WINDOW_EVENT_MASK);
		// The cast passes the array as the single String[] argument instead of spreading it as
		// varargs.
		Class.forName(args[0]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
