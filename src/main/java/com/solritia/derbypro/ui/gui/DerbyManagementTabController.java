/*
 * Drives the derby management tab by binding its status circles, labels, buttons and per-lane grid
 * to the core's running schedule, heat state and finish-line interface, and by answering remote
 * permission requests with a yes/no dialog. initialize must run once, after the FXML fields are
 * injected and before any button handler, since every handler reads the stored GUI. Lane time
 * changes travel from each heat lane through the lanes list's per-node observables into a listener
 * that rebuilds winnerOrder. The order of winnerOrder then sets the place number shown above each
 * lane column. The grid gains or loses whole columns whenever the schedule's lane count changes.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ObservableList;
import com.solritia.commons.ShouldNeverHappenException;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.ui.gui.javafx.JavaFXUtils;
import com.solritia.commons.ui.gui.javafx.ScrollSpinner;
import com.solritia.commons.ui.gui.javafx.TitledBorder;
import com.solritia.commons.ui.gui.javafx.YesNoDialog;
import com.solritia.derbypro.core.Core;
import com.solritia.derbypro.core.HardwareChoice;
import com.solritia.derbypro.core.Permission;
import com.solritia.derbypro.core.finishlineinterface.FinishLineInterface;
import com.solritia.derbypro.core.schedule.Heat;
import com.solritia.derbypro.core.schedule.Lane;
import com.solritia.derbypro.core.schedule.QuickRace;
import com.solritia.derbypro.core.schedule.RoundHeatSchedule;
import com.solritia.derbypro.core.schedule.Schedule;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.fxmisc.easybind.EasyBind;

public class DerbyManagementTabController {
    /**
     * Mirrors the core's running schedule so the lane count and current heat can be selected from
     * it.
     */
    private final ObjectProperty<Schedule> schedule = new SimpleObjectProperty<>();
    /**
     * Lane count of the running schedule; package-visible so HeatValueListener can check a lane
     * index against it.
     */
    final IntegerProperty laneCount = new SimpleIntegerProperty();
    /**
     * Current heat of the running schedule, shared with HeatValueListener and the place-indicator
     * bindings; null when there is no schedule or no heat.
     */
    final ObjectProperty<Heat> heatValue = new SimpleObjectProperty<>();
    /**
     * Fraction of the grid width each lane column takes: 1 divided by the lane count, so 0.25 for
     * four lanes.
     */
    private final DoubleProperty cellPercentWidth = new SimpleDoubleProperty();
    /**
     * Heat state mirrored from the core; it drives the heat status colour and the postpone and
     * rerun buttons.
     */
    private final ObjectProperty<Core.HeatState> state = new SimpleObjectProperty<>();
    /**
     * Lanes of the current heat that have a time, fastest first. Its extractor fires a change when
     * any held lane's time changes, so bindings that depend on it recompute.
     */
    private final ObservableList<Lane> winnerOrder = new ObservableList<>(lane -> new Observable[]{lane.timeProperty()});
    /**
     * One place-indicator label per lane column, kept in column order, so a node's index here is
     * its lane. The extractor gives each node a NodeObservable that reports lane time changes as
     * list changes.
     */
    final ObservableList<Node> lanes = new ObservableList<>(new NodeObservablesCallback(this));
    @FXML
    private HBox roundHeatGroup;
    @FXML
    private Label roundLabel;
    @FXML
    private Label heatLabel;
    @FXML
    private Label percentDoneLabel;
    @FXML
    private Label derbyId;
    @FXML
    private Circle derbyRunningStatus;
    @FXML
    private Circle finishLineStatus;
    @FXML
    private Circle heatStatus;
    @FXML
    private GridPane runningGridPane;
    @FXML
    private TitledBorder postponeArea;
    @FXML
    private ScrollSpinner<Integer> postponeDistanceSpinner;
    /**
     * Kept so the spinner range can be narrowed later and its value read when postponing.
     */
    private IntegerSpinnerValueFactory postponeDistanceSpinnerValueFactory;
    @FXML
    private Button postponeButton;
    @FXML
    private Button rerunButton;
    @FXML
    private Button releaseButton;
    private GUI gui;

    /**
     * Wires all bindings and listeners; gui must not be null and the FXML fields must already be
     * injected.
     */
    void initialize(GUI gui) {
        this.gui = gui;

        // Runs at setup and on every schedule change. It shows the round and heat labels only for
        // a round/heat schedule and then follows that schedule's current heat.
        gui.getCore().runningScheduleProperty().addListener(new CallNowChangeListener() {
            @Override
            public void changed() {
                Schedule schedule = gui.getCore().getRunningSchedule();
                if (schedule instanceof RoundHeatSchedule) {
                    roundHeatGroup.setVisible(true);
                    RoundHeatSchedule roundHeatSchedule = (RoundHeatSchedule) schedule;

                    roundHeatSchedule.currentHeatProperty().addListener(new CallNowChangeListener() {
                        @Override
                        public void changed() {
                            // Skips the update while the schedule has no current heat, so the last
                            // text stays in place.
                            if (roundHeatSchedule.getCurrentHeat() == null) {
                                return;
                            }
                            // Round and heat are counted from zero, so one is added for display;
                            // round 0 shows as round 1.
                            roundLabel.setText(MessageFormat.format(gui.getResourceBundle().getString("ui.gui.derbymanagement.round"), roundHeatSchedule.getCurrentHeat().getRound() + 1));
                            heatLabel.setText(MessageFormat.format(gui.getResourceBundle().getString("ui.gui.derbymanagement.heat"), roundHeatSchedule.getCurrentHeat().getHeat() + 1));
                        }
                    });
                } else {
                    roundHeatGroup.setVisible(false);
                }
            }
        });

        // These select chains follow whichever schedule is running and give null when none is.
        ObservableValue<? extends Number> currentHeatIndex = EasyBind.select(gui.getCore()
                .runningScheduleProperty())
                .selectObject(Schedule::currentHeatIndexProperty);
        ObservableValue<? extends Number> totalHeats = EasyBind.select(gui.getCore().runningScheduleProperty())
                .selectObject(Schedule::totalHeatCountProperty);
        ObservableValue<Boolean> finished = EasyBind.select(gui.getCore()
                .runningScheduleProperty()).selectObject(Schedule::finishedProperty);
        // needed to trigger
        finished.addListener((observable, oldValue, newValue) -> {
        });

        // Percent done is the current heat index divided by the total heat count, times 100, and
        // is forced to 100 once the schedule is finished. For example, index 3 of 12 heats gives
        // 25. The text is empty while no schedule is running.
        percentDoneLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (currentHeatIndex.getValue() == null || totalHeats.getValue() == null ||
                    gui.getCore().getRunningSchedule() == null) {
                return "";
            }

            return MessageFormat.format(gui.getResourceBundle()
                            .getString("ui.gui.derbymanagement.percentdone"),
                    gui.getCore().getRunningSchedule().isFinished() ?
                            100 : (((int) currentHeatIndex.getValue()) / totalHeats.getValue()
                            .doubleValue() * 100));
        }, currentHeatIndex, totalHeats, finished));
        //hide round percent when it doesn't exist (QuickRace)
        percentDoneLabel.visibleProperty().bind(Bindings.createBooleanBinding(() -> !(gui.getCore()
                .runningScheduleProperty().get() instanceof QuickRace), gui.getCore()
                .runningScheduleProperty()));

        // Shows the derby id, or the localized "none" text while the id is null, and recomputes
        // when the id changes.
        derbyId.textProperty().bind(Bindings.createStringBinding(() -> MessageFormat.format(gui.getResourceBundle()
                        .getString("ui.gui.derbymanagement.derbyid"),
                gui.getCore().getDerbyNow().getDerbyId() == null ?
                        gui.getResourceBundle().getString("ui.gui.derbymanagement.derbyid.none") :
                        gui.getCore().getDerbyNow().getDerbyId()), gui.getCore().getDerbyNow().derbyIdProperty()));

        // Receives a permission and a client id and builds and shows the dialog through
        // JavaFXUtils.runNow, returning its result, so the request is granted only when the answer
        // is YES.
        gui.getCore().getDerbyNow().setPermissionRequestHandler((permission, clientId) -> {
            try {
                return JavaFXUtils.runNow(() -> {
                    String messageKey;
                    YesNoDialog yesNoDialog = new YesNoDialog();
                    yesNoDialog.initOwner(gui.getMainGUIStage());
                    // Only RELEASE_CARS has a message key; any other permission throws.
                    switch (permission) {
                        case Permission.RELEASE_CARS:
                            messageKey = "ui.gui.derbymanagement.permissionrequest.releasecars";
                            break;
                        default:
                            throw new ShouldNeverHappenException("missing key case for permission: " + permission);
                    }
                    yesNoDialog.setContentText(MessageFormat.format(gui.getResourceBundle().getString(messageKey), clientId));
                    YesNoDialog.YesNoOption answer = yesNoDialog.prompt();
                    return answer == YesNoDialog.YesNoOption.YES;
                });
            } catch (ExecutionException | InterruptedException e) {
                throw new ShouldNeverHappenException(e);
            }
        });

        state.bind(gui.getCore().heatStateProperty());
        Tooltip.install(derbyRunningStatus, new Tooltip(gui.getResourceBundle().getString("ui" +
                ".gui.derbymanagement.derbyrunningstatus")));
        // Green while a derby runs, red otherwise.
        derbyRunningStatus.fillProperty().bind(Bindings.createObjectBinding(() -> {
            return gui.getCore().isDerbyRunning() ? Color.GREEN : Color.RED;
        }, gui.getCore().derbyRunningProperty()));

        Tooltip.install(heatStatus, new Tooltip(gui.getResourceBundle().getString("ui" +
                ".gui.derbymanagement.heatstatus")));
        // Blue in READY, green in RUNNING, red in SHOWING; any other state throws.
        heatStatus.fillProperty().bind(Bindings.createObjectBinding(() -> {
            switch (state.get()) {
                case READY:
                    return Color.BLUE;
                case RUNNING:
                    return Color.GREEN;
                case SHOWING:
                    return Color.RED;
                default:
                    throw new ShouldNeverHappenException();
            }
        }, state));

        Tooltip.install(finishLineStatus, new Tooltip(gui.getResourceBundle().getString("ui" +
                ".gui.derbymanagement.finishlinestatus")));
        // Recoloured whenever the current finish-line interface or its connected flag changes:
        // green when connected, red otherwise.
        EasyBind.select(gui.getCore().finishLineInterfaceProperty())
                .selectObject(FinishLineInterface::connectedProperty)
                .addListener(new CallNowChangeListener() {
                    @Override
                    public void changed() {
                        finishLineStatus.setFill(gui.getCore().getFinishLineInterface().isConnected() ? Color.GREEN :
                                Color.RED);
                    }
                });

        // Orders lanes by ascending time, so the fastest lane comes first; equal times compare as
        // 0.
        Comparator<Lane> sortComparator = (lane1, lane2) -> {
            double firstTime = lane1.getTime();
            double secondTime = lane2.getTime();
            if (firstTime < secondTime) {
                return -1;
            } else if (firstTime > secondTime) {
                return 1;
            }
            return 0;
        };

        // Rebuilds winnerOrder from the current heat. Lanes whose time is NaN are left out and the
        // rest are sorted fastest first. For example, lane times 3.2, NaN and 2.9 give the order
        // lane 3, then lane 1.
        InvalidationListener listener = observable -> {
            winnerOrder.clear();

            // Because the list is cleared first, a missing heat leaves winnerOrder empty, which
            // hides every place indicator.
            if (heatValue.get() == null) {
                return;
            }

            heatValue.get().getLanes().forEach(lane -> {
                double time = lane.getTime();
                if (!Double.isNaN(time)) {
                    winnerOrder.add(lane);
                }
            });

            winnerOrder.sort(sortComparator);
        };

        // Fires whenever a NodeObservable reports a lane time change, or when the lanes list
        // itself gains or loses nodes.
        lanes.addListener(listener);

        runningGridPane.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets
                .EMPTY)));
        // The grid is visible only while a derby runs.
        runningGridPane.visibleProperty().bind(gui.getCore().derbyRunningProperty());

        schedule.bind(gui.getCore().runningScheduleProperty());
        laneCount.bind(EasyBind.select(schedule).selectObject(Schedule::laneCountProperty));
        heatValue.bind(EasyBind.select(schedule).selectObject(Schedule::currentHeatProperty));
        // When the lane count is 0 the divisor becomes 1, which avoids a division by zero.
        cellPercentWidth.bind(new SimpleDoubleProperty(1)
                .divide(Bindings.when(laneCount.isEqualTo(0)).then(1).otherwise(laneCount)));

        // Remembers the last lane count it built columns for, starting from 0, so updateLanes gets
        // both counts and adds or removes only the difference. For example, going from 4 to 6
        // lanes adds columns 4 and 5.
        laneCount.addListener(new CallNowChangeListener() {
            int oldLaneCount = 0;

            @Override
            public void changed() {
                // Without a schedule the change is ignored and oldLaneCount is kept, so the grid
                // keeps its columns.
                if (schedule.get() == null) {
                    return;
                }

                int newLaneCount = laneCount.get();

                // Equal counts return early, which also keeps the assertion in updateLanes true.
                if (oldLaneCount == newLaneCount) {
                    return;
                }

                updateLanes(oldLaneCount, newLaneCount);

                oldLaneCount = newLaneCount;
            }
        });

        // the range is narrowed later from maxPostponeDistance
        postponeDistanceSpinner.setValueFactory(postponeDistanceSpinnerValueFactory = new
                IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
        // This local property shadows the field and follows the same running schedule.
        ObjectProperty<Schedule> schedule = new SimpleObjectProperty<>();
        schedule.bind(gui.getCore().runningScheduleProperty());
        BooleanProperty postponeSupported = new SimpleBooleanProperty();
        postponeSupported.bind(EasyBind.select(schedule).selectObject(Schedule::postponeSupportedProperty));
        IntegerProperty maxPostponeDistance = new SimpleIntegerProperty();
        maxPostponeDistance.bind(EasyBind.select(schedule).selectObject(Schedule::maxPostponeDistanceProperty));
        //hide or show postpone area according to postponeSupported
        postponeArea.visibleProperty().bind(postponeSupported);
        // Unmanaged as well as invisible, so the hidden area takes no layout space.
        postponeArea.managedProperty().bind(postponeSupported);
        //disable post pone button if heat state isn't READY, the supplied value is 0, there is no valid max
        // postpone distance or no derby running
        postponeButton.disableProperty()
                .bind(state.isNotEqualTo(Core.HeatState.READY)
                        .or(postponeDistanceSpinnerValueFactory.valueProperty().isEqualTo(0))
                        .or(maxPostponeDistance.lessThanOrEqualTo(0))
                        .or(gui.getCore().derbyRunningProperty().not()));
        //keep the spinner's range from 1 (0 when the max is 0) to maxPostponeDistance
        maxPostponeDistance.addListener(new CallNowChangeListener() {
            @Override
            public void changed() {
                if (gui.getCore().getRunningSchedule() == null) {
                    return;
                }

                // The range update is deferred to the FX application thread, and max is set before
                // min. With a max of 5 the range becomes 1 to 5. With a max of 0 both bounds are
                // 0, which keeps the postpone button disabled.
                Platform.runLater(() -> {
                    postponeDistanceSpinnerValueFactory.setMax(maxPostponeDistance.get());
                    postponeDistanceSpinnerValueFactory.setMin(maxPostponeDistance.get() == 0 ? 0 : 1);
                });
            }
        });

        // Rerun is disabled without a schedule, or when the first heat is READY and there is no
        // earlier heat to step back to.
        IntegerProperty heatIndex = new SimpleIntegerProperty();
        heatIndex.bind(EasyBind.select(schedule).selectObject(Schedule::currentHeatIndexProperty));
        rerunButton.disableProperty()
                .bind(schedule.isNull()
                        .or(state.isEqualTo(Core.HeatState.READY).and(heatIndex.isEqualTo(0))));

        //only show the release button when hardware is in use
        releaseButton.visibleProperty()
                .bind(gui.getCore().getSettings()
                        .hardware_hardwarechoiceProperty()
                        .isNotEqualTo(HardwareChoice.NONE));
        // Release is enabled only while the core reports it is ready to release.
        releaseButton.disableProperty().bind(gui.getCore().readyToReleaseProperty().not());
    }

    /**
     * Adds columns oldLaneCount to newLaneCount-1, or removes columns newLaneCount to
     * oldLaneCount-1; the two counts must differ. Each new column stacks, from row 0 down: a place
     * label, the now text, the now time, a 50-pixel spacer, the lane number, and the on-deck and
     * in-the-hole texts.
     */
    private void updateLanes(int oldLaneCount, int newLaneCount) {
        assert oldLaneCount != newLaneCount;
        if (newLaneCount > oldLaneCount) {
            for (int x = oldLaneCount; x < newLaneCount; x++) {
                Label placeIndicator = new Label();

                GridPane.setHalignment(placeIndicator, HPos.CENTER);
                // A place of 0 means no place, so the label is hidden then.
                placeIndicator.visibleProperty().bind(placeIndicator.textProperty().isNotEqualTo("0"));
                final int finalX = x;
                // The place is the lane's index in winnerOrder plus one. A lane without a time is
                // not in winnerOrder, so indexOf gives -1 and the place becomes 0. For example,
                // the second-fastest lane sits at index 1 and shows 2.
                placeIndicator.textProperty().bind(Bindings.createIntegerBinding(() -> {
                    if (heatValue.get() == null) {
                        return 0;
                    } else {
                        // The heat has fewer lanes than this column, so there is no place. The
                        // binding stays, so a later heat with this lane shows its place again.
                        if (finalX >= heatValue.get().getLanes().size()) {
                            return 0;
                        }

                        return winnerOrder.indexOf(heatValue.get().getLanes().get(finalX)) + 1;
                    }
                }, winnerOrder).asString());

                Label nowText = new Label();
                GridPane.setHalignment(nowText, HPos.CENTER);
                // Passes 0 here, 1 for on-deck and 2 for in-the-hole, each with x as the lane;
                // only nowTime passes true as the last argument.
                gui.getDerbyDisplayController().bindText(nowText, 0, x, false);

                Label nowTime = new Label();
                GridPane.setHalignment(nowTime, HPos.CENTER);
                gui.getDerbyDisplayController().bindText(nowTime, 0, x, true);

                Region spacer = new Region();
                spacer.setPrefHeight(50);

                // Lane numbers are shown counting from 1.
                Label laneIndicator = new Label(Integer.toString(x + 1));
                GridPane.setHalignment(laneIndicator, HPos.CENTER);


                Label onDeckText = new Label();
                GridPane.setHalignment(onDeckText, HPos.CENTER);
                gui.getDerbyDisplayController().bindText(onDeckText, 1, x, false);

                Label inTheHoleText = new Label();
                GridPane.setHalignment(inTheHoleText, HPos.CENTER);
                gui.getDerbyDisplayController().bindText(inTheHoleText, 2, x, false);

                ColumnConstraints columnConstraints = new ColumnConstraints();
                // Preferred width tracks cellPercentWidth times the grid width, so four lanes in
                // an 800-pixel grid get 200 pixels each.
                columnConstraints.prefWidthProperty().bind(cellPercentWidth.multiply(runningGridPane.widthProperty()));
                runningGridPane.getColumnConstraints().add(columnConstraints);
                runningGridPane.addColumn(x, placeIndicator, nowText, nowTime, spacer, laneIndicator, onDeckText,
                        inTheHoleText);

                // Only the place label enters lanes, one entry per column, so its list index stays
                // equal to its column.
                lanes.add(placeIndicator);
            }
        } else if (newLaneCount < oldLaneCount) {
            // Removes columns from the highest down, so each removed constraint is the last one
            // and the remaining constraint indices still match their columns.
            for (int lane = oldLaneCount - 1; lane >= newLaneCount; lane--) {
                // Children are scanned backwards so that removing one does not shift the ones not
                // yet visited.
                for (int i = runningGridPane.getChildren().size() - 1; i >= 0; i--) {
                    Node node = runningGridPane.getChildren().get(i);
                    if (Objects.equals(GridPane.getColumnIndex(node), lane)) {
                        // Of the column's nodes, only the place label is in lanes.
                        lanes.remove(node);
                        runningGridPane.getChildren().remove(node);
                    }
                }

                // The int argument removes the constraint by index, not by object.
                runningGridPane.getColumnConstraints().remove(lane);
            }
        }
    }

    @FXML
    private void onPostponeButtonPressed() {
        // Postpones by the spinner's value. The button is enabled only in READY with a nonzero
        // value and a positive maximum.
        gui.getCore().getRunningSchedule().postpone(postponeDistanceSpinnerValueFactory.getValue());
    }

    @FXML
    private void onRerunButtonPressed() {
        // In READY the current heat has not run, so the index steps back to rerun the previous
        // heat. The rerun button is disabled at index 0 in READY, so the index does not go below
        // 0. In either state the heat is then cancelled.
        if (state.get() == Core.HeatState.READY) {
            gui.getCore().getRunningSchedule()
                    .setCurrentHeatIndex(gui.getCore().getRunningSchedule().getCurrentHeatIndex() - 1);
        }
        gui.getCore().cancelHeat();
    }

    @FXML
    private void onReleaseButtonPressed() {
        gui.getCore().releaseCars();
    }
}
