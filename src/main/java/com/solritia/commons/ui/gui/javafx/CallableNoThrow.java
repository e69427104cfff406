package com.solritia.commons.ui.gui.javafx;

/**
 * {@link java.util.concurrent.Callable} that does not throw an exception.
 */
@FunctionalInterface
public interface CallableNoThrow<T> {
	/**
	 * Unlike Callable.call, this declares no checked exception, so callers need no try block.
	 */
	T call();
}
