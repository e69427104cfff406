/*
 * A Spinner that moves its value one step per scroll event and turns typed editor text into the
 * value of a Double or Integer value factory. A shared changing flag stops text that setting the
 * value writes into the editor from being parsed again. Parsing is deferred with runLater.
 */
package com.solritia.commons.ui.gui.javafx;

import javafx.application.Platform;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

public class ScrollSpinner<T> extends Spinner<T> {
    private boolean changing;

    public ScrollSpinner() {
        setOnScroll(scrollEvent -> {
            double yChange = scrollEvent.getDeltaY();
            // A zero vertical delta, as in a purely horizontal scroll, leaves the value alone;
            // consuming the event keeps it from reaching enclosing nodes.
            if (yChange > 0)
                increment();
            else if (yChange < 0)
                decrement();

            requestFocus();

            scrollEvent.consume();
        });


        // Adds a text listener each time a factory is set. Only Double and Integer factories are
        // accepted; any other throws. A listener does nothing while a factory of another kind is set.
        valueFactoryProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
                getEditor().textProperty().addListener((textObservable, oldText, text) -> {
                    if (changing)
                        return;

                    Platform.runLater(() -> {
                        // The factory is checked again when the task runs, since it may have been
                        // replaced in the meantime; the caret position is saved because setting
                        // the value rewrites the editor text.
                        if (getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory) {
                            try {
                                int positionCaret = getEditor().getCaretPosition();
                                changing = true;
                                // Empty text counts as 0. Text such as abc makes parseDouble
                                // throw, so the editor goes back to the previous text, which fires
                                // this listener again.
                                valueFactory.setValue(text.isEmpty() ? 0d : Double.parseDouble(text));
                                changing = false;
                                getEditor().positionCaret(positionCaret);
                            } catch (NumberFormatException numberFormatException) {
                                getEditor().textProperty().set(oldText);
                                changing = false;
                            }
                        }
                    });
                });
            } else if (newValue instanceof SpinnerValueFactory.IntegerSpinnerValueFactory) {
                getEditor().textProperty().addListener((textObservable, oldText, text) -> {
                    if (changing)
                        return;

                    Platform.runLater(() -> {
                        if (getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory) {
                            try {
                                int positionCaret = getEditor().getCaretPosition();
                                changing = true;
                                // Text such as 1.5 fails parseInt, so an Integer spinner also goes
                                // back to the previous text.
                                valueFactory.setValue(text.equals("") ? 0 : Integer.parseInt(text));
                                changing = false;
                                getEditor().positionCaret(positionCaret);
                            } catch (NumberFormatException numberFormatException) {
                                getEditor().textProperty().set(oldText);
                                changing = false;
                            }
                        }
                    });
                });
            } else {
                throw new UnsupportedOperationException("Value factory, " + newValue.getClass() + ", is not supported for editor filtering");
            }
        });
    }
}
