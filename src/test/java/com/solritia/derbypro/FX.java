package com.solritia.derbypro;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once and runs code on its thread for the tests.
 */
public class FX {
	static {
		Platform.startup(() -> {
		});
		Platform.setImplicitExit(false);
	}

	/**
	 * Runs the callable on the JavaFX thread and waits for its result.
	 */
	public static <T> T call(Callable<T> callable) throws Exception {
		CompletableFuture<T> future = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				future.complete(callable.call());
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		});
		return future.get(30, TimeUnit.SECONDS);
	}

	public static void run(Runnable runnable) throws Exception {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Waits, up to fifteen seconds, until the condition holds on the JavaFX thread.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !call(condition); i++) {
			Thread.sleep(100);
		}
		if (!call(condition)) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Lets the runLater calls queued so far run.
	 */
	public static void settle() throws Exception {
		run(() -> {
		});
	}
}
