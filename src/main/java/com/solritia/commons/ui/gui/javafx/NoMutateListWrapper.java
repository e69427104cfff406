package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.log.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ObservableList;

/**
 * A List wrapper that prevents the list from being mutated.
 */
public class NoMutateListWrapper<E> implements InvocationHandler {
	/**
	 * Maps each mutating ObservableList method to the MutateHandler method with the same name and
	 * parameter types. It is filled once, when the class loads.
	 */
	private static final Map<Method, Method> METHOD_MAP = new HashMap<>();
	
	static {
		// initialize METHOD_MAP
		// ensures that the methods defined in MutateHandler mirror those in List
		for (Method method : ObservableList.class.getMethods()) {
			try {
				// Picks methods starting with add, set, remove, clear or retain, but skips the
				// listener methods and removeIf. Each one picked must have a matching method
				// declared on MutateHandler itself, or getDeclaredMethod throws.
				if ((method.getName().startsWith("add") || method.getName().startsWith("set")
						|| method.getName().startsWith("remove") || method.getName().startsWith("clear")
						|| method.getName().startsWith("retain")) && !method.getName().endsWith("Listener")
						&& !method.getName().endsWith("If"))
					METHOD_MAP.put(method,
							MutateHandler.class.getDeclaredMethod(method.getName(), method.getParameterTypes()));
			} catch (NoSuchMethodException e) {
				// A mismatch is logged, and the method stays mapped to null, so a call of it is
				// refused rather than passed to the wrapped list.
				Log.bad("MutateHandler methods are not consistent with those of ObservableList! ", e);
				METHOD_MAP.put(method, null);
			}
		}

		Log.debug("Method maping: " + METHOD_MAP);
	}
	
	private ObservableList<E> list;
	private MutateHandler<E> mutateHandler;
	
	NoMutateListWrapper(ObservableList<E> list, MutateHandler<E> mutateHandler) {
		this.list = list;
		this.mutateHandler = mutateHandler;
	}

	/**
	 * Reads go to list and mutations go to mutateHandler. The cast is unchecked, because the proxy
	 * only declares ObservableList.
	 */
	public static <E> ObservableList<E> wrap(ObservableList<E> list, MutateHandler<E> mutateHandler) {
		return (ObservableList<E>) Proxy.newProxyInstance(NoMutateListWrapper.class.getClassLoader(),
				new Class[] { ObservableList.class }, new NoMutateListWrapper<>(list, mutateHandler));
	}

	/**
	 * Matches by name and parameter types, not Method equality, so a call declared on a
	 * super-interface such as List still finds its entry. This is a linear scan on every call.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			for (Method m : METHOD_MAP.keySet()) {
				if (Objects.equals(m.getName(), method.getName())
						&& Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) {
					if (METHOD_MAP.get(m) == null)
						throw new UnsupportedOperationException(method.getName() + " has no MutateHandler method");
					return METHOD_MAP.get(m).invoke(mutateHandler, args);
				}
			}

			// Everything not mapped, including listener registration, runs on the wrapped list.
			return method.invoke(list, args);
		} catch (InvocationTargetException e) {
			// the caller gets the exception of the call itself
			throw e.getCause();
		}
	}
	
	/**
	 * Receives every mutation made through the proxy. getList must reflect the current contents,
	 * because clear, retainAll and remove(int, int) read from it.
	 */
	public static abstract class MutateHandler<T> {
		public abstract boolean add(T t);

		public abstract void add(int index, T element);

		public abstract T set(int index, T element);
		
		/**
		 * Removes the first occurrence of the specified element from this list, if
		 * it is present
		 * 
		 * @param o
		 *            element to be removed from this list, if present
		 * @return {@code true} if the list contained the specified element
		 * @throws ClassCastException
		 *             if the type of the specified element is incompatible with this
		 *             list
		 * @throws NullPointerException
		 */
		public abstract boolean remove(Object o);
		
		/**
		 * Removes the element at the specified position in this list
		 * 
		 * @param index
		 *            the index of the element to be removed
		 * @return the element that was removed from the list
		 * @throws IndexOutOfBoundsException
		 *             if the index is out of range ({@code index < 0 || index >=
		 *             size()})
		 */
		public abstract T remove(int index);
		
		/**
		 * Get the list being used
		 */
		public abstract List<T> getList();
		
		/**
		 * A default implementation
		 * 
		 * @return if the list was changed
		 */
		public boolean addAll(Collection<? extends T> collection) {
			boolean changed = false;
			for (T t : collection) {
				if (add(t))
					changed = true;
			}
			return changed;
		}
		
		/**
		 * A default implementation
		 * @return if list was changed
		 */
		public boolean addAll(int i, Collection<? extends T> collection) {
			// Inserts at consecutive indices, so [a, b] at index 2 puts a at 2 and b at 3. Returns
			// true for any non-empty collection, since add(int, T) reports nothing.
			boolean changed = false;
			for (T t : collection) {
				add(i, t);
				changed = true;
				i++;
			}
			return changed;
		}
		
		public void clear() {
			// Goes through remove(int), so the subclass sees each element removed.
			remove(0, getList().size());
		}
		
		public boolean retainAll(Collection<?> collection) {
			// The copy keeps only the elements absent from collection. Those are then removed, one
			// occurrence per copy entry.
			List<?> clone = new ArrayList<>(getList());
			clone.removeAll(collection);
			return removeAll(clone);
		}
		
		public boolean removeAll(Collection<?> collection) {
			boolean changed = false;
			for (Object t : collection) {
				if (remove(t))
					changed = true;
			}
			return changed;
		}
		
		public boolean addAll(T[] ts) {
			boolean changed = false;
			for (T t : ts) {
				if (add(t))
					changed = true;
			}
			return changed;
		}
		

		public boolean setAll(T[] ts) {
			// The result reflects only the add step, not the clear.
			clear();
			return addAll(ts);
		}
		
		public boolean setAll(Collection col) {
			clear();
			return addAll(col);
		}
		
		public boolean removeAll(T[] ts) {
			boolean changed = false;
			for (T t : ts) {
				if (remove(t))
					changed = true;
			}
			return changed;
		}
		
		public boolean retainAll(T[] ts) {
			List<T> clone = new ArrayList<>(getList());
			for (T t : ts) {
				clone.removeAll(Collections.singleton(t));
			}
			return removeAll(clone);
		}
		
		/**
		 * Remove from startInclusive, to endExclusive
		 */
		public void remove(int startInclusive, int endExclusive) {
			// Removes at startInclusive (endExclusive - startInclusive) times. For example,
			// remove(1, 4) removes index 1 three times.
			for (int i = startInclusive; i < endExclusive; i++) {
				// later elements shift down after each removal
				remove(startInclusive);
			}
		}
	}
}
