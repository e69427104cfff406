/*
 * Serializable username and password pair. toString joins them with a colon, e.g. "user:pw", and
 * fileName names the file it is saved to.
 */
package com.solritia.commons.login;

import java.io.Serializable;

@Deprecated
public class Login implements Serializable {
	public static final String fileName = ".login";
	private static final long serialVersionUID = 1L;
	public String username;
	public String password;

	@Override
	public String toString() {
		return username + ":" + password;
	}
}
