package com.solritia.commons;

/**
 * Keeps the packages whose variables a dump covers.
 */
public class VariableDumper {
	private static String[] packagesForVariableDump = new String[0];

	public static void setPackagesForVariableDump(String[] packages) {
		packagesForVariableDump = packages;
	}
}
