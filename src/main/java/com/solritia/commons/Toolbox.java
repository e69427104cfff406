package com.solritia.commons;

import com.solritia.commons.property.DefaultableProperty;
import com.solritia.commons.settings.Settings;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JOptionPane;

/**
 * Static helpers shared by the commons and the program.
 */
public class Toolbox {
	private static final Random RANDOM = new Random();

	public static String getStackTrace(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	/**
	 * One "key: value" line per system property, sorted by key.
	 */
	public static String getSystemProperties() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, Object> entry : new TreeMap<>(System.getProperties()).entrySet()) {
			sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(System.lineSeparator());
		}
		return sb.toString();
	}

	public static void showErrorMessage(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Opens the url in the desktop browser off the calling thread. onFail runs when there is none
	 * or it can't open the page.
	 */
	public static void browse(String url, Runnable onFail) {
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception | Error e) {
				onFail.run();
			}
		}).start();
	}

	/**
	 * The first element whose mapped value equals value, or null.
	 */
	public static <T, V> T findInList(List<T> list, Function<T, V> function, V value) {
		for (T t : list) {
			if (Objects.equals(function.apply(t), value)) {
				return t;
			}
		}
		return null;
	}

	public static <T> void shuffleArray(T[] array) {
		for (int i = array.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			T t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	/**
	 * Reads an integer after optional blanks. The character that ends it is consumed.
	 */
	public static int readInt(InputStream inputStream) throws IOException {
		String number = readNumber(inputStream);
		if (!number.matches("[+-]?\\d+")) {
			throw new InputMismatchException(number);
		}
		return Integer.parseInt(number);
	}

	/**
	 * Reads a decimal number after optional blanks. The character that ends it is consumed.
	 */
	public static double readDouble(InputStream inputStream) throws IOException {
		return Double.parseDouble(readNumber(inputStream));
	}

	private static String readNumber(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		int read = inputStream.read();
		while (read == ' ' || read == '\t') {
			read = inputStream.read();
		}
		while (read >= 0 && (Character.isDigit(read) || read == '.' || read == '-' || read == '+')) {
			sb.append((char) read);
			read = inputStream.read();
		}
		return sb.toString();
	}

	/**
	 * A function that calls the named no-argument method of a Settings object, e.g.
	 * "race_showforProperty".
	 */
	public static Function<Settings, DefaultableProperty<?>> getFunction(String methodName) {
		return settings -> {
			try {
				return (DefaultableProperty<?>) settings.getClass().getMethod(methodName).invoke(settings);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(methodName, e);
			}
		};
	}
}
