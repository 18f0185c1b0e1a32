/*
 * Gives the launcher one shared logging front end over a Logger. init builds that Logger, whose
 * constructor redirects standard output and error into daily files, and getInstance returns it
 * until init is called again. The event methods turn a name and optional key/value arguments into
 * "Started", "Finished", "Failed" or " - " lines, while fail and showInfo also show a dialog.
 */
package com.misalia.launcher.log;

import java.util.HashMap;
import java.util.Map;

public class LogHelper {
	private final Logger logger;
	private static LogHelper instance;

	public static void init(String logFileName, String appName) {
		instance = new LogHelper(new Logger(logFileName, appName));
	}

	public static LogHelper getInstance() {
		if (instance == null) {
			throw new RuntimeException("LogHelper is not initialized.");
		}
		return instance;
	}

	private LogHelper(Logger logger) {
		this.logger = logger;
	}

	public void showInfo(String message) {
		logger.showInfo(message);
	}

	public void started(String event) {
		started(event, new HashMap<>());
	}

	public void finished(String event) {
		finished(event, new HashMap<>());
	}

	public void failed(String event) {
		failed(event, new HashMap<>());
	}

	public void detail(String event) {
		detail(event, new HashMap<>());
	}

	public void started(String event, Map<String, Object> args) {
		logger.info("Started " + event + ". " + argsDetail(args));
	}

	public void finished(String event, Map<String, Object> args) {
		logger.info("Finished " + event + ". " + argsDetail(args));
	}

	public void failed(String event, Map<String, Object> args) {
		logger.error("Failed " + event + ". " + argsDetail(args));
	}

	public void detail(String event, Map<String, Object> args) {
		logger.info(" - " + event + ". " + argsDetail(args));
	}

	public void fail(Exception e, String msg) {
		logger.fail(e, msg);
	}

	public void fail(String msg) {
		logger.fail(" - " + msg);
	}

	/**
	 * Strips the braces from the map's toString, so {attempt=2} becomes "attempt=2". An empty map
	 * yields "", leaving lines such as "Started upload. ".
	 */
	private String argsDetail(Map<String, Object> args) {
		if (args.size() == 0) {
			return "";
		}
		String s = args.toString();
		return s.substring(1, s.length() - 1);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void printStackTrace(Exception e) {
		Logger.printStackTrace(e);
	}
}
