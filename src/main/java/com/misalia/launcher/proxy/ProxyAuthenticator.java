/*
 * Answers Java networking's credential requests for a proxy, first from saved launcher preferences
 * and then by asking the user. The first proxy challenge on an instance gets the stored user name
 * and password when a user name is saved. Each later challenge opens ProxyAuthenticationDialog,
 * and after one cancel every further challenge returns null without a dialog. Server challenges
 * throw instead.
 */
package com.misalia.launcher.proxy;

import com.misalia.launcher.config.FpLauncherPrefs;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class ProxyAuthenticator extends Authenticator {
	private String proxyUserName;
	private char[] proxyPassword;
	private boolean isProxyAuthenticationCanceled;
	private int callCount = 0;

	public ProxyAuthenticator() {
		FpLauncherPrefs prefs = FpLauncherPrefs.getInstance();
		proxyUserName = prefs.getProxyUser();
		proxyPassword = prefs.getProxyPassword();
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public char[] getProxyPassword() {
		return proxyPassword == null ? new char[0] : proxyPassword.clone();
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (this.getRequestorType() == RequestorType.SERVER) {
			throw new IllegalArgumentException(
				"fusion_place servers should not require authentication of the fp launcher.");
		}

		// PROXY mode
		callCount++;
		if (callCount == 1 && proxyUserName != null) {
			// use saved credential if available
			return new PasswordAuthentication(proxyUserName, proxyPassword.clone());
		}
		if (isProxyAuthenticationCanceled) {
			// cannot retry
			return null;
		}
		ProxyAuthenticationDialog dialog = new ProxyAuthenticationDialog(proxyUserName, proxyPassword,
			getRequestingSite(), getRequestingPrompt());
		dialog.setVisible(true);
		dialog.dispose(); // Its fields keep what was entered.
		// Returning null gives the request no credentials, and the flag stops later challenges
		// from reopening the dialog.
		if (dialog.isCanceled()) {
			isProxyAuthenticationCanceled = true;
			return null;
		}
		proxyUserName = dialog.getUserName();
		proxyPassword = dialog.getPassword();
		// Unticked, the entered values last only as long as this instance.
		if (dialog.isSavingCredentialRequested()) {
			FpLauncherPrefs prefs = FpLauncherPrefs.getInstance();
			prefs.setProxyUser(proxyUserName);
			prefs.setProxyPassword(proxyPassword);
		}
		return new PasswordAuthentication(proxyUserName, proxyPassword.clone());
	}
}
