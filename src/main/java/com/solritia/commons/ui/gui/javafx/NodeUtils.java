/*
 * Computes a node's offset from another node by adding up the layoutX or layoutY of the node and
 * each of its ancestors, ignoring translate values and transforms. The getTranslate methods return
 * a property at once and bind it later on the FX thread. The binding recomputes whenever any
 * layout value in either node's ancestor chain changes.
 */
package com.solritia.commons.ui.gui.javafx;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;

public class NodeUtils {
    public static DoubleProperty getTranslateX(Node translatingNode, Node otherNode) {
        DoubleProperty ret = new SimpleDoubleProperty();
        // The returned property reads 0 until this task runs. The ancestor chains are read only
        // once here, so moving a node under a new parent later adds no new dependency.
        Platform.runLater(() -> {
            List<Observable> dependencies = getAllParents(translatingNode).stream()
                    .map(Node::layoutXProperty).collect(Collectors.toList());
            dependencies.addAll(getAllParents(otherNode).stream().map(Node::layoutXProperty)
                    .collect(Collectors.toList()));
            Observable[] dependenciesArray = dependencies.toArray(new Observable[dependencies.size()]);

            // For example, if the layoutX values sum to 15 for the translating node's chain and to
            // 40 for the other's, the result is -15 - (-40) = 25.
            ret.bind(Bindings.createDoubleBinding(() -> {
                double translatingNodeX = getGlobalX(translatingNode);
                double otherNodeX = getGlobalX(otherNode);

                return translatingNodeX - otherNodeX;
            }, dependenciesArray));
        });
        return ret;
    }

    public static DoubleProperty getTranslateY(Node translatingNode, Node otherNode) {
        DoubleProperty ret = new SimpleDoubleProperty();
        Platform.runLater(() -> {
            List<Observable> dependencies = getAllParents(translatingNode).stream()
                    .map(Node::layoutYProperty).collect(Collectors.toList());
            dependencies.addAll(getAllParents(otherNode).stream().map(Node::layoutYProperty)
                    .collect(Collectors.toList()));
            Observable[] dependenciesArray = dependencies.toArray(new Observable[dependencies.size()]);

            ret.bind(Bindings.createDoubleBinding(() -> {
                double translatingNodeY = getGlobalY(translatingNode);
                double otherNodeY = getGlobalY(otherNode);

                return translatingNodeY - otherNodeY;
            }, dependenciesArray));
        });
        return ret;
    }

    /**
     * Recurses to the root first, so the list runs from the root down and ends with the node
     * itself; a node with no parent gives a one-element list.
     */
    private static List<Node> getAllParents(Node node) {
        List<Node> parents = new ArrayList<Node>();
        Node parent = node.getParent();

        if (parent != null) parents.addAll(getAllParents(parent));

        parents.add(node);

        return parents;
    }

    /**
     * Get the negated x position of a node, after including its parents' positions.
     */
    public static double getGlobalX(Node node) {
        if (node == null)
            return 0;

        // Null stops the recursion at 0, so the result is minus the sum of layoutX from the node
        // up to the root: layoutX 10, inside a parent at 5, inside a root at 0, gives -15.
        double parentGlobalX = getGlobalX(node.getParent());
        return parentGlobalX - node.getLayoutX();
    }

    /**
     * Get the negated y position of a node, after including its parents' positions.
     */
    public static double getGlobalY(Node node) {
        if (node == null)
            return 0;

        double parentGlobalY = getGlobalY(node.getParent());
        return parentGlobalY - node.getLayoutY();
    }

    public static double getRelativeX(Node node, Node parent) {
        // If the node's chain sums to 15 and the parent's to 5, this gives -5 - (-15) = 10.
        return getGlobalX(parent) - getGlobalX(node);
    }

    public static double getRelativeY(Node node, Node parent) {
        return getGlobalY(parent) - getGlobalY(node);
    }

    public static Point2D getRelative(Node node, Node parent) {
        return new Point2D(getRelativeX(node, parent), getRelativeY(node, parent));
    }
}
