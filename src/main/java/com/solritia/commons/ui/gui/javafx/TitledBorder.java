/*
 * A stack pane that draws a ControlsFX line border, titled with the given text, around an inner
 * stack pane.
 */
package com.solritia.commons.ui.gui.javafx;

import javafx.beans.DefaultProperty;
import javafx.beans.NamedArg;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import org.controlsfx.tools.Borders;

@DefaultProperty("content")
public class TitledBorder extends StackPane {
    private StackPane contentStackPane;

    public TitledBorder(@NamedArg("text") String text) {
        this.contentStackPane = new StackPane();
        super.getChildren().add(Borders.wrap(contentStackPane).lineBorder().title(text).buildAll());
    }

    /**
     * Through the default property, FXML children are added here, so they sit inside the border
     * rather than beside it.
     */
    public ObservableList<Node> getContent() {
        return contentStackPane.getChildren();
    }
}
