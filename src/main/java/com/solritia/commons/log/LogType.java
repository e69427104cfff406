/*
 * Severity levels that Log writes into each header and uses to choose the output stream.
 */
package com.solritia.commons.log;

public enum LogType {
	BAD, CRASH, DEBUG, EXCEPTION, FINE, NORMAL, WARNING;

}
