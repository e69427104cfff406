/*
 * Scans the source tree for translation keys and checks that the US bundle, loaded with
 * UTF8Control, contains each one. Keys come from Java literals starting with ui., commons. or
 * core., from %key attributes in FXML files, and from one entry per bug priority, their count read
 * from the bundle itself.
 */
package com.solritia.derbypro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.solritia.derbypro.core.UTF8Control;

class LanguageTest {

	/**
	 * Every key the Java sources name (concatenated literals joined, as in the status tooltips),
	 * every bug priority entry and every %key of the FXML views is in the bundle as GUI loads it.
	 */
	@Test
	void everyKeyNamedIsInTheBundle() throws IOException {
		ResourceBundle bundle = ResourceBundle.getBundle("com/solritia/derbypro/assets/language/Language",
				Locale.US, new UTF8Control());
		Set<String> keys = new TreeSet<>();
		// The key must end in a word character, so a prefix literal such as "ui.gui." joined to a
		// variable is skipped.
		find(Path.of("src/main/java"), ".java", Pattern.compile("\"((?:ui|commons|core)\\.[\\w.]*\\w)\""), keys);
		find(Path.of("src/main/resources"), ".fxml", Pattern.compile("\"%([^\"\\s]+)\""), keys);
		// With 3 here, keys commons.bugsubmit.priority.0 to .2 must exist.
		int priorities = Integer.parseInt(bundle.getString("commons.bugsubmit.priority.number"));
		for (int i = 0; i < priorities; i++) {
			keys.add("commons.bugsubmit.priority." + i);
		}
		// Stops the test passing on an empty scan, as a run from another working folder would
		// give.
		assertTrue(keys.contains("ui.gui.derbymanagement.heatstatus"), "the scan found no keys");
		// Comparing with an empty list makes the failure message name every missing key.
		List<String> missing = keys.stream().filter(key -> !bundle.containsKey(key)).collect(Collectors.toList());
		assertEquals(List.of(), missing);
	}

	private static void find(Path root, String suffix, Pattern pattern, Set<String> keys) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			// The cast to Iterable lets IOException from readString leave the loop, which a stream
			// forEach would not allow.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(suffix))::iterator) {
				// Drops quote, plus and quote between adjacent literals, across line breaks too,
				// so "ui." + "x" is matched as "ui.x".
				Matcher matcher = pattern.matcher(Files.readString(file).replaceAll("\"\\s*\\+\\s*\"", ""));
				while (matcher.find()) {
					keys.add(matcher.group(1));
				}
			}
		}
	}
}
