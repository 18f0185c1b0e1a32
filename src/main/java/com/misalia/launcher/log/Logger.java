/*
 * Writes timestamped, tab-separated log lines and shows Swing message dialogs. Each construction
 * replaces System.err and System.out with append-mode UTF-8 streams on two dated files in the
 * platform cache directory. log then prints every line to that System.out as date-time, process
 * id, level and message. Messages pass through maskSecret before reaching a file or a dialog, and
 * an IOException while opening the files ends the process with code 8.
 */
package com.misalia.launcher.log;

import com.misalia.launcher.platform.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public final class Logger {
	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();
	private static final int RETURN_CODE_FATAL = 8;
	private static final long id = ProcessHandle.current().pid();
	private final String longName;

	public Logger(String logFileName, String longName) {
		this.longName = longName;
		prepareSystemErrorLog(logFileName);
	}

	public void showInfo(String message) {
		showMessage(JOptionPane.INFORMATION_MESSAGE, message);
	}

	public void fail(Exception e, String message) {
		printStackTrace(e);
		fail(message);
	}

	public void fail(String message) {
		error(message);
		showMessage(JOptionPane.ERROR_MESSAGE, message);
	}

	private void showMessage(int messageType, String message) {
		JOptionPane.showMessageDialog(null, maskSecret(message), longName, messageType);
	}

	private static void prepareSystemErrorLog(String logFileName) {
		System.setErr(createDailyLogFileStream("fusionplace-syserr", logFileName, "log"));
		System.setOut(createDailyLogFileStream("fusionplace-sysout", logFileName, "log"));
	}

	private static PrintStream createDailyLogFileStream(String prefix, String logFileName, String extension) {
		try {
			File file = getDailyLogFile(prefix, logFileName, extension);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file, true); // append
			return new PrintStream(out, false, "UTF8");
		} catch (IOException e) {
			handleException(e);
			return null;
		}
	}

	private static File getDailyLogFile(String prefix, String logFileName, String extension) {
		return new File(Platform.getCacheDir(), getDailyLogFileName(prefix, logFileName, extension));
	}

	/**
	 * Computed once when the class loads, so a process running past midnight keeps appending to
	 * the file named for its start day. File names follow prefix.logFileName.yyyy-MM-dd.log.
	 */
	private static final String DATE_PART = getDatePart();

	private static String getDailyLogFileName(String prefix, String logFileName, String extension) {
		return prefix + "." + logFileName + "." + DATE_PART + "." + extension;
	}

	private static String getDatePart() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Date today = new java.util.Date();
		return format.format(today);
	}

	public void info(String message) {
		log(LogLevel.INFO, message);
	}

	public void error(String message) {
		log(LogLevel.ERROR, message);
	}

	private enum LogLevel {
		INFO, ERROR
	}

	public void log(LogLevel level, String message) {
		System.out.println(dateFormat.format(now()) + "\t" + id + "\t" + level + "\t" + maskSecret(message));
	}

	/**
	 * The trace goes to System.out without a timestamp and to System.err after a line break and
	 * the current time, so after redirection both daily files hold it.
	 */
	public static void printStackTrace(Exception e) {
		e.printStackTrace(System.out);
		System.err.println("\n" + dateFormat.format(now()));
		e.printStackTrace(System.err);
	}

	private static java.util.Date now() {
		return new java.util.Date(System.currentTimeMillis());
	}

	private static void handleException(Exception e) {
		printStackTrace(e);
		System.exit(RETURN_CODE_FATAL);
	}

	/**
	 * The lookahead captures "state=" or "code=" as group 1, then the character class consumes key
	 * and value up to the next &. So "?code=abc&state=xyz&x=1" becomes
	 * "?code=******&state=******&x=1".
	 */
	private static String maskSecret(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		Pattern pattern = Pattern.compile("(?=(((state)|(code))=))([^&]*)");
		Matcher matcher = pattern.matcher(value);
		if (matcher.find()) {
			return matcher.replaceAll("$1******");
		}
		return value;
	}
}
