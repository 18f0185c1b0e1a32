/*
 * Stand-in for the Windows proxy selector library's logger: it keeps the backend that the
 * launcher hands in, as the library does.
 */
package jp.co.fusions.win_proxy_selector.util;

public final class Logger {
	public enum LogLevel {
		ERROR, WARNING, INFO, TRACE, DEBUG
	}

	public interface LogBackEnd {
		void log(Class<?> clazz, LogLevel logLevel, String msg, Object... params);
	}

	private static LogBackEnd backend;

	public static void setBackend(LogBackEnd backend) {
		Logger.backend = backend;
	}
}
