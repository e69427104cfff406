/*
 * Checked exception carrying a message and a cause, created only through a package-private
 * constructor.
 */
package com.solritia.commons.serial;

public class SerialPortCreationException extends Exception {
	private static final long serialVersionUID = 1L;

	SerialPortCreationException(String s, Exception e) {
		super(s, e);
	}
}
