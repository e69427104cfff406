/*
 * Tests ConverterList and NoMutateListWrapper on plain observable lists: each of two listeners on
 * a converted list gets the mapped added elements, and a wrapper whose handler writes straight to
 * the list keeps retainAll's handling of duplicates and the list's own index exceptions.
 */
package com.solritia.commons.ui.gui.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

/**
 * The list wrappers of the commons: ConverterList and NoMutateListWrapper.
 */
class ListWrapperTest {
	@Test
	void everyListenerOfAConverterListSeesTheChange() {
		ObservableList<Integer> numbers = FXCollections.observableArrayList();
		// Maps each number to "#" plus the number, so 1 and 2 become "#1" and "#2".
		ConverterList<Integer, String> texts = new ConverterList<>(numbers, number -> "#" + number);
		List<String> first = new ArrayList<>();
		List<String> second = new ArrayList<>();
		// Two listeners, so a change passed on to only one of them shows as a missing entry in the
		// other list.
		texts.addListener((ListChangeListener<String>) change -> {
			// Loops on next because one change can hold several sub-changes.
			while (change.next())
				first.addAll(change.getAddedSubList());
		});
		texts.addListener((ListChangeListener<String>) change -> {
			while (change.next())
				second.addAll(change.getAddedSubList());
		});
		// One addAll gives one change with both elements added.
		numbers.addAll(1, 2);
		assertEquals(List.of("#1", "#2"), first);
		assertEquals(List.of("#1", "#2"), second);
	}

	/**
	 * A wrapper whose mutations go to the list itself, as a handler that allows them would do.
	 */
	private static ObservableList<String> wrap(ObservableList<String> list) {
		// Each mutating call goes straight to the list, so what the test sees comes from the
		// wrapper itself.
		return NoMutateListWrapper.wrap(list, new NoMutateListWrapper.MutateHandler<String>() {
			public boolean add(String t) {
				return list.add(t);
			}

			public void add(int index, String element) {
				list.add(index, element);
			}

			public String set(int index, String element) {
				return list.set(index, element);
			}

			public boolean remove(Object o) {
				return list.remove(o);
			}

			public String remove(int index) {
				return list.remove(index);
			}

			public List<String> getList() {
				return list;
			}
		});
	}

	@Test
	void noMutateListWrapperKeepsTheListsRulesAndExceptions() {
		ObservableList<String> list = FXCollections.observableArrayList("a", "b", "a", "c");
		ObservableList<String> wrapped = wrap(list);
		// every copy of a retained element stays
		wrapped.retainAll("a", "c");
		assertEquals(List.of("a", "a", "c"), list);
		// the call's own exception reaches the caller
		assertThrows(IndexOutOfBoundsException.class, () -> wrapped.get(3));
		assertThrows(IndexOutOfBoundsException.class, () -> wrapped.remove(3));
	}
}
