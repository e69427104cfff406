package com.solritia.derbypro.core;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A group of cars. Written once in a derby file and referred to by id after that, so a car's group
 * is the derby's group again when the file is read back.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
public class Group {
	private final SimpleStringProperty name = new SimpleStringProperty("");

	public Group() {
	}

	public Group(String name) {
		setName(name);
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public StringProperty nameProperty() {
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}
}
