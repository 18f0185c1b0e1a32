/*
 * Redirects System.err and System.out into per-day, append-mode files under the user's home cache
 * directory when constructed. It then writes timestamped lines to System.out and shows Swing
 * message dialogs titled with the long name. Fatal paths log or show a message and exit the JVM
 * with status 8.
 */
package com.misalia.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

final class Logger {
  
  private static final String CACHE_DIR_NAME = ".fusionplace";
  
  private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();
  
  private static final int RETURN_CODE_FATAL = 8;
  
  private final String longName;
  
  Logger(String name, String longName) {
    this.longName = longName;
    
    // Constructing a Logger replaces the process-wide standard streams, so later printing from
    // anywhere goes to the log files instead of the console.
    prepareSystemErrorLog(name);
  }
  
  void showInfo(String message) {
    showMessage(JOptionPane.INFORMATION_MESSAGE, message);
  }
  
  void fail(Exception e, String message) {
    e.printStackTrace();
    fail(message);
  }
  
  void fail(String message) {
    showErr(message);
    // showMessageDialog is modal and blocks, so the exit happens only after the user dismisses the
    // error dialog.
    System.exit(RETURN_CODE_FATAL);
  }
  
  void abend() {
    log("Abnormally ended.");
    System.exit(RETURN_CODE_FATAL);
  }
  
  private void showErr(String message) {
    showMessage(JOptionPane.ERROR_MESSAGE, message);
  }
  
  private void showMessage(int messageType, String message) {
    log(message);
    JOptionPane.showMessageDialog(null, message, longName, messageType);
  }

  private static File getCacheDir() {
    File dir = new File(System.getProperty("user.home"), CACHE_DIR_NAME);
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }
  
  private static void prepareSystemErrorLog(String name) {
    System.setErr(createDailyLogFileStream("fusionplace-syserr", name, "log"));
    System.setOut(createDailyLogFileStream("fusionplace-sysout", name, "log"));
  }
  
  private static PrintStream createDailyLogFileStream(String prefix, String name, String extension) {
    try {
      File file = getDailyLogFile(prefix, name, extension);
      if (!file.exists()) {
        file.createNewFile();
      }
      // Append mode keeps the output of earlier runs on the same day in the same file.
      FileOutputStream out = new FileOutputStream(file, true);
      return new PrintStream(out, false, "UTF8");
    } catch (IOException e) {
      handleException(e);
      // handleException exits the JVM, so this null is never handed on to System.setErr or
      // System.setOut.
      return null;
    }
  }
  
  private static File getDailyLogFile(String prefix, String name, String extension) {
    return new File(getCacheDir(), getDailyLogFileName(prefix, name, extension));
  }

  /**
   * Computed once at class load, so a process running past midnight keeps writing to the file for
   * its starting day, e.g. fusionplace-sysout.<name>.<yyyy-MM-dd>.log.
   */
  private static final String DATE_PART = getDatePart();
  
  private static String getDailyLogFileName(String prefix, String name, String extension) {
    return prefix + "." + name  + "." + DATE_PART + "." + extension;
  }
  
  private static String getDatePart() {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    Date today = new Date();
    return format.format(today);
  }

  void log(String message) {
    // Once a Logger exists, System.out is the sysout log file, so these lines land there rather
    // than on a console.
    System.out.println(dateFormat.format(now()) + "\t" + message);
  }
  
  private static Date now() {
    return new Date(System.currentTimeMillis());
  }
  
  private static void handleException(Exception e) {
    e.printStackTrace();
    System.exit(RETURN_CODE_FATAL);
  }
}
