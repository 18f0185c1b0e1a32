/*
 * Supplies proxy credentials to Java networking. The first request returns the saved user name and
 * password; later requests, or a first one with no saved user, open ProxyAuthenticationDialog.
 * After the user cancels once, every later request returns null without asking. Accepted
 * credentials replace the held ones, and they are saved to preferences when the user ticks the
 * save option.
 */
package com.misalia.launcher;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ResourceBundle;

final class ProxyAuthenticator extends Authenticator {
  
  private final FpLauncherPrefs prefs;
  
  private final ResourceBundle resourceBundle;
  
  private String proxyUserName;
  private char[] proxyPassword;
  
  private boolean isProxyAuthenticationCanceled;
  
  private int callCount = 0;
  
  ProxyAuthenticator(FpLauncherPrefs prefs, ResourceBundle resourceBundle) {
    this.prefs = prefs;
    this.resourceBundle = resourceBundle;
    proxyUserName = prefs.getProxyUser();
    proxyPassword = prefs.getProxyPassword();
  }

  String getProxyUserName() {
    return proxyUserName;
  }
  
  char[] getProxyPassword() {
    return proxyPassword == null ? new char[0] : proxyPassword.clone();
  }
  
  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    if (getRequestorType() == RequestorType.SERVER) {
      // Only proxy challenges are expected; a server challenge throws instead of prompting.
      throw new IllegalArgumentException(
          "fusion_place servers should not require authentication of the fp launcher.");
    }
    
    // Every proxy request is counted, so from the second request on, the dialog is shown even when
    // a saved credential exists.
    callCount++;
    // The first request uses the saved credential; later ones ask the user.
    if (callCount == 1 && proxyUserName != null) {
      // proxyPassword is non-null here because prefs.getProxyPassword returns an empty array when
      // nothing is saved.
      return new PasswordAuthentication(proxyUserName, proxyPassword.clone());
    } else {
      if (isProxyAuthenticationCanceled) return null;
      
      ProxyAuthenticationDialog dialog = new ProxyAuthenticationDialog(
          proxyUserName, proxyPassword, getRequestingSite(), getRequestingPrompt(),
          resourceBundle);
      dialog.setVisible(true);
      dialog.dispose(); // Its fields keep what was entered.
      if (dialog.isCanceled()) {
        isProxyAuthenticationCanceled = true;
        return null;
      }
      proxyUserName = dialog.getUserName();
      proxyPassword = dialog.getPassword();
      if (dialog.isSavingCredentialRequested()) {
        prefs.setProxyUser(proxyUserName);
        prefs.setProxyPassword(proxyPassword);
      }
      return new PasswordAuthentication(proxyUserName, proxyPassword.clone());
    }
  }
}
