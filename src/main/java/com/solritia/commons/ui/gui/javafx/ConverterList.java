package com.solritia.commons.ui.gui.javafx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * Wraps another {@link ObservableList}, except each element in the list is converted to
 * a different element with a {@link Callback}.
 * <p>
 * Can not be modified directly, must modify the wrapped list.
 *
 * @param <T> The type of elements being wrapped
 * @param <Y> The converted elements being made
 */
public class ConverterList<T, Y> extends AbstractList<Y> implements ObservableList<Y> {
	/**
	 * This list is wrapped and being converted.
	 */
	private ObservableList<T> wrappedList;
	/**
	 * Called to convert from {@link #wrappedList} elements
	 * to this list's elements.
	 * <p>
	 * Callback should have a type of: <br>
	 * {@code Callback<TheElementFromTheDesiredList, TheElementFromTheDesiredListConverterListShouldHave>}
	 */
	private Callback<T, Y> converter;
	
	private List<ListChangeListener<? super Y>> listeners = new ArrayList<>();
	private List<InvalidationListener> invalidationListeners = new ArrayList<>();
	
	/**
	 * Default constructor.
	 */
	public ConverterList() {
	}
	/**
	 * Constructor. Wraps the provided {@link ObservableList}.
	 * @param wrappedList the wrapped type being converted
	 * @param converter the converter to convert from the {@code wrappedList}'s type
	 * to this list's type
	 */
	public ConverterList(ObservableList<T> wrappedList, Callback<T, Y> converter) {
		setWrappedList(wrappedList);
		setConverter(converter);
	}
	
	@Override
	public void addListener(ListChangeListener<? super Y> listener) {
		listeners.add(listener);
	}
	@Override
	public void removeListener(ListChangeListener<? super Y> listener) {
		listeners.remove(listener);
	}
	@Override
	public void addListener(InvalidationListener listener) {
		invalidationListeners.add(listener);
	}
	public void removeListener(InvalidationListener listener) {
		invalidationListeners.remove(listener);
	}
	
	/**
	 * Every mutator throws UnsupportedOperationException; content changes only through the wrapped
	 * list.
	 */
	@Override
	public boolean addAll(Y... elements) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean setAll(Y... elements) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean setAll(Collection<? extends Y> col) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean removeAll(Y... elements) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void remove(int from, int to) {
		throw new UnsupportedOperationException();
	}
	public boolean retainAll(Y... elements) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Y get(int i) {
		// Converts on every read with no caching, so the converter runs each time and may return a
		// new object each time.
		return converter.call(wrappedList.get(i));
	}
	
	@Override
	public int size() {
		// Size always matches the wrapped list because elements map one to one.
		return wrappedList.size();
	}
	
	public Callback<T, Y> getConverter() {
		return converter;
	}
	public void setConverter(Callback<T, Y> converter) {
		this.converter = converter;
	}
	
	public ObservableList<T> getWrappedList() {
		return wrappedList;
	}
	public void setWrappedList(ObservableList<T> wrappedList) {
		this.wrappedList = wrappedList;
		
		// Each change of the wrapped list is forwarded to this list's listeners as a change whose
		// elements pass through the converter.
		wrappedList.addListener((ListChangeListener<T>) c -> {
			// next and reset delegate to the wrapped change, so this change and the wrapped one
			// move through the same sub-changes together.
			ListChangeListener.Change<? extends Y> newChange = new ListChangeListener.Change<Y>(this) {
				@Override
				public boolean next() {
					return c.next();
				}
				@Override
				public void reset() {
					c.reset();
				}
				
				@Override
				public int getFrom() {
					return c.getFrom();
				}
				@Override
				public int getTo() {
					return c.getTo();
				}
				
				@Override
				public List<Y> getRemoved() {
					// Removed elements are converted when read, so they need not be the same
					// objects that get returned earlier.
					List removed = new ArrayList<>();
					c.getRemoved().forEach(t -> removed.add(converter.call(t)));
					return removed;
				}
				
				@Override
				protected int[] getPermutation() {
					if (c.wasPermutated()) {
						// One entry per permuted position, offset by getFrom. For example, from 2
						// and to 5 give three entries, taken from the wrapped permutation of 2, 3
						// and 4.
						int[] array = new int[c.getTo() - c.getFrom()];
						for (int i = 0; i < array.length; i++) {
							array[i] = c.getPermutation(i + getFrom());
						}
						return array;
					}else {
						return new int[0];
					}
				}
				
				@Override
				public boolean wasUpdated() {
					return c.wasUpdated();
				}
				@Override
				public boolean wasPermutated() {
					return c.wasPermutated();
				}
				
				@Override
				public boolean wasAdded() {
					return c.wasAdded();
				}
				@Override
				public boolean wasRemoved() {
					return c.wasRemoved();
				}
				@Override
				public boolean wasReplaced() {
					return c.wasReplaced();
				}

				@Override
				public List<Y> getAddedSubList() {
					if (wasAdded()) {
						List<Y> added = new ArrayList<>();
						// Added elements are read from the wrapped list in its current state over
						// getFrom to getTo, then converted.
						wrappedList.subList(getFrom(), getTo()).forEach(t -> added.add(converter.call(t)));
						return added;
					}else {
						return Collections.emptyList();
					}
				}
				@Override
				public int getRemovedSize() {
					return c.getRemovedSize();
				}
				@Override
				public int getAddedSize() {
					return c.getAddedSize();
				}
				@Override
				public int getPermutation(int i) {
					return c.getPermutation(i);
				}
			};
			
			// Listeners are copied first, so a listener may add or remove listeners while being
			// notified. Each one reads the change from its start.
			new ArrayList<>(listeners).forEach(listChangeListener -> {
				newChange.reset();
				listChangeListener.onChanged(newChange);
			});
		});
		// Invalidation is reported with this list as the observable, not the wrapped list.
		wrappedList.addListener((InvalidationListener) observable -> invalidationListeners.forEach(invalidationListener -> invalidationListener.invalidated(this)));
	}
}
