package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.ShouldNeverHappenException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

/**
 * Helpers that run work on the JavaFX thread and block the caller until it finishes.
 */
public class JavaFXUtils {
	/**
	 * Runs a Callable on the JavaFX thread and waits for the Callable to return.
	 * @param callable a Callable to run
	 * @param timeout amount of time in milliseconds to wait for the Callable to
	 * return. A timeout of 0 will disable the timeout. If the Callable does
	 * not return before the timeout, a {@link TimeoutException} will be
	 * thrown.
	 * @return the value the Callable returned
	 * @throws InterruptedException if the current thread was interrupted while
	 * waiting
	 * @throws ExecutionException if the Callable threw an exception.
	 * @throws TimeoutException if the Callable did not return before the timeout.
	 */
	public static <T> T runNow(Callable<T> callable, long timeout) throws
			ExecutionException,
			InterruptedException,
			TimeoutException {
		FutureTask<T> futureTask = new FutureTask<>(callable);
		// On the FX thread the task runs directly. Queuing it and then waiting would block that
		// thread on its own queue.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(futureTask);
		}else {
			futureTask.run();
		}
		// A timeout of 0 waits indefinitely. On the FX thread the task has already finished, so
		// get returns at once. A timed-out task stays queued and may still run later.
		return timeout == 0 ?
				futureTask.get() :
				futureTask.get(timeout, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Runs a Callable on the JavaFX thread and waits for the Callable to return.
	 * @param callable a Callable to run
	 * @return the value the Callable returned
	 * @throws InterruptedException if the current thread was interrupted while
	 * waiting
	 * @throws ExecutionException if the Callable threw an exception.
	 */
	public static <T> T runNow(Callable<T> callable) throws
			ExecutionException,
			InterruptedException {
		try {
			// The untimed get never throws TimeoutException.
			return runNow(callable, 0);
		}catch (TimeoutException e) {
			// won't happen
			throw new ShouldNeverHappenException(e);
		}
	}
	
	/**
	 * Runs a CallableNoThrow on the JavaFX thread and waits for the Callable to
	 * return.
	 * @param callable a CallableNoThrow to run
	 * @return the value the Callable returned
	 */
	public static <T> T runNowNoThrow(CallableNoThrow<T> callable) {
		try {
			// callable.call declares no checked exception, so an ExecutionException can only carry
			// a runtime exception or an error.
			return runNow(() -> callable.call());
		}catch (ExecutionException | InterruptedException e) {
			// Checked exceptions are rethrown unchecked, keeping the cause's message.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs an Executable on the JavaFX thread and waits for the Executable to return.
	 * @param executable an Executable to run
	 * @throws InterruptedException if the current thread was interrupted while
	 * waiting
	 * @throws ExecutionException if the Executable threw an exception.
	 */
	public static void runNow(Executable executable) throws
			ExecutionException,
			InterruptedException {
		runNow(() -> {
			executable.execute();
			// Returns null to fit the Callable form.
			return null;
		});
	}
	
	/**
	 * Runs a Runnable on the JavaFX thread and waits for the Runnable to return.
	 * @param runnable a Runnable to run
	 */
	public static void runNowNoThrow(Runnable runnable) {
		runNowNoThrow(() -> {
			runnable.run();
			return null;
		});
	}
}
