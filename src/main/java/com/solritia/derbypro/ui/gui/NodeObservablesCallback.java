/*
 * Extractor for the controller's lanes list: each added node gets its own new NodeObservable,
 * which starts watching the current heat.
 */
package com.solritia.derbypro.ui.gui;

import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.util.Callback;

class NodeObservablesCallback implements Callback<Node, Observable[]> {
    final DerbyManagementTabController controller;

    NodeObservablesCallback(DerbyManagementTabController controller) {
        this.controller = controller;
    }

    @Override
    public Observable[] call(Node param) {
        return new Observable[]{new NodeObservable(this, param)};
    }
}
