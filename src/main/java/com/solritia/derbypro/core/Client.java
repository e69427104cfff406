/*
 * Represents one remote client by string id with a live list of granted permission names. The
 * static potentialPermissions list holds the permissions that can be offered, shared by every
 * client and seeded with the release-cars permission.
 */
package com.solritia.derbypro.core;

import com.solritia.commons.ObservableList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Client {
	public final static ObservableList<String> potentialPermissions = new ObservableList<>();
	static {
		potentialPermissions.add(Permission.RELEASE_CARS);
	}
	
	private final StringProperty id = new SimpleStringProperty();
	private final ObservableList<String> permissions = new ObservableList<>();
	
	public String getId() {
		return id.get();
	}
	public void setId(String id) {
		this.id.set(id);
	}
	public StringProperty idProperty() {
		return id;
	}
	
	/**
	 * Returns the live list, not a copy. DerbyNow listens to it and sends a grant or revoke for
	 * each added or removed entry.
	 */
	public ObservableList<String> getPermissions() {
		return permissions;
	}
}
