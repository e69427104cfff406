/*
 * Draws a heads-up overlay on a race view: a running timer at the top center, place-number labels
 * over listed regions, and, for the region listed first in the winner order, either an animated
 * arrow swinging from the top center or a checkered-flag image. initialize must be called once
 * before use; it builds the child nodes and wires bindings and listeners, so later changes to the
 * winner order, pane width, display method or style properties reach the nodes without further
 * calls. Other Region children are moved vertically by updateAllNodes, onto a half circle in arrow
 * mode or to a fixed top gap otherwise. The arrow's base line is driven only through arrowAngle,
 * which transitions animate, and the head lines follow the base through bindings.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ObservableList;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.derbypro.core.Core;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.util.Duration;

import org.fxmisc.easybind.EasyBind;

public class HeadsUpDisplay extends Pane {
    private final BooleanProperty showArrow = new SimpleBooleanProperty();
    private final BooleanProperty showTimer = new SimpleBooleanProperty();

    /**
     * Starts as CHECKERED_FLAG; a change repositions every Region child and switches which of
     * arrow and flag can be visible.
     */
    private final ObjectProperty<WinnerDisplayMethod> winnerDisplayMethod = new SimpleObjectProperty<>(WinnerDisplayMethod.CHECKERED_FLAG);

    /**
     * Index 0 is first place and feeds firstWinner; every listed region gets a place label, stored
     * in winnerHeaders with the region as its key.
     */
    private final ObservableList<Region> winnerOrder = new ObservableList<>();

    private final ObjectProperty<Color> timerColor = new SimpleObjectProperty<>();
    private final ObjectProperty<Font> timerFont = new SimpleObjectProperty<>();

    /**
     * The arrow head angle is how "wide" the two
     * lines at the end get. It's measured in radians.
     */
    private final DoubleProperty arrowHeadAngle = new SimpleDoubleProperty();
    private final ObjectProperty<Color> arrowColor = new SimpleObjectProperty<>();
    private final DoubleProperty arrowHeadLength = new SimpleDoubleProperty();
    private final DoubleProperty arrowWidth = new SimpleDoubleProperty();

    /**
     * Seconds per arrow sweep; each transition made by createArrowMoveTransition takes its
     * duration from this.
     */
    final DoubleProperty arrowAnimationTime = new SimpleDoubleProperty(2); // seconds

    /**
     * The Y position of the nodes when the arrow display method is not used.
     */
    private final DoubleProperty nodeTopGap = new SimpleDoubleProperty();
    /**
     * The gap between a node and the flag above it.
     */
    private final DoubleProperty nodeFlagGap = new SimpleDoubleProperty();
    /**
     * The width of the checkered flag image.
     */
    private final DoubleProperty flagWidth = new SimpleDoubleProperty();

    private final ObjectProperty<Color> placeIndicatorColor = new SimpleObjectProperty<>();
    private final ObjectProperty<Font> placeIndicatorFont = new SimpleObjectProperty<>();

    /**
     * The distance from the start of the arrow to the tip.
     */
    private final DoubleProperty arrowLength = new SimpleDoubleProperty();
    /**
     * The distance from the start of the arrow to where the main line
     * starts.
     */
    private final DoubleProperty arrowStartLength = new SimpleDoubleProperty();
    /**
     * The angle of the arrow.
     */
    final DoubleProperty arrowAngle = new SimpleDoubleProperty();

    /**
     * Bound in initialize to the first entry of winnerOrder, or null when it is empty, so it must
     * not be set directly.
     */
    private final ObjectProperty<Region> firstWinner = new SimpleObjectProperty<>();
    /**
     * Maps each listed region to its place label; updateNodeY also uses its values to recognise
     * the HUD's own labels.
     */
    private final Map<Region, Label> winnerHeaders = new HashMap<>();

    private GUI gui;
    /**
     * The arrow transition currently in use; replaced each time the arrow position listener runs.
     */
    private Transition animation;

    private Label timerLabel;

    /**
     * Adds half the layout size to the layout position, e.g. layoutX 100 and width 50 give x 125.
     */
    private static Point2D findCenterOfNode(Node node) {
        return new Point2D(
                node.getLayoutBounds().getWidth() / 2 + node.getLayoutX(),
                node.getLayoutBounds().getHeight() / 2 + node.getLayoutY());
    }

    /**
     * Turns an angle and a distance into a point from start; JavaFX y grows downward, so angle
     * pi/2 with length 300 from (400, 0) lands near (400, 300).
     */
    private static Point2D projectPoint(double angle, Point2D start, double arrowLength) {
        double x = arrowLength * Math.cos(angle) + start.getX();
        double y = arrowLength * Math.sin(angle) + start.getY();

        return new Point2D(x, y);
    }

    /**
     * Each call adds another timer label, arrow group and flag, so it is meant to run once, with a
     * GUI whose core and resource bundle are usable.
     */
    public void initialize(final GUI gui) {
        this.gui = gui;

        // The base line starts halfway out, so only the outer half of arrowLength is drawn.
        arrowStartLength.bind(arrowLength.multiply(0.5));

        widthProperty().addListener((observable, oldValue, newValue) -> updateAllNodes());

        // Any child change repositions the regions; each newly added Region also gets listeners so
        // that later moves or resizes reposition them too. The HUD's own labels get these
        // listeners as well, but updateNodeY skips them.
        getChildren().addListener((ListChangeListener) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    change.getAddedSubList().stream()
                            .filter(node -> node instanceof Region)
                            .forEach(node -> {
                        Region region = (Region) node;
                        region.layoutXProperty().addListener((observable, oldValue, newValue) -> updateAllNodes());
                        region.widthProperty().addListener((observable, oldValue, newValue) -> updateAllNodes());
                        region.heightProperty().addListener((observable, oldValue, newValue) -> updateAllNodes());
                    });
                }
            }

            updateAllNodes();
        });

        winnerDisplayMethodProperty().addListener((observable, oldValue, newValue) -> updateAllNodes());
        nodeTopGapProperty().addListener((observable, oldValue, newValue) -> updateAllNodes());


        // Recomputed on any winnerOrder change, so firstWinner changes only when the first entry
        // does.
        firstWinner.bind(Bindings.createObjectBinding(() -> {
            if (winnerOrder.isEmpty()) {
                return null;
            } else {
                return winnerOrder.get(0);
            }
        }, winnerOrder));

        /*
         * Timer
         */
        // Show timer in HUD
        timerLabel = new Label();
        // Elapsed seconds since the timer was last started, written by the animation timer on
        // every frame.
        DoubleProperty time = new SimpleDoubleProperty(0);
        // Fills the resource bundle pattern with the time at four decimals, e.g. 3.14159 seconds
        // shows as 3.1416.
        timerLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (gui == null) {
                return ""; // not initialized yet
            } else {
                return MessageFormat.format(
                        gui.getResourceBundle().getString("ui.gui.derbydisplay.timer"),
                        String.format("%.4f", time.get()));
            }
        }, time));

        // Visible only while both showTimer and the application's show-timer setting are true.
        timerLabel.visibleProperty().bind(showTimer.and(gui.getCore().getSettings().appearance_derbydisplay_showtimerProperty()));
        timerLabel.textFillProperty().bind(timerColorProperty());
        timerLabel.fontProperty().bind(timerFontProperty());

        // uses nanoseconds
        AnimationTimer timer = new AnimationTimer() {
            private long startTime;

            // Recording the start here means every restart counts from zero again.
            @Override
            public void start() {
                startTime = System.nanoTime();

                super.start();
            }

            @Override
            public void handle(long timestamp) {
                // one billion nanoseconds per second.
                time.set(((double) (timestamp - startTime)) / (double) 1000000000);
            }
        };
        // Stopping leaves the last time on the label; starting again resets it through start().
        showTimer.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                timer.start();
            } else {
                timer.stop();
            }
        });

        // Centers the label, e.g. pane width 800 and label width 120 give layoutX 340.
        timerLabel.layoutXProperty().bind(
                widthProperty().divide(2).subtract(timerLabel.widthProperty().divide(2)));
        timerLabel.setLayoutY(0);

        getChildren().add(timerLabel);

         /*
         * Arrow display mode
         */
        Group arrow = new Group(); // holds all arrow components
        // The arrow needs both showArrow and the ARROW method to be visible; the position listener
        // checks only showArrow, so the geometry keeps moving while the group is hidden by the
        // method.
        arrow.visibleProperty().bind(showArrow.and(winnerDisplayMethodProperty().isEqualTo(WinnerDisplayMethod.ARROW)));

        Line arrowBase = new Line();
        arrowBase.strokeProperty().bind(arrowColorProperty());
        arrowBase.strokeWidthProperty().bind(arrowWidthProperty());
        arrowBase.setStrokeLineCap(StrokeLineCap.ROUND);

        Line arrowHead1 = new Line();
        arrowHead1.strokeProperty().bind(arrowColorProperty());
        arrowHead1.strokeWidthProperty().bind(arrowWidthProperty());
        arrowHead1.setStrokeLineCap(StrokeLineCap.ROUND);

        Line arrowHead2 = new Line();
        arrowHead2.strokeProperty().bind(arrowColorProperty());
        arrowHead2.strokeWidthProperty().bind(arrowWidthProperty());
        arrowHead2.setStrokeLineCap(StrokeLineCap.ROUND);

        arrow.getChildren().addAll(arrowBase, arrowHead1, arrowHead2);

        getChildren().add(arrow);


        /*
         * Arrow display mode: angle
         */
        DoubleProperty arrowStartX = new SimpleDoubleProperty();
        DoubleProperty arrowStartY = new SimpleDoubleProperty();

        // The arrow pivots at the top center of the pane.
        arrowStartX.bind(widthProperty().divide(2));
        arrowStartY.set(0);

        // Arrow length is 3/4 the distance from the middle to the edge
        arrowLengthProperty().bind(widthProperty().divide(2).multiply(0.75));

        // Runs on each change of first winner, pivot, winner position or showArrow. A running
        // transition is stopped first so two never write arrowAngle at once; when showArrow is
        // false nothing restarts and the arrow stays where it stopped.
        CallNowChangeListener arrowPositionListener = new CallNowChangeListener() {
            @Override
            public void changed() {
                // stop animation if already running
                if (animation != null && animation.getStatus() == Animation.Status.RUNNING) {
                    animation.stop();
                }

                if (showArrow.get()) {
                    if (firstWinner.get() != null) {
                        Point2D center = findCenterOfNode(firstWinner.get());
                        // Angle from the pivot to the winner's center, e.g. pivot (400, 0) and
                        // center (100, 300) give atan2(300, -300) = 3pi/4.
                        double endAngle = Math.atan2(
                                center.getY() - arrowStartY.get(),
                                center.getX() - arrowStartX.get());

                        // Starting from the current angle makes the arrow turn smoothly instead of
                        // jumping.
                        animation = createArrowMoveTransition(arrowAngle.get(), endAngle);
                        animation.play();
                    } else {
                        // With no winner, the arrow sweeps back and forth between pointing right
                        // and pointing left through the lower half, without end.
                        animation = createArrowMoveTransition(0, Math.PI);
                        animation.setCycleCount(Animation.INDEFINITE);
                        animation.setAutoReverse(true);
                        animation.play();
                    }
                }
            }
        };

        firstWinner.addListener(arrowPositionListener);

        arrowStartX.addListener(arrowPositionListener);
        arrowStartY.addListener(arrowPositionListener);

        // The selection follows whichever region is currently first, so moving that region re-aims
        // the arrow.
        EasyBind.select(firstWinner).selectObject(Node::layoutXProperty)
                .addListener(arrowPositionListener);
        EasyBind.select(firstWinner).selectObject(Node::layoutYProperty)
                .addListener(arrowPositionListener);

        showArrow.addListener(arrowPositionListener);

        // Recomputes the base line from the new angle, e.g. width 800 and angle 0 give start (550,
        // 0) and end (700, 0).
        arrowAngle.addListener((observable, oldValue, newValue) -> {
            Point2D start = projectPoint(
                    arrowAngle.get(),
                    new Point2D(arrowStartX.get(), arrowStartY.get()),
                    arrowStartLength.get());

            Point2D end = projectPoint(
                    arrowAngle.get(),
                    new Point2D(arrowStartX.get(), arrowStartY.get()),
                    getArrowLength());

            // Start is written before end, so when the end change makes the head bindings
            // recompute they already see the new start.
            arrowBase.setStartX(start.getX());
            arrowBase.setStartY(start.getY());
            arrowBase.setEndX(end.getX());
            arrowBase.setEndY(end.getY());
        });

        // arrow heads
        arrowHead1.startXProperty().bind(arrowBase.endXProperty());
        // Both head lines start at the tip of the base line, so they move with it.
        arrowHead1.startYProperty().bind(arrowBase.endYProperty());
        arrowHead2.startXProperty().bind(arrowBase.endXProperty());
        arrowHead2.startYProperty().bind(arrowBase.endYProperty());

        // The start coordinates are left out here; they change in the same listener just before
        // the end does.
        ObservableValue[] pointInvalidation = {
                arrowBase.endXProperty(), arrowBase.endYProperty(),
                arrowHeadAngleProperty(), arrowHeadLengthProperty()};

        // The base angle points from the tip back toward the start, and this head is turned by
        // plus the head angle. For an arrow pointing right with tip (700, 0), head angle pi/6 and
        // length 20, the end lands near (682.7, -10).
        arrowHead1.endXProperty().bind(Bindings.createDoubleBinding(() -> {
            double arrowBaseAngle = Math.atan2(
                    arrowBase.getStartY() - arrowBase.getEndY(),
                    arrowBase.getStartX() - arrowBase.getEndX());

            return Math.cos(arrowBaseAngle + getArrowHeadAngle()) * getArrowHeadLength() + arrowBase.getEndX();
        }, pointInvalidation));

        arrowHead1.endYProperty().bind(Bindings.createDoubleBinding(() -> {
            double arrowBaseAngle = Math.atan2(
                    arrowBase.getStartY() - arrowBase.getEndY(),
                    arrowBase.getStartX() - arrowBase.getEndX());

            return Math.sin(arrowBaseAngle + getArrowHeadAngle()) * getArrowHeadLength() + arrowBase.getEndY();
        }, pointInvalidation));

        // The mirror of the first head, turned by minus the head angle; the same example ends near
        // (682.7, 10).
        arrowHead2.endXProperty().bind(Bindings.createDoubleBinding(() -> {
            double arrowBaseAngle = Math.atan2(
                    arrowBase.getStartY() - arrowBase.getEndY(),
                    arrowBase.getStartX() - arrowBase.getEndX());

            return Math.cos(arrowBaseAngle - getArrowHeadAngle()) * getArrowHeadLength() + arrowBase.getEndX();
        }, pointInvalidation));

        arrowHead2.endYProperty().bind(Bindings.createDoubleBinding(() -> {
            double arrowBaseAngle = Math.atan2(
                    arrowBase.getStartY() - arrowBase.getEndY(),
                    arrowBase.getStartX() - arrowBase.getEndX());

            return Math.sin(arrowBaseAngle - getArrowHeadAngle()) * getArrowHeadLength() + arrowBase.getEndY();
        }, pointInvalidation));

        /*
         * Checkered flag
         */
        ImageView checkeredFlag = new ImageView(
                new Image(getClass().getResourceAsStream("checkered-flag.png")));
        // Keeping the ratio lets flagWidth alone set the size, with the height following.
        checkeredFlag.setPreserveRatio(true);
        checkeredFlag.fitWidthProperty().bind(flagWidth);

        // Shown only when there is a first winner, the flag method is chosen, and the heat state
        // is not READY.
        checkeredFlag.visibleProperty().bind(
                firstWinner.isNotNull()
                        .and(winnerDisplayMethod.isEqualTo(WinnerDisplayMethod.CHECKERED_FLAG))
                        .and(gui.getCore().heatStateProperty().isNotEqualTo(Core.HeatState.READY)));
        // Re-anchors the flag above each new first winner; when the list empties, the flag keeps
        // its last bindings and is hidden by its visibility binding.
        firstWinner.addListener(new CallNowChangeListener() {
            @Override
            public void changed() {
                if (firstWinner.get() == null) {
                    return;
                }
                keepAbove(checkeredFlag, firstWinner.get());
            }
        });

        /*
         * Place indicator
         * Appears over the current place's car
         */
        winnerOrder.addListener((ListChangeListener<Region>) c -> {
            // Keeps one place label per listed region in step with winnerOrder.
            while (c.next()) {
                // A reorder renumbers the labels in the changed range, e.g. swapping the first two
                // entries rewrites their texts to 1 and 2.
                if (c.wasPermutated()) {
                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        winnerHeaders.get(winnerOrder.get(i)).setText(getPlaceForIndex(i));
                    }
                } else {
                    // Removed regions lose their label both from the pane and from the map.
                    if (c.wasRemoved()) {
                        for (Region region : c.getRemoved()) {
                            getChildren().remove(winnerHeaders.get(region));
                            winnerHeaders.remove(region);
                        }
                    }
                    if (c.wasAdded()) {
                        c.getAddedSubList().forEach(region -> {
                            // The text comes from the region's current index in the list.
                            Label label = new Label(getPlaceForIndex(winnerOrder.indexOf(region)));
                            label.textFillProperty().bind(placeIndicatorColorProperty());
                            label.fontProperty().bind(placeIndicatorFontProperty());
                            // The first-place label stays hidden; first place is marked by the
                            // flag or the arrow.
                            label.visibleProperty().bind(label.textProperty().isNotEqualTo("1"));
                            getChildren().add(label);
                            keepAbove(label, region);
                            winnerHeaders.put(region, label);
                        });
                    }
                }
            }
        });

        // Added after the timer and arrow group, so it is drawn over them.
        getChildren().add(checkeredFlag);
    }

    /**
     * Turns a zero-based index into a one-based place, e.g. 0 gives 1.
     */
    private String getPlaceForIndex(int i) {
        return String.valueOf(i + 1);
    }

    /**
     * Centers node horizontally over the region and puts its bottom edge nodeFlagGap above the
     * region's top, e.g. a region at x 100, width 60, y 200 with a 20 by 16 label and gap 4 puts
     * the label at (120, 180). Binding again replaces earlier layout bindings on node.
     */
    private void keepAbove(Node node, Region above) {
        DoubleProperty width = new SimpleDoubleProperty();
        DoubleProperty height = new SimpleDoubleProperty();

        // An ImageView has no width or height property, so its scaled size is read from its bounds
        // in parent; labels bind to their own size, and other node types keep a size of 0.
        if (node instanceof ImageView) {
            ImageView imageView = (ImageView) node;
            imageView.boundsInLocalProperty().addListener(new CallNowChangeListener() {
                @Override
                public void changed() {
                    width.set(imageView.getBoundsInParent().getWidth());
                    height.set(imageView.getBoundsInParent().getHeight());
                }
            });
        } else if (node instanceof Label) {
            Label label = (Label) node;
            width.bind(label.widthProperty());
            height.bind(label.heightProperty());
        }

        node.layoutXProperty().bind(
                above.layoutXProperty()
                        .add(above.widthProperty().divide(2))
                        .subtract(width.divide(2)));
        node.layoutYProperty().bind(
                above.layoutYProperty().subtract(height).subtract(nodeFlagGap));
    }

    /**
     * Moves the angle linearly from fromAngle to toAngle over one cycle.
     */
    private Transition createArrowMoveTransition(double fromAngle, double toAngle) {
        return new Transition() {
            {
                arrowAnimationTime.addListener(new CallNowChangeListener() {
                    @Override
                    public void changed() {
                        // The cycle duration follows arrowAnimationTime when that property
                        // changes.
                        setCycleDuration(Duration.seconds(arrowAnimationTime.get()));
                    }
                });
            }

            @Override
            protected void interpolate(double frac) {
                // Linear interpolation, e.g. from 0 to pi at frac 0.25 gives pi/4.
                arrowAngle.set((toAngle - fromAngle) * frac + fromAngle);
            }
        };
    }

    /**
     * Updates the Y position of the given node so that
     * its edge is touching the outside of the screen.
     *
     * @param node The node to be updated.
     */
    private void updateNodeY(Region node) {
        // Non-Region children such as the arrow group and flag are already filtered out by
        // updateAllNodes; the HUD's own labels are skipped here.
        if (winnerHeaders.containsValue(node) || node == timerLabel) {
            return; // do not fuss with ourselves
        }

        double x, y, nodeWidth, nodeHeight;
        x = node.getLayoutX();
        nodeWidth = node.getWidth();
        nodeHeight = node.getHeight();

        if (getWinnerDisplayMethod() == WinnerDisplayMethod.ARROW) {
            // In arrow mode the node is centered on a half circle of radius half the pane width
            // hanging from the top edge.
            y = findPointOfContactOnCircle(x + nodeWidth / 2, getWidth() / 2) - nodeHeight / 2;
        } else {
            // Outside arrow mode every node sits at the same fixed Y.
            y = getNodeTopGap();
        }

        node.setLayoutY(y);
    }

    /**
     * @param x      The X position
     * @param radius The radius of the circle centered at X=radius
     * @return the Y value on the circle at the given X
     */
    private double findPointOfContactOnCircle(double x, double radius) {
        // The circle is centered at (radius, 0), so with radius 400 and x 100 the offset is -300
        // and the result is sqrt(160000 - 90000), about 264.6; at x 400 the result is 400.
        double xOnCircle = x - radius;

        return Math.sqrt(Math.pow(radius, 2) - Math.pow(xOnCircle, 2));
    }

    private void updateAllNodes() {
        // runLater defers positioning until after the current event, so sizes and positions set
        // during it are read as updated; each call queues a separate pass.
        Platform.runLater(() ->
                getChildren().stream()
                        .filter(node -> node instanceof Region)
                        .forEach(node -> updateNodeY((Region) node)));
    }

    public double getArrowHeadLength() {
        return arrowHeadLength.get();
    }

    public void setArrowHeadLength(double arrowHeadLength) {
        this.arrowHeadLength.set(arrowHeadLength);
    }

    public DoubleProperty arrowHeadLengthProperty() {
        return arrowHeadLength;
    }

    /**
     * The live list: edits to it drive the place labels, the flag and the arrow.
     */
    public ObservableList<Region> getWinnerOrder() {
        return winnerOrder;
    }

    public double getArrowHeadAngle() {
        return arrowHeadAngle.get();
    }

    /**
     * In radians, measured from the base line on each side.
     */
    public void setArrowHeadAngle(double arrowHeadAngle) {
        this.arrowHeadAngle.set(arrowHeadAngle);
    }

    public DoubleProperty arrowHeadAngleProperty() {
        return arrowHeadAngle;
    }

    private double getArrowLength() {
        return arrowLength.get();
    }

    /**
     * arrowLength is bound to the pane width in initialize, and JavaFX refuses set on a bound
     * property, so this works only before that call.
     */
    private void setArrowLength(double arrowLength) {
        this.arrowLength.set(arrowLength);
    }

    private DoubleProperty arrowLengthProperty() {
        return arrowLength;
    }

    public Color getArrowColor() {
        return arrowColor.get();
    }

    public void setArrowColor(Color arrowColor) {
        this.arrowColor.set(arrowColor);
    }

    public ObjectProperty<Color> arrowColorProperty() {
        return arrowColor;
    }

    public double getArrowWidth() {
        return arrowWidth.get();
    }

    public void setArrowWidth(double arrowWidth) {
        this.arrowWidth.set(arrowWidth);
    }

    public DoubleProperty arrowWidthProperty() {
        return arrowWidth;
    }

    public WinnerDisplayMethod getWinnerDisplayMethod() {
        return winnerDisplayMethod.get();
    }

    /**
     * The change triggers updateAllNodes and switches arrow and flag visibility through their
     * bindings.
     */
    public void setWinnerDisplayMethod(WinnerDisplayMethod winnerDisplayMethod) {
        this.winnerDisplayMethod.set(winnerDisplayMethod);
    }

    public ObjectProperty<WinnerDisplayMethod> winnerDisplayMethodProperty() {
        return winnerDisplayMethod;
    }

    public double getNodeTopGap() {
        return nodeTopGap.get();
    }

    /**
     * Used as the Y of every positioned region outside arrow mode; a change repositions them.
     */
    public void setNodeTopGap(double nodeTopGap) {
        this.nodeTopGap.set(nodeTopGap);
    }

    public DoubleProperty nodeTopGapProperty() {
        return nodeTopGap;
    }

    public double getNodeFlagGap() {
        return nodeFlagGap.get();
    }

    /**
     * Read live by the keepAbove bindings, so labels and flag move at once.
     */
    public void setNodeFlagGap(double nodeFlagGap) {
        this.nodeFlagGap.set(nodeFlagGap);
    }

    public DoubleProperty nodeFlagGapProperty() {
        return nodeFlagGap;
    }

    public double getFlagWidth() {
        return flagWidth.get();
    }

    /**
     * The flag's height follows from its aspect ratio.
     */
    public void setFlagWidth(double flagWidth) {
        this.flagWidth.set(flagWidth);
    }

    public DoubleProperty flagWidthProperty() {
        return flagWidth;
    }

    public Color getPlaceIndicatorColor() {
        return placeIndicatorColor.get();
    }

    public void setPlaceIndicatorColor(Color placeIndicatorColor) {
        this.placeIndicatorColor.set(placeIndicatorColor);
    }

    public ObjectProperty<Color> placeIndicatorColorProperty() {
        return placeIndicatorColor;
    }

    public Font getPlaceIndicatorFont() {
        return placeIndicatorFont.get();
    }

    public void setPlaceIndicatorFont(Font placeIndicatorFont) {
        this.placeIndicatorFont.set(placeIndicatorFont);
    }

    public ObjectProperty<Font> placeIndicatorFontProperty() {
        return placeIndicatorFont;
    }

    public boolean getShowArrow() {
        return showArrow.get();
    }

    /**
     * Besides visibility, this restarts or stops the arrow animation through the position
     * listener.
     */
    public void setShowArrow(boolean showArrow) {
        this.showArrow.set(showArrow);
    }

    public BooleanProperty showArrowProperty() {
        return showArrow;
    }

    public boolean getShowTimer() {
        return showTimer.get();
    }

    /**
     * True starts the timer from zero; false stops it and leaves the last value shown.
     */
    public void setShowTimer(boolean showTimer) {
        this.showTimer.set(showTimer);
    }

    public BooleanProperty showTimerProperty() {
        return showTimer;
    }

    public Color getTimerColor() {
        return timerColor.get();
    }

    public void setTimerColor(Color timerColor) {
        this.timerColor.set(timerColor);
    }

    public ObjectProperty<Color> timerColorProperty() {
        return timerColor;
    }

    public Font getTimerFont() {
        return timerFont.get();
    }

    public void setTimerFont(Font timerFont) {
        this.timerFont.set(timerFont);
    }

    public ObjectProperty<Font> timerFontProperty() {
        return timerFont;
    }

    public enum ArrowDisplayMethod {
        POINT_TO, ANGLE
    }

    /**
     * Chooses how the first place is marked: ARROW swings the arrow toward it and puts regions on
     * the half circle, CHECKERED_FLAG shows the flag above it.
     */
    public enum WinnerDisplayMethod {
        ARROW, CHECKERED_FLAG
    }
}
