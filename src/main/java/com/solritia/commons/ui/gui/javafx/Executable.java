/*
 * Defines a no-argument action that may throw any checked exception.
 */
package com.solritia.commons.ui.gui.javafx;

@FunctionalInterface
public interface Executable {
	void execute() throws Exception;
}
