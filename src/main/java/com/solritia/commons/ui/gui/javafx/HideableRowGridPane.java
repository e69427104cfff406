package com.solritia.commons.ui.gui.javafx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * A GridPane that allows rows to be hidden. Please don't make rows visible and
 * invisible by changing individual children's visibility. Instead, hide the
 * entire row at once using the {@link #hideRow(Node)} and {@link #showRow(Node)}
 * methods.
 */
public class HideableRowGridPane extends GridPane {
	/**
	 * The key is the node passed to hideRow. The value holds every node in its row at hide time,
	 * so showRow needs the same key node.
	 */
	private Map<Node, Node[]> hiddenRows = new HashMap<>();
	
	/**
	 * True while this class adds or removes a child itself. The children listener then leaves the
	 * visibility listener attached to a merely hidden node.
	 */
	private boolean changing;
	
	/**
	 * A hidden node is removed from the children so GridPane gives it no space. Showing it re-adds
	 * it at the end of the children list.
	 */
	public final ChangeListener<Boolean> changeListener = (observable, oldValue, hidden) -> {
		Node node = (Node) ((BooleanProperty) observable).getBean();
		if (node.isVisible()) {
			changing = true;
			getChildren().add(node);
			changing = false;
		}else {
			changing = true;
			getChildren().remove(node);
			changing = false;
		}
	};
	
	public HideableRowGridPane() {
		super();
		//add a change listener to all children
		getChildren().addListener((ListChangeListener<Node>) (change) -> {
			
			// Skips the pane's own add and remove, so hidden nodes keep their visibility listener.
			if (changing) return;
			
			while (change.next()) {
				//add change listeners to newly added children
				if (change.wasAdded()) {
					for (Node node : change.getAddedSubList()) {
						node.visibleProperty().addListener(changeListener);
					}
				}
				
				//remove change listeners from removed children
				if (change.wasRemoved()) {
					for (Node node : change.getRemoved()) {
						node.visibleProperty().removeListener(changeListener);
					}
				}
			}
		});
	}
	
	@Override
	protected double computeMinHeight(double width) {
		double subtract = 0;
		if (getLastNode() != null) {
			// Each empty row above the last row still adds one vgap. With vgap 10 and two empty
			// rows, the height is 20 smaller.
			subtract = countHiddenBefore(getLastNode()) * getVgap();
		}
		return super.computeMinHeight(width) - subtract;
	}
	@Override
	protected double computePrefHeight(double width) {
		double subtract = 0;
		if (getLastNode() != null) {
			subtract = countHiddenBefore(getLastNode()) * getVgap();
		}
		return super.computePrefHeight(width) - subtract;
	}
	
	/**
	 * @return a node in the last row or null if there are no items in the GridPane.
	 */
	private Node getLastNode() {
		Node last = null;
		for (Node node : getChildren()) {
			if (last == null) last = node;
			// Every child needs a row constraint, because the Integer row index is unboxed here.
			if (getRowIndex(node) > getRowIndex(last)) {
				last = node;
			}
		}
		return last;
	}
	
	private int countHiddenBefore(Node node) {
		int hiddenBefore = 0;
		// Hidden rows count as empty here, because their nodes were removed from the children.
		for (int i = getRowIndex(node) - 1; i >= 0; i--) {
			if (!containsSomethingInRow(i)) {
				hiddenBefore++;
			}
		}
		return hiddenBefore;
	}
	
	@Override
	protected void layoutInArea(Node child, double areaX, double areaY, double areaWidth, double areaHeight, double areaBaselineOffset, Insets margin, boolean fillWidth, boolean fillHeight, HPos halignment, VPos valignment) {
		// Moves the child up by one vgap for each empty row above it.
		double removeHeight = countHiddenBefore(child) * getVgap();
		layoutInArea(child, areaX, areaY - removeHeight, areaWidth, areaHeight, areaBaselineOffset, margin, fillWidth, fillHeight, halignment, valignment, isSnapToPixel());
	}
	
	private boolean containsSomethingInRow(int rowIndex) {
		for (Node node : getChildren()) {
			if (GridPane.getRowIndex(node) == rowIndex) return true;
		}
		return false;
	}
	
	/**
	 * Hides the row containing the given node.
	 * @param node the node in the row to hide
	 */
	public void hideRow(Node node) {
		// Hiding again with the same key node does nothing.
		if (hiddenRows.containsKey(node)) return;
		
		List<Node> row = new ArrayList<>();
		
		for (Node rowNode : getChildren()) {
			// Objects.equals, because a row index can be null.
			if (Objects.equals(GridPane.getRowIndex(rowNode), GridPane.getRowIndex(node))) {
				row.add(rowNode);
			}
		}
		
		// Each setVisible(false) fires changeListener, which removes that node from the children.
		row.forEach(rowNode -> rowNode.setVisible(false));
		
		hiddenRows.put(node, row.toArray(new Node[row.size()]));
	}
	
	/**
	 * Shows the row containing the given node.
	 * @param node the node in the row to show
	 */
	public void showRow(Node node) {
		if (!hiddenRows.containsKey(node)) return;
		
		for (Node rowNode : hiddenRows.get(node)) {
			rowNode.setVisible(true);
		}
		
		hiddenRows.remove(node);
	}
}
