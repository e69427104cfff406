/*
 * Keeps a live list of Timeable entries and exposes the minimum, maximum and mean of their times
 * as read-only JavaFX properties. Each property is bound to a binding that rescans the whole list
 * when invalidated and skips NaN times, so an entry without a time never counts. Callers edit the
 * list through getTimes and observe the properties, and only code in this package can construct
 * one.
 */
package com.solritia.derbypro.core.schedule;

import com.solritia.commons.ObservableList;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;

public class Statistic {
	private final ObservableList<Timeable> times;
	{
		// The extractor gives the list each entry's timeProperty, while the bindings below name
		// only the list as their dependency.
		times = new ObservableList<Timeable>(timeable -> new Observable[] { timeable.timeProperty() });
	}

	private final ReadOnlyDoubleWrapper minimumTime;
	private final ReadOnlyDoubleWrapper maximumTime;
	private final ReadOnlyDoubleWrapper averageTime;
	{
		minimumTime = new ReadOnlyDoubleWrapper();
		maximumTime = new ReadOnlyDoubleWrapper();
		averageTime = new ReadOnlyDoubleWrapper();

		minimumTime.bind(Bindings.createDoubleBinding(() -> {
			// NaN means no value yet, so the first non-NaN time seeds the result; if no entry has
			// a time, NaN is returned.
			double minimum = Double.NaN;
			for (Timeable timeable : times) {
				if (!Double.isNaN(timeable.getTime())) {
					if (Double.isNaN(minimum)) {
						minimum = timeable.getTime();
					} else if (timeable.getTime() < minimum) {
						minimum = timeable.getTime();
					}
				}
			}
			return minimum;
		}, times));
		maximumTime.bind(Bindings.createDoubleBinding(() -> {
			double maximum = Double.NaN;
			for (Timeable timeable : times) {
				if (!Double.isNaN(timeable.getTime())) {
					if (Double.isNaN(maximum)) {
						maximum = timeable.getTime();
					} else if (timeable.getTime() > maximum) {
						maximum = timeable.getTime();
					}
				}
			}
			return maximum;
		}, times));
		averageTime.bind(Bindings.createDoubleBinding(() -> {
			double total = Double.NaN;
			// Division starts at 1 and is not raised for the seeding time, so it ends equal to the
			// count of non-NaN times: for 3, NaN, 5, 7 the total is 15 and division is 3, giving
			// 5; with no times, NaN/1 stays NaN.
			double division = 1;
			for (Timeable timeable : times) {
				if (!Double.isNaN(timeable.getTime())) {
					if (Double.isNaN(total)) {
						total = timeable.getTime();
					} else {
						total += timeable.getTime();
						division++;
					}
				}
			}
			return total / division;
		}, times));
	}

	Statistic() {
	}

	public ObservableList<Timeable> getTimes() {
		return times;
	}

	public double getMinimumTime() {
		return minimumTimeProperty().get();
	}

	public ReadOnlyDoubleProperty minimumTimeProperty() {
		return minimumTime.getReadOnlyProperty();
	}

	public double getMaximumTime() {
		return maximumTimeProperty().get();
	}

	public ReadOnlyDoubleProperty maximumTimeProperty() {
		return maximumTime.getReadOnlyProperty();
	}

	public double getAverageTime() {
		return averageTimeProperty().get();
	}

	public ReadOnlyDoubleProperty averageTimeProperty() {
		return averageTime.getReadOnlyProperty();
	}
}
