/*
 * Contract for objects with a double time exposed as a property.
 */
package com.solritia.derbypro.core.schedule;

import javafx.beans.property.DoubleProperty;

public interface Timeable {
	public double getTime();

	public void setTime(double time);

	public DoubleProperty timeProperty();
}
