/*
 * Controller for a modal options window whose controls are injected from FXML. initialize(GUI)
 * attaches the window to the main stage and gives every spinner its numeric range. It locks the
 * lane count while a real schedule exists, keeps the port list filled from a serial finish line
 * interface, and then hands the core's settings to the settings pane. The OK button only hides the
 * stage.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.settings.ChoiceBoxSetting;
import com.solritia.commons.settings.SettingsPane;
import com.solritia.commons.settings.SpinnerSetting;
import com.solritia.derbypro.core.FinishLine;
import com.solritia.derbypro.core.finishlineinterface.FinishLineInterface;
import com.solritia.derbypro.core.finishlineinterface.SerialFinishLineInterface;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.SpinnerValueFactory;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * FXMLLoader calls only a no-argument initialize, so initialize(GUI) must be called explicitly
 * once the window is loaded.
 */
public class OptionsWindowController {
    /**
     * The injected window itself; initialize sets its owner and modality, and the OK handler hides
     * it.
     */
    @FXML
    private Stage stage;

    @FXML
    private SettingsPane settingsPane;

    // Timer settings
    @FXML
    private SpinnerSetting intervalSpinner;

    // Display settings
    @FXML
    private SpinnerSetting topSpacingSpinner;
    @FXML
    private SpinnerSetting topStatusSpacingSpinner;
    @FXML
    private SpinnerSetting lightBorderWidthSpinner;
    @FXML
    private SpinnerSetting lightRadiusSpinner;
    @FXML
    private SpinnerSetting lightLightTextSpacingSpinner;
    @FXML
    private SpinnerSetting lightSpacingSpinner;
    @FXML
    private SpinnerSetting topHudSpacingSpinner;
    @FXML
    private SpinnerSetting topMarginSpinner;
    @FXML
    private SpinnerSetting lightLeftMarginSpinner;
    @FXML
    private SpinnerSetting bottomMarginSpinner;
    @FXML
    private SpinnerSetting lightHudMarginSpinner;
    @FXML
    private SpinnerSetting lightFadeTimeSpinner;
    @FXML
    private SpinnerSetting nodeTopGapSpinner;
    @FXML
    private SpinnerSetting nodeFlagGapSpinner;
    @FXML
    private SpinnerSetting flagWidthSpinner;
    @FXML
    private SpinnerSetting arrowHeadAngleSpinner;
    @FXML
    private SpinnerSetting arrowHeadSizeSpinner;
    @FXML
    private SpinnerSetting arrowWidthSpinner;
    @FXML
    private SpinnerSetting transitionTimeSpinner;

    // Schedule settings
    @FXML
    private ChoiceBoxSetting<FinishLine> finishLineChoiceBox;
    @FXML
    private SpinnerSetting laneCountSpinner;

    // Finish line interface
    @FXML
    private ChoiceBoxSetting<String> portChoiceBox;
    @FXML
    private SpinnerSetting showForSpinner;
    @FXML
    private SpinnerSetting carTimeoutSpinner;

    /**
     * Runs once per window. Calling it again would hit initOwner/initModality on an already
     * configured stage and would stack duplicate listeners on the core properties.
     */
    void initialize(GUI gui) {
        // JavaFX only allows owner and modality to be set before the stage is first shown, so
        // these calls must come first. WINDOW_MODAL blocks input to the main window alone while
        // options are open.
        stage.initOwner(gui.getMainGUIStage());
        stage.initModality(Modality.WINDOW_MODAL);

        // Timer Settings
        intervalSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

        // Display settings
        topSpacingSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        // Every display value is a double from 0 up to Double.MAX_VALUE, so negative sizes,
        // margins, angles and times cannot be entered.
        topStatusSpacingSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightBorderWidthSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightRadiusSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightLightTextSpacingSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightSpacingSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        topHudSpacingSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        topMarginSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightLeftMarginSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        bottomMarginSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightHudMarginSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        lightFadeTimeSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        nodeTopGapSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        nodeFlagGapSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        flagWidthSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        arrowHeadAngleSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        arrowHeadSizeSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        arrowWidthSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        transitionTimeSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

        // Schedule Settings
        laneCountSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE));
        // Each time the derby changes, the lock is bound again to the current
        // realScheduleProperty. A fresh bind replaces any earlier binding, so only the latest
        // property drives the lock.
        gui.getCore().derbyProperty().addListener(new CallNowChangeListener() {
            @Override
            public void changed() {
                // The lane count is locked exactly while a real schedule is present and unlocks
                // when it becomes null.
                laneCountSpinner.lockedProperty().bind(gui.getCore().realScheduleProperty().isNotNull());
            }
        });

        // Finish Line Interface
        portChoiceBox.getComboBox().setEditable(true);
        // Only a serial interface supplies ports. Its current ports are copied in first, and later
        // additions are then merged through the list listener. Entries already in the choice box
        // are kept and never removed here.
        gui.getCore().finishLineInterfaceProperty().addListener(new CallNowChangeListener() {
            @Override
            public void changed() {
                FinishLineInterface newValue = gui.getCore().getFinishLineInterface();
                if(newValue instanceof SerialFinishLineInterface) {
                    SerialFinishLineInterface serialFinishLineInterface = (SerialFinishLineInterface) newValue;
                    populatePorts(serialFinishLineInterface.getAvailablePorts());
                    serialFinishLineInterface.getAvailablePorts().addListener((ListChangeListener<String>) c -> {
                        while (c.next()) {
                            if (c.wasAdded()) {
                                // The raw cast lets the wildcard-typed added sublist be passed as
                                // a List<String>.
                                populatePorts((List) c.getAddedSubList());
                            }
                        }
                    });
                }
            }
        });
        // Finish line timings share the same non-negative double range as the display values.
        showForSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        carTimeoutSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

        // All value factories are in place before the core's settings are handed to the pane.
        settingsPane.setSettings(gui.getCore().getSettings());
    }

    /**
     * Appends each port that is not yet listed and keeps the existing order. The stream is lazy,
     * so duplicates inside the input are also skipped. For example, items [COM1] with ports [COM1,
     * COM3, COM3] become [COM1, COM3].
     */
    private void populatePorts(List<String> ports) {
        ports.stream()
             .filter(port -> !portChoiceBox.getItems().contains(port))
             .forEach(port -> portChoiceBox.getItems().add(port));
    }

    @FXML
    private void onOkButtonPressed() {
        // No separate apply step happens here; closing the window is the whole action.
        stage.hide();
    }
}
