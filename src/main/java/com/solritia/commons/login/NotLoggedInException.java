/*
 * Checked exception with no members other than its serial version.
 */
package com.solritia.commons.login;

@Deprecated
public class NotLoggedInException extends Exception {
	private static final long serialVersionUID = 1L;

}
