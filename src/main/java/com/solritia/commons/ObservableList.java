/*
 * An ObservableListWrapper backed by a fresh ArrayList; with an extractor, the list also reports
 * changes in the observables returned for each element.
 */
package com.solritia.commons;

import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;

import javafx.beans.Observable;
import javafx.util.Callback;

public class ObservableList<E> extends ObservableListWrapper<E> {
    public ObservableList() {
        super(new ArrayList<>());
    }

    public ObservableList(Callback<E, Observable[]> extractor) {
        super(new ArrayList<>(), extractor);
    }
}
