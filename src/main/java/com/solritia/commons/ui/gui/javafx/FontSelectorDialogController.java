package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.Commons;

import java.io.IOException;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.Background;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * A dialog that lets the user select a font. A font selector dialog can be
 * opened with {@link #showFontSelectorDialog(Font, Window)}.
 */
public class FontSelectorDialogController {
	
	/**
	 * The FXML root is this Stage, and showFontSelectorDialog gets it back from load.
	 */
	@FXML
	private Stage stage;
	
	@FXML
	private ListView<String> fontListView;
	@FXML
	private Spinner<Double> fontSizeSpinner;
	@FXML
	private CheckBox fontBoldCheckBox;
	@FXML
	private CheckBox fontItalicCheckBox;
	
	@FXML
	private Label testFontLabel;
	
	@FXML
	private ScrollPane previewScrollPane;
	
	private StringProperty fontFamilyProperty = new SimpleStringProperty();
	private BooleanProperty fontBoldProperty = new SimpleBooleanProperty();
	private BooleanProperty fontItalicProperty = new SimpleBooleanProperty();
	private DoubleProperty fontSizeProperty = new SimpleDoubleProperty();
	private ObjectProperty<Font> fontProperty = new SimpleObjectProperty<>();
	
	//if the ok button was pressed
	private boolean isOk = false;
	
	/**
	 * Guards initialize so it runs once per controller. A second call throws
	 * IllegalStateException.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Shows a font selector dialog that lets the user select a font.
	 * @param oldFont the previously selected font, may be null
	 * @param parentWindow window to be parent of the dialog
	 * @return the font the user selected or the {@code oldFont}
	 * if the user cancelled
	 * @throws IOException if problem occurs when instantiating dialog
	 */
	public static Font showFontSelectorDialog(Font oldFont, Window parentWindow) throws IOException {
		// Every call loads a new dialog and controller, so state never carries over between calls.
		// The resource bundle supplies the dialog's strings.
		FXMLLoader fxmlLoader = new FXMLLoader(FontSelectorDialogController.class.getResource("FontSelectorDialog.fxml"), Commons.getResourceBundle());
		Stage stage = fxmlLoader.load();
		FontSelectorDialogController fontSelectorDialogController = fxmlLoader.getController();
		fontSelectorDialogController.initialize(oldFont, parentWindow);
		// Blocks until the stage closes by OK, by Cancel or by the window's own close.
		stage.showAndWait();
		
		if (fontSelectorDialogController.isOk()) {
			// Value of the bound font at the moment the dialog closed.
			return fontSelectorDialogController.fontProperty.get();
		}else {
			return oldFont;
		}
	}
	
	/**
	 * Returns true if the "OK" button was pressed to close
	 * the dialog or false if the user canceled or closed
	 * the dialog another way.
	 */
	public boolean isOk() {
		return isOk;
	}
	
	/**
	 * Must run once after loading and before showing, because it wires up all bindings and the
	 * owner window.
	 */
	public void initialize(Font font, Window parentWindow) {
		if (isInitialized) {
			throw new IllegalStateException("FontSelectorDialog already initialized");
		}
		isInitialized = true;
		
		stage.initOwner(parentWindow);
		
		//display in their fonts
		fontListView.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> listView) {
				return new ListCell<String>() {
					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (!empty) {
							// Each family is drawn in its own typeface at the default size.
							setFont(Font.font(item));
							setText(item);
						}else {
							// Cells are reused, so empty ones must drop the previous item's text.
							setText("");
						}
					}
				};
			}
		});
		
		//add font families to the list
		fontListView.getItems().setAll(Font.getFamilies());
		
		//setup font size spinner
		fontSizeSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
		
		//make preview background transparent
		previewScrollPane.setBackground(Background.EMPTY);
		
		fontFamilyProperty.bind(fontListView.getSelectionModel().selectedItemProperty());
		fontBoldProperty.bind(fontBoldCheckBox.selectedProperty());
		fontItalicProperty.bind(fontItalicCheckBox.selectedProperty());
		// The spinner factory starts at its minimum of 1, so with no old font the size is 1.
		fontSizeProperty.bind(fontSizeSpinner.valueProperty());
		
		// Recomputed whenever family, bold, italic or size changes.
		fontProperty.bind(Bindings.createObjectBinding(new Callable<Font>() {
			@Override
			public Font call() {
				return Font.font(
								fontFamilyProperty.get(),
								fontBoldProperty.get() ? FontWeight.BOLD : FontWeight.NORMAL,
								fontItalicProperty.get() ? FontPosture.ITALIC : FontPosture.REGULAR,
								fontSizeProperty.get());
			}
		}, fontFamilyProperty, fontBoldProperty, fontItalicProperty, fontSizeProperty));
		
		//set default font
		if (font != null) {
			fontListView.getSelectionModel().select(font.getFamily());
			// Bold and italic are detected by substring in the font's style name.
			fontBoldCheckBox.setSelected(font.getStyle().contains("Bold"));
			fontItalicCheckBox.setSelected(font.getStyle().contains("Italic"));
			// Applied after the bindings exist, so the composed font and the preview immediately
			// reflect the old font.
			fontSizeSpinner.getValueFactory().setValue(font.getSize());
		}
		
		// The preview label follows every change to the composed font.
		testFontLabel.fontProperty().bind(fontProperty);
		
		// Sized after the list and controls are filled, so the window fits its content.
		stage.sizeToScene();
	}
	
	@FXML
	private void onOkButtonPressed() {
		// Set before close, so the caller of showAndWait sees it.
		isOk = true;
		stage.close();
	}
	@FXML
	private void onCancelButtonPressed() {
		stage.close();
	}
}
