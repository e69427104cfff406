/*
 * Drives the race display window by binding each visual element to appearance settings and to the
 * core's running schedule, current heat, heat state and finish line status. initialize must run
 * once after FXML injection, since every field it touches is injected. A lane-count listener calls
 * updateLanes to build or remove one column per lane, each with car and time labels in the
 * heads-up area and next-up cells in the grid. bindText keeps each label on the right heat, lanes
 * feeds the heads-up winner order as lane times arrive, and a heat change plays lanesTransition.
 * lightUpdateListener maps core state onto the three stop lights through setRed, setYellow and
 * setGreen.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ObservableList;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.ui.gui.javafx.NodeUtils;
import com.solritia.commons.ui.gui.javafx.animation.ColorTransition;
import com.solritia.derbypro.core.Core;
import com.solritia.derbypro.core.finishlineinterface.FinishLineInterface;
import com.solritia.derbypro.core.schedule.Heat;
import com.solritia.derbypro.core.schedule.QuickRace;
import com.solritia.derbypro.core.schedule.RoundHeatSchedule;
import com.solritia.derbypro.core.schedule.Schedule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.fxmisc.easybind.EasyBind;

public class DerbyDisplayController {

	private GUI gui;
	/**
	 * Target opacity for every car and time label; the fade transitions run between zero and this
	 * value, so a label ends a fade-in at the same opacity it starts a fade-out with.
	 */
	private final static double LABEL_OPACITY = 0.99;

	@FXML
	private Stage stage;
	@FXML
	private StackPane content;
	@FXML
	private Rectangle background;
	@FXML
	private VBox top;
	@FXML
	private HBox topStatus;
	@FXML
	private Text title;
	@FXML
	private Text round;
	@FXML
	private Text heat;
	@FXML
	private VBox stopLight;
	@FXML
	private HBox redZone;
	@FXML
	private Circle redLight;
	@FXML
	private Text redText;
	@FXML
	private HBox yellowZone;
	@FXML
	private Circle yellowLight;
	@FXML
	private Text yellowText;
	@FXML
	private HBox greenZone;
	@FXML
	private Circle greenLight;
	@FXML
	private Text greenText;
	@FXML
	private Region rightSpaceFiller;
	@FXML
	private VBox headsUpVBox;
	@FXML
	private HeadsUpDisplay headsUpDisplay;
	@FXML
	private GridPane nextUpGridPane;

	/**
	 * Duration of the lane label animations, bound in initialize to the transition time setting in
	 * seconds; every fade and translate transition binds to it, so a settings change affects
	 * animations already built.
	 */
	private final ObjectProperty<Duration> transitionTime = new SimpleObjectProperty<>();
	/**
	 * Fraction of the next-up grid width given to one lane column; each column constraint and each
	 * heads-up VBox width and x position multiply the grid width by it.
	 */
	private final DoubleProperty cellPercentWidth = new SimpleDoubleProperty();
	/**
	 * Holds one child ParallelTransition per lane, added in updateLanes, and is played whenever
	 * the current heat changes so all lanes animate together.
	 */
	private final ParallelTransition lanesTransition = new ParallelTransition();

	/**
	 * Bound to the core's running schedule in initialize; null while no schedule runs, which most
	 * listeners check before reading heats.
	 */
	private final ObjectProperty<Schedule> schedule = new SimpleObjectProperty<>();
	/**
	 * Flips its value on every notification from the running schedule's Observable, so listeners
	 * on it fire on any schedule change even though the boolean itself carries no meaning.
	 */
	private final BooleanProperty scheduleChanged = new SimpleBooleanProperty();

	/**
	 * Lane count of the running schedule, or the binding's empty value when there is none; its
	 * changes drive updateLanes.
	 */
	final IntegerProperty laneCount = new SimpleIntegerProperty();
	/**
	 * Current heat of the running schedule; changes to it rebind the labels and start the lane
	 * animations.
	 */
	final ObjectProperty<Heat> heatValue = new SimpleObjectProperty<>();

	/**
	 * Animates the red light's fill between the off colour and the red colour; redOn records the
	 * state it was last sent to.
	 */
	private final ColorTransition redTransition = new ColorTransition();
	private final BooleanProperty redOn = new SimpleBooleanProperty();

	private final ColorTransition yellowTransition = new ColorTransition();
	private final BooleanProperty yellowOn = new SimpleBooleanProperty();

	private final ColorTransition greenTransition = new ColorTransition();
	private final BooleanProperty greenOn = new SimpleBooleanProperty();

	// each lane region is invalidated whenever the time of its lane in the current heat changes
	final ObservableList<Region> lanes = new ObservableList<>(new Callback<Region, javafx.beans.Observable[]>() {

		@Override
		public javafx.beans.Observable[] call(Region param) {
			// Minimal Observable that keeps its own listener list and fires it from
			// notifyListeners, so a time change anywhere in the current heat can be reported as
			// this region being invalidated.
			return new javafx.beans.Observable[] { new javafx.beans.Observable() {
				private final List<InvalidationListener> listeners = new ArrayList<>();
				
				{
					// The extractor runs before the region is in lanes, so the listener waits until it is.
					Platform.runLater(() -> heatValue.addListener(new CallNowChangeListener() {
						@Override
						public void changed() {
							// With no current heat there is no time to watch; the listener stays
							// registered and tries again on the next heat.
							if (heatValue.get() == null) return;
							// The region's position in lanes is its lane index; -1 means it has
							// been removed and an index at or past laneCount means the lane no
							// longer exists, and in both cases this listener detaches from
							// heatValue so it stops being called.
							int lane = lanes.indexOf(param);
							if (lane == -1 || lane >= laneCount.get()) {
								heatValue.removeListener(this);
								return;
							}
							
							// Listens to the time of this lane in the current heat only; a new
							// listener is added for each new heat.
							heatValue.get().getLanes().get(lane).timeProperty().addListener(new CallNowChangeListener() {
								@Override
								public void changed() {
									notifyListeners();
								}
							});
						}
					}));
				}
				
				// Invalidates every listener currently registered, passing this Observable as the
				// source.
				final void notifyListeners() {
					listeners.forEach((l) -> l.invalidated(this));
				}
				
				@Override
				public void addListener(InvalidationListener listener) {
					listeners.add(listener);
				}

				@Override
				public void removeListener(InvalidationListener listener) {
					listeners.remove(listener);
				}
			}};
		}
	});

	/**
	 * Called once with the owning GUI; it must run after the FXML fields are injected because
	 * nearly every statement binds or listens on one of them.
	 */
	void initialize(GUI gui) {
		this.gui = gui;

		// The schedule field follows the core, and the listener below registers a schedule
		// observer on each non-null schedule so scheduleChanged flips whenever that schedule
		// notifies.
		schedule.bind(gui.getCore().runningScheduleProperty());
		schedule.addListener(new CallNowChangeListener() {

			@Override
			public void changed() {
				if (schedule.get() == null) return;
				
				schedule.get().addObserver((Observable observable, Object o) -> {
					scheduleChanged.set(!scheduleChanged.get());
				});
			}
		});
		// EasyBind.select follows whichever schedule is current, so these two values track the new
		// schedule's lane count and current heat when the schedule itself is replaced.
		laneCount.bind(EasyBind.select(schedule).selectObject(Schedule::laneCountProperty));
		heatValue.bind(EasyBind.select(schedule).selectObject(Schedule::currentHeatProperty));

		// set up right click menu
		ContextMenu contextMenu = new ContextMenu();

		// Right-click menu with full screen and exit full screen items; each is disabled in the
		// state it would not change, so only one is usable at a time.
		MenuItem fullScreenItem = new MenuItem(gui.getResourceBundle().getString("ui.gui.derbydisplay.fullscreen"));
		fullScreenItem.disableProperty().bind(stage.fullScreenProperty());
		fullScreenItem.setOnAction((event) -> {
			stage.setFullScreen(true);
		});
		contextMenu.getItems().add(fullScreenItem);

		MenuItem closeFullScreenItem = new MenuItem(gui.getResourceBundle().getString("ui.gui.derbydisplay.exitfullscreen"));
		closeFullScreenItem.disableProperty().bind(stage.fullScreenProperty().not());
		closeFullScreenItem.setOnAction((event) -> {
			stage.setFullScreen(false);
		});
		contextMenu.getItems().add(closeFullScreenItem);

		// Any click first hides an open menu, then a secondary-button click reopens it at the
		// pointer's screen position, so a right click moves the menu rather than stacking a second
		// one.
		content.setOnMouseClicked((event) -> {
			if (contextMenu.isShowing()) {
				contextMenu.hide();
			}

			if (event.getButton() == MouseButton.SECONDARY) {
				contextMenu.show(content, event.getScreenX(), event.getScreenY());
			}
		});

		// set background
		background.widthProperty().bind(content.widthProperty());
		// The background rectangle is sized to the content pane, and its fill is bound both ways
		// with the background colour setting so either side updates the other.
		background.heightProperty().bind(content.heightProperty());
		background.fillProperty().bindBidirectional((ObjectProperty) gui.getCore().getSettings().appearance_derbydisplay_backgroundcolorProperty());

		// set top margin
		gui.getCore().getSettings().appearance_derbydisplay_topmarginProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				// Insets cannot be changed in place, so a new Insets with only the top margin is
				// built on each change of the top margin setting.
				top.setPadding(new Insets(gui.getCore().getSettings().getAppearance_derbydisplay_topmargin(), 0, 0, 0));
			}
		});

		top.spacingProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_topspacingProperty());
		topStatus.spacingProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_topstatusspacingProperty());

		// set title text
		title.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_titlefontProperty());
		title.fillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_titlecolorProperty());
		// The title follows the derby title setting of whichever derby the core currently holds,
		// through the derby's own settings property.
		title.textProperty().bind(EasyBind.select(gui.getCore().derbyProperty()).select((derby) -> {
			return derby.settingsProperty();
		})
			.selectObject((settings) -> {
				return settings.general_derbytitleProperty();
			}));
		
		// set round text
		IntegerProperty roundLabelNumber = new SimpleIntegerProperty();
		round.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_topstatusfontProperty());
		round.fillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_topstatuscolorProperty());
		round.textProperty().bind(Bindings.createStringBinding(() -> {
			// Round numbers are held zero-based, so the shown value is one more; a stored round of
			// 0 is formatted into the resource string as 1.
			return MessageFormat.format(gui.getResourceBundle().getString("ui.gui.derbydisplay.round"), (roundLabelNumber.get() + 1));
		}, roundLabelNumber));

		// set heat text
		IntegerProperty heatLabelNumber = new SimpleIntegerProperty();
		heat.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_topstatusfontProperty());
		heat.fillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_topstatuscolorProperty());
		heat.textProperty().bind(Bindings.createStringBinding(() -> {
			// Same zero-to-one shift as the round text: heat index 4 is shown as heat 5.
			return MessageFormat.format(gui.getResourceBundle().getString("ui.gui.derbydisplay.heat"), (heatLabelNumber.get() + 1));
		}, heatLabelNumber));

		// Shows the round and heat line only while a RoundHeatSchedule runs and the derby is
		// running; in that case the label numbers are bound to the round and heat of the
		// schedule's current heat, otherwise they are unbound and the status line is hidden and
		// unmanaged so it takes no layout space.
		CallNowChangeListener roundHeatUpdate = new CallNowChangeListener() {

			@Override
			public void changed() {
				if (schedule.get() instanceof RoundHeatSchedule && gui.getCore().isDerbyRunning()) {
					RoundHeatSchedule roundHeatSchedule = (RoundHeatSchedule) schedule.get();
					roundLabelNumber.bind(EasyBind.select(roundHeatSchedule.currentHeatProperty()).selectObject(RoundHeatSchedule.RoundHeatHeat::roundProperty));
					heatLabelNumber.bind(EasyBind.select(roundHeatSchedule.currentHeatProperty()).selectObject(RoundHeatSchedule.RoundHeatHeat::heatProperty));
					topStatus.setVisible(true);
					topStatus.setManaged(true);
				} else {
					roundLabelNumber.unbind();
					heatLabelNumber.unbind();
					topStatus.setVisible(false);
					topStatus.setManaged(false);
				}
			}
		};

		// add listener to the updater
		schedule.addListener(roundHeatUpdate);
		gui.getCore().derbyRunningProperty().addListener(roundHeatUpdate);

		// heads up display
		headsUpDisplay.initialize(gui);

		// The heads-up display takes its look from appearance settings through plain one-way
		// bindings, so settings edits show at once.
		headsUpDisplay.winnerDisplayMethodProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_winnerdisplaymethodProperty());
		headsUpDisplay.timerColorProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_timercolorProperty());
		headsUpDisplay.timerFontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_timerfontProperty());

		headsUpDisplay.nodeTopGapProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_nodetopgapProperty());
		headsUpDisplay.nodeFlagGapProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_nodeflaggapProperty());
		headsUpDisplay.flagWidthProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_flagwidthProperty());

		headsUpDisplay.placeIndicatorColorProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_placeindicatorcolorProperty());
		headsUpDisplay.placeIndicatorFontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_placeindicatorfontProperty());

		headsUpDisplay.arrowColorProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_arrowcolorProperty());
		// The setting holds the arrowhead angle in degrees and the display takes radians; for
		// example 30 degrees becomes about 0.5236.
		headsUpDisplay.arrowHeadAngleProperty().bind(Bindings.createDoubleBinding(() -> {
			return Math.toRadians(gui.getCore().getSettings().getAppearance_derbydisplay_arrowheadangle());
		}, gui.getCore().getSettings().appearance_derbydisplay_arrowheadangleProperty()));
		headsUpDisplay.arrowHeadLengthProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_arrowheadsizeProperty());
		headsUpDisplay.arrowWidthProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_arrowwidthProperty());

		// The arrow shows in every heat state except READY, the timer only while RUNNING, and the
		// whole heads-up display only while a derby is running.
		headsUpDisplay.showArrowProperty().bind(gui.getCore().heatStateProperty().isNotEqualTo(Core.HeatState.READY));
		headsUpDisplay.showTimerProperty().bind(gui.getCore().heatStateProperty().isEqualTo(Core.HeatState.RUNNING));
		headsUpDisplay.visibleProperty().bind(gui.getCore().derbyRunningProperty());

		gui.getCore().getSettings().appearance_derbydisplay_tophudspacingProperty().addListener(new CallNowChangeListener() {

			@Override
			public void changed() {
				// Builds a new top-only Insets from the heads-up spacing setting each time it
				// changes.
				headsUpVBox.setPadding(new Insets(gui.getCore().getSettings().getAppearance_derbydisplay_tophudspacing(), 0, 0, 0));
			}
		});

		// stop light positioning
		CallNowChangeListener stopLightPaddingListener = new CallNowChangeListener() {

			@Override
			public void changed() {
				// Right padding comes from the light-to-HUD margin and left padding from the light
				// left margin; the one listener is shared by both settings so either change
				// rebuilds the full Insets.
				stopLight.setPadding(new Insets(0, gui.getCore().getSettings().getAppearance_derbydisplay_lighthudmargin(), 0, gui.getCore().getSettings().getAppearance_derbydisplay_lightleftmargin()));
			}
		};

		gui.getCore().getSettings().appearance_derbydisplay_lightleftmarginProperty().addListener(stopLightPaddingListener);
		gui.getCore().getSettings().appearance_derbydisplay_lighthudmarginProperty().addListener(stopLightPaddingListener);

		// stop light properties
		stopLight.spacingProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_lightspacingProperty());

		// Setting properties shared by all three lights, so each light's radius, border and text
		// follow one set of values.
		SimpleDoubleProperty lightRadius = gui.getCore().getSettings().appearance_derbydisplay_lightradiusProperty();
		SimpleObjectProperty<Color> lightBorderColor = gui.getCore().getSettings().appearance_derbydisplay_stoplightbordercolorProperty();
		SimpleDoubleProperty lightBorderWidth = gui.getCore().getSettings().appearance_derbydisplay_lightborderwidthProperty();
		SimpleObjectProperty<StrokeType> lightBorderType = gui.getCore().getSettings().appearance_derbydisplay_lightbordertypeProperty();

		SimpleObjectProperty<Font> lightTextFont = gui.getCore().getSettings().appearance_derbydisplay_lighttextfontProperty();
		SimpleDoubleProperty lightLightTextSpacing = gui.getCore().getSettings().appearance_derbydisplay_lightlighttextspacingProperty();
		SimpleBooleanProperty showLightText = gui.getCore().getSettings().appearance_derbydisplay_showlighttextProperty();

		SimpleObjectProperty<Duration> lightFade = new SimpleObjectProperty<>();
		// The fade time setting is in seconds; a value of 0.5 gives a 0.5 second colour transition
		// for each light.
		lightFade.bind(Bindings.createObjectBinding(() -> {
			return Duration.seconds(gui.getCore().getSettings().getAppearance_derbydisplay_lightfadetime());
		}, gui.getCore().getSettings().appearance_derbydisplay_lightfadetimeProperty()));

		redZone.spacingProperty().bind(lightLightTextSpacing);
		yellowZone.spacingProperty().bind(lightLightTextSpacing);
		greenZone.spacingProperty().bind(lightLightTextSpacing);

		// The red transition animates the red circle's fill directly; the yellow and green lights
		// below are wired the same way.
		redTransition.setColorProperty(redLight.fillProperty());
		redTransition.durationProperty().bind(lightFade);

		redLight.strokeProperty().bind(lightBorderColor);
		redLight.radiusProperty().bind(lightRadius);
		redLight.strokeWidthProperty().bind(lightBorderWidth);
		redLight.strokeTypeProperty().bind(lightBorderType);

		redText.fontProperty().bind(lightTextFont);
		redText.fillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_redlighttextcolorProperty());
		// The light's text shows only when the show-text setting is on and the light is lit, while
		// managed follows the setting alone, so the text keeps its space when the light is off and
		// the layout does not shift.
		redText.visibleProperty().bind(showLightText.and(redOn));
		redText.managedProperty().bind(showLightText);

		yellowTransition.setColorProperty(yellowLight.fillProperty());
		yellowTransition.durationProperty().bind(lightFade);

		// The yellow light's border is a radial gradient from the border colour at the centre to
		// black at the edge, computed from the light's current bounds, radius and border width;
		// the binding lists only the border colour as a dependency, so it is recomputed only when
		// that colour changes.
		yellowLight.strokeProperty().bind(Bindings.createObjectBinding(() -> {
			Stop[] stops = new Stop[]{new Stop(0, lightBorderColor.get()), new Stop(1, Color.BLACK)};
			Paint paint = new RadialGradient(0,
					0,
					yellowLight.getBoundsInLocal().getWidth() / 2,
					yellowLight.getBoundsInLocal().getHeight() / 2,
					lightRadius.get() - lightBorderWidth.get(),
					true,
					CycleMethod.NO_CYCLE,
					stops);
			return paint;
		},
			lightBorderColor));
		yellowLight.radiusProperty().bind(lightRadius);
		yellowLight.strokeWidthProperty().bind(lightBorderWidth);
		yellowLight.strokeTypeProperty().bind(lightBorderType);

		yellowText.fontProperty().bind(lightTextFont);
		yellowText.fillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_yellowlighttextcolorProperty());
		yellowText.visibleProperty().bind(showLightText.and(yellowOn));
		yellowText.managedProperty().bind(showLightText);

		greenTransition.setColorProperty(greenLight.fillProperty());
		greenTransition.durationProperty().bind(lightFade);

		greenLight.strokeProperty().bind(lightBorderColor);
		greenLight.radiusProperty().bind(lightRadius);
		greenLight.strokeWidthProperty().bind(lightBorderWidth);
		greenLight.strokeTypeProperty().bind(lightBorderType);

		greenText.fontProperty().bind(lightTextFont);
		greenText.fillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_greenlighttextcolorProperty());
		greenText.visibleProperty().bind(showLightText.and(greenOn));
		greenText.managedProperty().bind(showLightText);

		// stop light updater
		CallNowChangeListener lightUpdateListener = new CallNowChangeListener() {

			@Override
			public void changed() {
				final boolean derbyRunning = gui.getCore().isDerbyRunning();
				final Core.HeatState state = gui.getCore().getHeatState();
				final boolean finishLineReady = gui.getCore().getFinishLineInterface().isReady();
				final boolean connected = gui.getCore().getFinishLineInterface().isConnected();
				final boolean gateOpen = gui.getCore().getFinishLineInterface().isGateOpen();
				
				if (!derbyRunning) {
					setRed(false);
					setYellow(false);
					setGreen(false);
					return;
				}
				
				if (!connected) {
					setRed(true);
					setYellow(true);
					setGreen(false);
					return;
				}
				
				if (state != Core.HeatState.SHOWING && !finishLineReady) {
					setRed(false);
					setYellow(true);
					setGreen(false);
					return;
				}
				
				// READY with the gate open shows yellow; READY with the gate closed has no break
				// and falls through to the RUNNING branch, showing green; SHOWING shows red.
				switch (state) {
					case READY:
						if (gateOpen) {
							setRed(false);
							setYellow(true);
							setGreen(false);
							break;
						}
					case RUNNING:
						setRed(false);
						setYellow(false);
						setGreen(true);
						break;
					case SHOWING:
						setRed(true);
						setYellow(false);
						setGreen(false);
						break;
				}
			}
		};
		
		// EasyBind.select follows the current finish line interface, so the lights update when the
		// interface is replaced as well as when its connected, gate open or ready values change.
		EasyBind.select(gui.getCore().finishLineInterfaceProperty()).selectObject(FinishLineInterface::connectedProperty).addListener(lightUpdateListener);
		EasyBind.select(gui.getCore().finishLineInterfaceProperty()).selectObject(FinishLineInterface::gateOpenProperty).addListener(lightUpdateListener);
		EasyBind.select(gui.getCore().finishLineInterfaceProperty()).selectObject(FinishLineInterface::readyProperty).addListener(lightUpdateListener);

		// The heat state and derby running state also feed the lights, since both are read in the
		// decision above.
		gui.getCore().heatStateProperty().addListener(lightUpdateListener);
		gui.getCore().derbyRunningProperty().addListener(lightUpdateListener);

		// space filler
		rightSpaceFiller.prefHeightProperty().bind(stopLight.heightProperty());
		rightSpaceFiller.prefWidthProperty().bind(stopLight.widthProperty());

		// next up grid pane
		gui.getCore().getSettings().appearance_derbydisplay_bottommarginProperty().addListener(new CallNowChangeListener() {

			@Override
			public void changed() {
				// A new Insets with only the bottom margin from settings is built on each change
				// of that setting.
				nextUpGridPane.setPadding(new Insets(0, 0, gui.getCore().getSettings().getAppearance_derbydisplay_bottommargin(), 0));
			}
		});

		// One over the lane count, with zero replaced by one to avoid dividing by zero: 4 lanes
		// give 0.25 of the grid width per column, and 0 lanes give 1.
		cellPercentWidth.bind(new SimpleDoubleProperty(1).divide(Bindings.when(laneCount.isEqualTo(0)).then(1).otherwise(laneCount)));

		// Playing the lane animation is deferred with runLater so it starts after the other
		// heatValue listeners, including those that rebind label texts to the new heat, have run
		// in the current event.
		heatValue.addListener((observableValue, oldHeat, newHeat) -> {
			Platform.runLater(() -> lanesTransition.play());
		});
		
		// The next-up grid is shown only while a RoundHeatSchedule runs and the derby is running,
		// because only that schedule has heats after the current one to list.
		CallNowChangeListener nextUpListener = new CallNowChangeListener() {

			@Override
			public void changed() {
				final Schedule schedule = gui.getCore().getRunningSchedule();
				
				if (schedule instanceof RoundHeatSchedule && gui.getCore().isDerbyRunning()) {
					nextUpGridPane.setVisible(true);
				} else {
					nextUpGridPane.setVisible(false);
				}
			}
		};
		
		schedule.addListener(nextUpListener);
		gui.getCore().derbyRunningProperty().addListener(nextUpListener);

		// The transition time setting is in seconds and is turned into a Duration for all lane
		// animations.
		transitionTime.bind(Bindings.createObjectBinding(() -> {
			return Duration.seconds(gui.getCore().getSettings().getAppearance_derbydisplay_transitiontime());
		}, gui.getCore().getSettings().appearance_derbydisplay_transitiontimeProperty()));

		// Keeps the lane count last built into the display, starting at 0, and rebuilds only the
		// difference: a change from 0 to 4 builds four lanes, and a later change to 3 removes only
		// the last one.
		laneCount.addListener(new CallNowChangeListener() {
			int oldLaneCount = 0;

			@Override
			public void changed() {
				// Without a schedule the lane count is ignored, so the lanes already built stay on
				// screen until a schedule with a different count appears.
				if (schedule.get() == null) {
					return;
				}

				int newLaneCount = laneCount.get();

				if (oldLaneCount == newLaneCount) {
					return;
				}

				updateLanes(oldLaneCount, newLaneCount);

				oldLaneCount = newLaneCount;
			}
		});
		
		// Orders lane regions by their lane's time in the current heat, smallest first; the lane
		// index comes from the region's position in lanes.
		Comparator<Region> sortComparator = (Region region1, Region region2) -> {
			double firstTime = schedule.get().getCurrentHeat().getLanes().get(lanes.indexOf(region1)).getTime();
			double secondTime = schedule.get().getCurrentHeat().getLanes().get(lanes.indexOf(region2)).getTime();

			if (firstTime < secondTime) {
				return -1;
			} else if (firstTime > secondTime) {
				return 1;
			}
			return 0;
		};
		
		// Rebuilds the winner order on any lanes change or lane invalidation: it is cleared, then
		// filled with the region of each lane whose time is not NaN, then sorted by time. With
		// times 3.2, NaN and 2.9 for lanes 1 to 3, the order becomes lane 3 then lane 1.
		InvalidationListener listener = (observable) -> {
			headsUpDisplay.getWinnerOrder().clear();
			if (heatValue.get() == null)  // if current heat isn't set, don't run this listener
				return;
			heatValue.get().getLanes().forEach((lane) -> {
				double time = lane.getTime();
				if (!Double.isNaN(time)) {
					headsUpDisplay.getWinnerOrder().add(lanes.get(heatValue.get().getLanes().indexOf(lane)));
				}
			});

			headsUpDisplay.getWinnerOrder().sort(sortComparator);
		};
		
		lanes.addListener(listener);
	}

	/**
	 * Adds lanes from oldLaneCount up to newLaneCount, or removes lanes from the top down to
	 * newLaneCount; callers must pass different counts, as the assert states, and the laneCount
	 * listener ensures that.
	 */
	private void updateLanes(int oldLaneCount, int newLaneCount) {
		assert oldLaneCount != newLaneCount;

		if (newLaneCount > oldLaneCount) {
			// Each new lane x builds a heads-up column with leaving and current car and time
			// labels stacked in place, and a grid column with the lane number, the on-deck car and
			// the in-the-hole car; the lane label shows x + 1, so lane index 2 is labelled 3.
			for (int x = oldLaneCount;x < newLaneCount;x++) {
				Label laneIndicator = new Label(Integer.toString(x + 1));
				laneIndicator.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_laneindicatorcolorProperty());
				laneIndicator.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_laneindicatorfontProperty());

				HBox laneIndicatorHBox = new HBox();
				laneIndicatorHBox.setAlignment(Pos.CENTER);
				laneIndicatorHBox.getChildren().add(laneIndicator);

				VBox headsUpVBox = new VBox();
				// The column is added to lanes before its labels are bound, so its index in lanes
				// equals the lane index x.
				lanes.add(headsUpVBox);
				headsUpVBox.setAlignment(Pos.CENTER);

				Label leavingText = new Label();
				leavingText.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorcolorProperty());
				leavingText.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorfontProperty());
				leavingText.setOpacity(LABEL_OPACITY);
				// Offset -1 binds to the previous heat and offset 0 to the current one; the
				// leaving label sits in the same StackPane as the current label so one can fade
				// out while the other moves in.
				bindText(leavingText, -1, x, false);

				Label nowText = new Label();
				nowText.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorcolorProperty());
				nowText.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorfontProperty());
				nowText.setOpacity(LABEL_OPACITY);
				bindText(nowText, 0, x, false);

				headsUpVBox.getChildren().add(new StackPane(nowText, leavingText));

				Label leavingTime = new Label();
				leavingTime.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_cartimecolorProperty());
				leavingTime.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_cartimefontProperty());
				leavingTime.setOpacity(LABEL_OPACITY);
				bindText(leavingTime, -1, x, true);

				Label nowTime = new Label();
				nowTime.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_cartimecolorProperty());
				nowTime.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_cartimefontProperty());
				nowTime.setOpacity(LABEL_OPACITY);
				bindText(nowTime, 0, x, true);

				headsUpVBox.getChildren().add(new StackPane(nowTime, leavingTime));
				// Inserted at index x, so the heads-up display's child index matches the lane
				// index, which the removal branch relies on.
				headsUpDisplay.getChildren().add(x, headsUpVBox);

				Label onDeckText = new Label();
				onDeckText.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorcolorProperty());
				onDeckText.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorfontProperty());
				onDeckText.setOpacity(LABEL_OPACITY);
				bindText(onDeckText, 1, x, false);
				// Invisible label in the on-deck cell showing the current car's text in the same
				// font; the current car label starts its slide from this label's position.
				Label onDeckReferenceText = new Label();
				onDeckReferenceText.setVisible(false);
				onDeckReferenceText.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorfontProperty());
				onDeckReferenceText.textProperty().bind(nowText.textProperty());

				Label inTheHoleText = new Label();
				inTheHoleText.textFillProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorcolorProperty());
				inTheHoleText.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorfontProperty());
				inTheHoleText.setOpacity(LABEL_OPACITY);
				bindText(inTheHoleText, 2, x, false);
				// Invisible label in the in-the-hole cell showing the on-deck text; the on-deck
				// label starts its slide from here.
				Label inTheHoleReferenceText = new Label();
				inTheHoleReferenceText.setVisible(false);
				inTheHoleReferenceText.fontProperty().bind(gui.getCore().getSettings().appearance_derbydisplay_carindicatorfontProperty());
				inTheHoleReferenceText.textProperty().bind(onDeckText.textProperty());

				ColumnConstraints columnConstraints = new ColumnConstraints();
				// Each column is one cellPercentWidth share of the grid width; with 4 lanes and an
				// 800 pixel grid that is 200 pixels.
				columnConstraints.prefWidthProperty().bind(cellPercentWidth.multiply(nextUpGridPane.widthProperty()));
				nextUpGridPane.getColumnConstraints().add(columnConstraints);

				StackPane onDeckStackPane = new StackPane(onDeckText, onDeckReferenceText);
				StackPane inTheHoleStackPane = new StackPane(inTheHoleText, inTheHoleReferenceText);

				nextUpGridPane.addColumn(x, laneIndicatorHBox, onDeckStackPane, inTheHoleStackPane);

				// The heads-up column is placed at the same x as its grid column, for example lane
				// 2 with 4 lanes and an 800 pixel grid at 400.0001.
				headsUpVBox.layoutXProperty().bind(cellPercentWidth.multiply(nextUpGridPane.widthProperty()).multiply(x).add(0.0001));
				headsUpVBox.prefWidthProperty().bind(cellPercentWidth.multiply(nextUpGridPane.widthProperty()));

				// transitions

				ParallelTransition laneTransition = new ParallelTransition();
				lanesTransition.getChildren().add(laneTransition);

				laneTransition.getChildren().add(createFadeOutTransition(leavingText));
				laneTransition.getChildren().add(createFadeOutTransition(leavingTime));

				laneTransition.getChildren().add(createTranslateTransition(nowText, onDeckReferenceText));
				laneTransition.getChildren().add(createFadeInTransition(nowTime));

				laneTransition.getChildren().add(createTranslateTransition(onDeckText, inTheHoleReferenceText));
				laneTransition.getChildren().add(createFadeInTransition(inTheHoleText));
			}
		} else if (newLaneCount < oldLaneCount) {
			// Removes lanes from the highest index down so each lower index stays valid while
			// higher ones are removed; the heads-up child at that index is also taken out of
			// lanes.
			for (int lane = oldLaneCount - 1;lane >= newLaneCount;lane--) {
				lanes.remove(headsUpDisplay.getChildren().remove(lane));

				// Walks the grid children backwards so removing one does not shift the ones still
				// to check, and removes every node placed in the lane's column.
				for (int i = nextUpGridPane.getChildren().size() - 1;i >= 0;i--) {
					Node node = nextUpGridPane.getChildren().get(i);
					if (Objects.equals(GridPane.getColumnIndex(node), lane)) {
						lanes.remove(node);
						nextUpGridPane.getChildren().remove(node);
					}
				}

				// Column constraints are added in lane order, so the constraint at the lane index
				// belongs to the removed column.
				nextUpGridPane.getColumnConstraints().remove(lane);
			}
		}
	}

	/**
	 * Fades a label from fully transparent to LABEL_OPACITY over the shared transition time.
	 */
	private FadeTransition createFadeInTransition(Label label) {
		FadeTransition fadeTransition = new FadeTransition();
		fadeTransition.setNode(label);
		fadeTransition.durationProperty().bind(transitionTime);
		fadeTransition.setFromValue(0);
		fadeTransition.setToValue(LABEL_OPACITY);
		return fadeTransition;
	}

	/**
	 * Fades a label from LABEL_OPACITY to fully transparent over the shared transition time.
	 */
	private FadeTransition createFadeOutTransition(Label label) {
		FadeTransition fadeTransition = new FadeTransition();
		fadeTransition.setNode(label);
		fadeTransition.durationProperty().bind(transitionTime);
		fadeTransition.setFromValue(LABEL_OPACITY);
		fadeTransition.setToValue(0);
		return fadeTransition;
	}

	/**
	 * Moves a label from the offset NodeUtils gives between it and the starting node back to its
	 * own place, ending at zero translation; the offsets are bindings, so they follow layout
	 * changes made before the animation plays.
	 */
	private TranslateTransition createTranslateTransition(Region moving, Region starting) {
		TranslateTransition translateTransition = new TranslateTransition();
		translateTransition.setNode(moving);
		translateTransition.durationProperty().bind(transitionTime);
		translateTransition.fromXProperty().bind(NodeUtils.getTranslateX(moving, starting));
		translateTransition.fromYProperty().bind(NodeUtils.getTranslateY(moving, starting));
		translateTransition.setToX(0);
		translateTransition.setToY(0);
		return translateTransition;
	}

	/**
	 * Starts a fade only when the requested state differs from redOn, so repeated calls with the
	 * same value do nothing; colours are read from settings at each toggle, so a colour setting
	 * change shows at the next switch.
	 */
	private void setRed(boolean on) {
		if (on != redOn.get()) {
			if (on) {
				redTransition.setFromColor(gui.getCore().getSettings().getAppearance_derbydisplay_offlightcolor());
				redTransition.setToColor(gui.getCore().getSettings().getAppearance_derbydisplay_redlightcolor());
			} else {
				redTransition.setFromColor(gui.getCore().getSettings().getAppearance_derbydisplay_redlightcolor());
				redTransition.setToColor(gui.getCore().getSettings().getAppearance_derbydisplay_offlightcolor());
			}
			redTransition.play();
			redOn.set(on);
		}
	}

	/**
	 * Same rule as setRed, using the yellow colour and yellowOn.
	 */
	private void setYellow(boolean on) {
		if (on != yellowOn.get()) {
			if (on) {
				yellowTransition.setFromColor(gui.getCore().getSettings().getAppearance_derbydisplay_offlightcolor());
				yellowTransition.setToColor(gui.getCore().getSettings().getAppearance_derbydisplay_yellowlightcolor());
			} else {
				yellowTransition.setFromColor(gui.getCore().getSettings().getAppearance_derbydisplay_yellowlightcolor());
				yellowTransition.setToColor(gui.getCore().getSettings().getAppearance_derbydisplay_offlightcolor());
			}
			yellowTransition.play();
			yellowOn.set(on);
		}
	}

	/**
	 * Same rule as setRed, using the green colour and greenOn.
	 */
	private void setGreen(boolean on) {
		if (on != greenOn.get()) {
			if (on) {
				greenTransition.setFromColor(gui.getCore().getSettings().getAppearance_derbydisplay_offlightcolor());
				greenTransition.setToColor(gui.getCore().getSettings().getAppearance_derbydisplay_greenlightcolor());
			} else {
				greenTransition.setFromColor(gui.getCore().getSettings().getAppearance_derbydisplay_greenlightcolor());
				greenTransition.setToColor(gui.getCore().getSettings().getAppearance_derbydisplay_offlightcolor());
			}
			greenTransition.play();
			greenOn.set(on);
		}
	}

	/**
	 * Keeps a label bound to the car display text or the time of one lane in the heat at offset
	 * from the current one, rebinding whenever the lane count, current heat, schedule, schedule
	 * contents or derby running state change.
	 */
	public void bindText(Label text, int offset, int lane, boolean isTime) {
		CallNowChangeListener textDependenciesChangeListener = new CallNowChangeListener() {
			@Override
			public void changed() {
				// Without a schedule or current heat the label keeps whatever text it last had.
				if (schedule.get() == null // if there is no running schedule
						|| schedule.get().getCurrentHeat() == null) // or no current heat, don't run this listener
					return;

				// Once the lane is beyond the current heat's lane count, the listener unregisters
				// from all five sources, so it never updates this label again even if the lane
				// count grows later.
				if (lane >= schedule.get().getCurrentHeat().getLanes().size()) { // if the lane is out of bounds
					laneCount.removeListener(this);
					heatValue.removeListener(this);
					schedule.removeListener(this);
					scheduleChanged.removeListener(this);
					gui.getCore().derbyRunningProperty().removeListener(this);
					return;
				}

				if (schedule.get() instanceof RoundHeatSchedule) {
					// This local schedule shadows the field, so the field is reached through
					// DerbyDisplayController.this.
					RoundHeatSchedule schedule = (RoundHeatSchedule) DerbyDisplayController.this.schedule.get();
					int acquiredHeat = schedule.getCurrentHeatIndex() + offset;

					// Heats outside the schedule clear the label: with the current heat at index
					// 0, offset -1 gives -1, and with 7 heats and the current at index 5, offset 2
					// gives 7; both are cleared.
					if (acquiredHeat >= schedule.getTotalHeatCount() || acquiredHeat < 0) {
						clearText(text);
					} else {
						if (isTime) {
							DoubleProperty timeProperty = schedule.getHeats().get(acquiredHeat).getLanes().get(lane).timeProperty();

							// An unset time is NaN and shows as empty text; any other time shows
							// with four decimals, so 3.14159 becomes 3.1416.
							text.textProperty().bind(Bindings.when(Bindings.createBooleanBinding(() -> {
								return Double.isNaN(timeProperty.get());
							}, timeProperty))
									.then("")
									.otherwise(timeProperty.asString("%.4f")));
						} else {
							text.textProperty().bind(schedule.getHeats().get(acquiredHeat).getLanes().get(lane).getCar().displayProperty());
						}
					}
				} else if (schedule.get() instanceof QuickRace) {
					// For a QuickRace the offset is not used: every label of the lane is bound to
					// the current heat.
					if (isTime) {
						DoubleProperty timeProperty = schedule.get().getCurrentHeat().getLanes().get(lane).timeProperty();

						text.textProperty().bind(Bindings.when(Bindings.createBooleanBinding(() -> {
							return Double.isNaN(timeProperty.get());
						}, timeProperty))
								.then("")
								.otherwise(timeProperty.asString("%.4f")));
					} else {
						text.textProperty().bind(schedule.get().getCurrentHeat().getLanes().get(lane).getCar().displayProperty());
					}
				} else {
					// Schedules of any other type leave the label empty.
					clearText(text);
				}
			}

			// Unbinds before setting the empty text, since a bound text property cannot be set.
			private void clearText(Label text) {
				text.textProperty().unbind();
				text.textProperty().set("");
			}
		};

		// The listener is registered on all five sources that can change which heat or lane the
		// label should show.
		laneCount.addListener(textDependenciesChangeListener);
		heatValue.addListener(textDependenciesChangeListener);
		schedule.addListener(textDependenciesChangeListener);
		scheduleChanged.addListener(textDependenciesChangeListener);
		gui.getCore().derbyRunningProperty().addListener(textDependenciesChangeListener);
	}

}
