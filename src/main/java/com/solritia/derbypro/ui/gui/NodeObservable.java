/*
 * Observable that stands for one place-indicator node in the controller's lanes list.
 * LaneTimeListener calls notifyListeners when a lane time changes, and the list's extractor turns
 * that into a change that rebuilds the winner order.
 */
package com.solritia.derbypro.ui.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;

class NodeObservable implements Observable {
    final Node node;
    final NodeObservablesCallback owner;
    private final List<InvalidationListener> listeners;

    NodeObservable(NodeObservablesCallback owner, Node node) {
        this.owner = owner;
        this.node = node;
        listeners = new ArrayList<>();
        // Registered at creation so the node starts following the current heat.
        this.owner.controller.heatValue.addListener(new HeatValueListener(this));
    }

    final void notifyListeners() {
        listeners.forEach(invalidationListener -> invalidationListener.invalidated(this));
    }

    @Override
    public void addListener(InvalidationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        listeners.remove(listener);
    }
}
