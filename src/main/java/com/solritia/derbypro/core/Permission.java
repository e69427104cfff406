/*
 * Holds permission name constants, such as the key "releaseCars".
 */
package com.solritia.derbypro.core;

public class Permission {
	public static final String RELEASE_CARS = "releaseCars";
}
