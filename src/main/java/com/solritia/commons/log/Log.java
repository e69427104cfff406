/*
 * Writes timestamped, level-tagged messages to the console and keeps a copy of each one in a
 * static string that getLog returns. Each public method turns its argument into text, using
 * Toolbox.getStackTrace for throwables, and passes it to the private log method. That method
 * builds a header with getHeader, prints BAD, EXCEPTION and CRASH lines to standard error and all
 * other levels to standard output, then appends the line to the kept history. Calls to debug are
 * dropped while the debug flag is false.
 */
package com.solritia.commons.log;

import com.solritia.commons.Toolbox;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log {
	/**
	 * Package-visible switch, true by default; when it is false, debug returns before anything is
	 * printed or stored.
	 */
	static boolean debug = true;

	/**
	 * Log something very bad
	 * 
	 * @param mess
	 *            message
	 * @param ex
	 *            exception
	 */
	public static void bad(String mess, Throwable ex) {
		// The message and the stack trace are joined with no separator, so a newline or space must
		// already end mess if one is wanted.
		log(LogType.BAD, mess + Toolbox.getStackTrace(ex));
	}

	/**
	 * Log something very bad
	 * 
	 * @param mess
	 *            message
	 */
	public static void bad(String mess) {
		log(LogType.BAD, mess);
	}

	/**
	 * Log something very bad
	 * 
	 * @param ex
	 *            exception
	 */
	public static void bad(Throwable ex) {
		log(LogType.BAD, Toolbox.getStackTrace(ex));
	}

	public static void crash(Throwable e) {
		log(LogType.CRASH, Toolbox.getStackTrace(e));
	}

	public static void debug(Object mess) {
		if (!debug)
			return;
		// A Throwable passed to debug is logged as its full stack trace rather than its toString.
		if (mess instanceof Throwable)
			mess = Toolbox.getStackTrace((Throwable) mess);
		log(LogType.DEBUG, mess);
	}

	public static void exception(Throwable e) {
		log(LogType.EXCEPTION, Toolbox.getStackTrace(e));
	}

	public static void fine(Object obj) {
		// toString is called here, before log's null check, so a null obj throws
		// NullPointerException, unlike normal, which logs "null".
		log(LogType.FINE, obj.toString());
	}

	/**
	 * Every message logged since the class loaded, separated by newlines; nothing shown here
	 * shortens or clears it.
	 */
	private static String log = "";

	public static String getLog() {
		return log;
	}

	/**
	 * Log something normal
	 * 
	 * @param obj
	 *            the object to log
	 */
	public static void normal(Object obj) {
		log(LogType.NORMAL, obj);
	}

	/**
	 * Log something to be worried about
	 */
	public static void warning(String str) {
		log(LogType.WARNING, str);
	}

	private static String getHeader(LogType type) {
		// A new formatter on each call, because SimpleDateFormat instances must not be shared
		// between threads. The pattern gives a 12-hour time with milliseconds and an AM/PM marker,
		// e.g. "[WARNING:03:07:09:042:PM] ".
		DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss:SSS:a");
		return "[" + type + ":" + dateFormat.format(Calendar.getInstance().getTime()) + "] ";
	}

	private static void log(LogType type, Object mess) {
		String message = getHeader(type);
		String text;
		if (mess == null) {
			text = "null";
		} else {
			text = mess.toString();
		}
		message += text;
		// The three severe levels go to standard error; every other level goes to standard output.
		if (type == LogType.BAD || type == LogType.EXCEPTION || type == LogType.CRASH) {
			System.err.println(message);
		} else {
			System.out.println(message);
		}
		// A newline is added only between entries, so the history never starts with an empty line.
		if (log.length() > 0)
			log += "\n";
		log += message;
	}
}
