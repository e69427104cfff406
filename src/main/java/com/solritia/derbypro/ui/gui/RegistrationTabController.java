/*
 * Shows the loaded derby's cars in a table that can be filtered, sorted and edited in place, and
 * adds and removes cars and groups through form fields and buttons. initialize must run once,
 * before any handler; it wires listeners to the core's derby property, so a newly loaded derby
 * gets a fresh filtered and sorted view, and the combo boxes and group list follow its groups. The
 * scheduleExists flag feeds the disable bindings of the add and remove buttons and is checked
 * again in the two add handlers. The two inner cell classes edit a car's number and group inside
 * the table.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.property.CallNowListChangeListener;
import com.solritia.commons.ui.gui.javafx.ScrollSpinner;
import com.solritia.derbypro.core.Car;
import com.solritia.derbypro.core.Derby;
import com.solritia.derbypro.core.Group;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.fxmisc.easybind.EasyBind;

public class RegistrationTabController {
	// true when modification should not be allowed. Ex: when schedule exists
	private final BooleanProperty scheduleExists = new SimpleBooleanProperty();

	/**
	 * Set by the first initialize call, so a second call fails before adding a second set of
	 * listeners and bindings.
	 */
	private boolean isInitialized;
	private MainGUIController mainGUIController;

	@FXML
	private TextField filterTextField;
	@FXML
	private TableView<Car> carTableView;
	@FXML
	private TableColumn<Car, String> driverColumn;
	@FXML
	private TableColumn<Car, String> nameColumn;
	@FXML
	private TableColumn<Car, Integer> numberColumn;
	@FXML
	private TableColumn<Car, Group> groupColumn;
	@FXML
	private TextField driverAddTextField;
	@FXML
	private TextField nameAddTextField;
	@FXML
	private Spinner<Integer> numberAddSpinner;
	@FXML
	private ComboBox<Group> groupAddComboBox;
	@FXML
	private Button addButton;
	@FXML
	private Button removeButton;
	@FXML
	private ListView<Group> groupListView;
	@FXML
	private TextField groupNameAddTextField;
	@FXML
	private Button addGroupButton;
	@FXML
	private Button removeGroupButton;
	@FXML
	private ResourceBundle resources;

	/**
	 * Must be called before the tab is used, because the FXML handlers and select read
	 * mainGUIController, which is set only here; throws IllegalStateException if called twice.
	 */
	void initialize(MainGUIController mainGUIController) {
		if (isInitialized) {
			throw new IllegalStateException(getClass().getName() + " is already initialized");
		}
		isInitialized = true;

		this.mainGUIController = mainGUIController;

		// scheduleExists is true when schedule exists
		scheduleExists.bind(mainGUIController.getGUI().getCore().realScheduleProperty().isNotNull());

		/*
		 * Binds filter to carTableView
		 */
		// when new derby loaded
		mainGUIController.getGUI().getCore().derbyProperty()
				.addListener(new CallNowChangeListener() {
					@Override
					public void changed() {
						// Each derby change builds a new filtered view over that derby's own cars
						// list, showing every car until the filter predicate is set.
						FilteredList<Car> filteredList = new FilteredList<>(
								mainGUIController.getGUI().getCore().getDerby().getCars(), p -> true);

						// when the filter text changes
						filterTextField.textProperty().addListener(new CallNowChangeListener() {
							@Override
							public void changed() {
								// The predicate reads the filter text when it tests a car, not
								// when it is made, and matches case-insensitively on any substring
								// of driver, name or group name, or on an exact car number.
								// Example: the filter "12" matches car number 12 and a driver
								// named "Ann12", but not car number 112 unless one of its texts
								// contains "12".
								filteredList.setPredicate(car -> {
									String newFilter = filterTextField.getText();
									if (newFilter == null || newFilter.isEmpty()) {
										return true;
									}
									if (car.getDriver().toLowerCase().contains(newFilter.toLowerCase())) {
										return true;
									}
									if (car.getName().toLowerCase().contains(newFilter.toLowerCase())) {
										return true;
									}
									// Text that is not a whole number throws NumberFormatException
									// here; the exception is swallowed so the test falls through
									// to the group name.
									try {
										if (car.getNumber() == Integer.parseInt(newFilter.toLowerCase())) {
											return true;
										}
									} catch (NumberFormatException e) {
									}
									if (car.getGroup().getName().toLowerCase().contains(newFilter.toLowerCase())) {
										return true;
									}
									return false;
								});
							}
						});

						// The table shows this sorted copy, and its comparator follows the
						// table's, so clicking a column header sorts it; adds and removes go to
						// the derby's underlying cars list, never to this view.
						SortedList<Car> sortedList = new SortedList<>(filteredList);
						sortedList.comparatorProperty().bind(carTableView.comparatorProperty());
						carTableView.setItems(sortedList);
					}
				});

		/*
		 * Sets up carTableView
		 */
		driverColumn.setCellValueFactory(new PropertyValueFactory<>("driver"));
		// PropertyValueFactory reads each column's value through Car's property named in quotes,
		// so renaming those properties breaks the columns silently.
		driverColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		driverColumn.setPrefWidth(200);
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		nameColumn.setPrefWidth(150);
		numberColumn.setCellValueFactory(new PropertyValueFactory<>("number"));
		// A new SpinnerCell is made for each cell the column requests, each limited to numbers
		// from 1 up to Integer.MAX_VALUE.
		numberColumn.setCellFactory(column -> new SpinnerCell(1, Integer.MAX_VALUE, 1, 1));
		groupColumn.setCellValueFactory(new PropertyValueFactory<>("group"));
		groupColumn.setCellFactory(column -> {
			ComboBoxCell cell = new ComboBoxCell();
			cell.setEditable(true);
			// Each group cell's choices follow the current derby's groups, so loading another
			// derby updates every cell without rebuilding the column.
			cell.itemsProperty()
					.bind(EasyBind.select(mainGUIController.getGUI().getCore().derbyProperty())
							.selectObject(Derby::groupsProperty));
			return cell;
		});

		/*
		 * Sets up bottom pane (editing)
		 */
		numberAddSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1,
				1));
		// groupAddComboBox is set to the groups from the core derby
		groupAddComboBox.itemsProperty().bind(EasyBind.select(mainGUIController.getGUI().getCore().derbyProperty())
				.selectObject(Derby::groupsProperty));
		// Keeps a group chosen in the add form: when the selection is cleared (index -1) and
		// groups exist, the first group is selected, so the add button is not left disabled.
		CallNowChangeListener groupAddComboBoxSelectUpdate = new CallNowChangeListener() {
			@Override
			public void changed() {
				// select the first item whenever nothing is selected
				if (groupAddComboBox.getSelectionModel().getSelectedIndex() == -1
						&& !groupAddComboBox.getItems().isEmpty()) {
					groupAddComboBox.getSelectionModel().select(0);
				}
			}
		};
		groupAddComboBox.getSelectionModel().selectedIndexProperty().addListener(groupAddComboBoxSelectUpdate);
		// Adapts the selection listener so it also runs when the combo box's items list changes.
		ListChangeListener<Group> groupAddComboBoxItemsUpdate = change -> groupAddComboBoxSelectUpdate.changed(null, null, null);
		groupAddComboBox.getItems().addListener(groupAddComboBoxItemsUpdate);
		// a new derby brings its own groups list, which is followed the same way
		mainGUIController.getGUI().getCore().derbyProperty().addListener((observable, oldDerby, newDerby) -> newDerby.getGroups().addListener(groupAddComboBoxItemsUpdate));

		// addButton disabled when no group selected or when schedule exists
		addButton.disableProperty().bind(groupAddComboBox.getSelectionModel().selectedItemProperty().isNull()
				.or(scheduleExists));
		// removeButton disabled when no car is selected or when schedule exists
		IntegerProperty selectedIndexProperty = new SimpleIntegerProperty();
		// Selecting through selectionModelProperty keeps the binding correct even if the table's
		// selection model is replaced; the index is -1 when no car is selected.
		selectedIndexProperty.bind(EasyBind.select(carTableView.selectionModelProperty())
				.selectObject(SelectionModel::selectedIndexProperty));
		removeButton.disableProperty().bind(selectedIndexProperty.lessThan(0).or(scheduleExists));

		/*
		 * Sets up bottom group list view (editing)
		 */
		// groupListView set to allow renaming
		groupListView.setCellFactory(TextFieldListCell.forListView(new StringConverter<Group>() {
			@Override
			public String toString(Group group) {
				return group.getName();
			}

			@Override
			public Group fromString(String s) {
				// Renaming changes the selected Group in place and returns that same object, so
				// cars that use it keep the reference and show the new name; empty text keeps the
				// old name.
				Group group = groupListView.getSelectionModel().getSelectedItem();
				if (!s.isEmpty()) {
					group.setName(s);
				}
				return group;
			}
		}));
		// groupListView is set to the groups from the core derby
		groupListView.itemsProperty().bind(EasyBind.select(mainGUIController.getGUI().getCore().derbyProperty())
				.selectObject(Derby::groupsProperty));

		// addGroupButton disabled when groupNameAddTextField is empty or when schedule exists
		addGroupButton.disableProperty().bind(groupNameAddTextField.textProperty().isEmpty().or(scheduleExists));
		// removeGroupButton disabled when group is not selected
		BooleanBinding groupIsSelected = groupListView.getSelectionModel().selectedItemProperty().isNotNull();
		// removeGroupButton is only enabled if no cars are using the group
		BooleanProperty groupCanBeRemoved = new SimpleBooleanProperty();
		// Compares groups by identity: if any car of the current derby holds the selected Group
		// object, removal is blocked.
		ChangeListener<Group> groupRemoveButtonUpdateListener = (observableValue, oldValue, newValue) -> {
			for (Car car : mainGUIController.getGUI().getCore().getDerby().getCars()) {
				if (car.getGroup() == groupListView.getSelectionModel().getSelectedItem()) {
					groupCanBeRemoved.set(false);
					return;
				}
			}
			groupCanBeRemoved.set(true);
		};
		// update when: selected group changes, or car list changes
		mainGUIController.getGUI().getCore().derbyProperty()
				.addListener(new CallNowChangeListener() {
					@Override
					public void changed() {
						// Each loaded derby gets a listener on its cars list, so adding, removing
						// or regrouping cars recomputes whether the selected group can be removed.
						mainGUIController.getGUI().getCore().getDerby().getCars()
								.addListener(new CallNowListChangeListener() {
									@Override
									public void onChanged() {
										groupRemoveButtonUpdateListener.changed(null, null, null);
									}
								});
					}
				});
		// Selecting a different group also recomputes it, since the cars list may not have
		// changed.
		groupListView.getSelectionModel().selectedItemProperty().addListener(groupRemoveButtonUpdateListener);
		removeGroupButton.disableProperty()
				.bind(groupIsSelected.not().or(groupCanBeRemoved.not()).or(scheduleExists));
	}

	/**
	 * Selects the car in the table, brings the registration tab to the front and focuses the table
	 * so the selected row is visible to the keyboard.
	 */
	public void select(Car car) {
		carTableView.getSelectionModel().select(car);
		mainGUIController.getTabPane().getSelectionModel().select(mainGUIController.getRegistrationTab());
		carTableView.requestFocus();
	}

	@FXML
	private void onAddButtonPressed() {
		// Repeats the checks of addButton's disable binding, so the handler adds nothing even when
		// it is invoked while the button would be disabled.
		if (scheduleExists.get() || groupAddComboBox.getSelectionModel().getSelectedItem() == null) {
			return;
		}

		// prevent user from adding too many cars if in demo mode
		if (mainGUIController.getGUI().getCore().getDerbyPro().isDemoMode()
				&& mainGUIController.getGUI().getCore().getDerby().getCars().size() >= 5) {
			// In demo mode the derby holds at most five cars: with five already registered, a
			// sixth is refused and only this alert is shown.
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setContentText(mainGUIController.getGUI().getResourceBundle().getString("ui.gui.registration.add.demomode"));
			alert.show();
			return;
		}

		// With no row selected the index is -1, so insertSpot becomes 0 and the next check turns
		// it into an append. Otherwise the car goes just below the selected car in the derby's
		// cars, whatever the table's sorting and filter: the car at index 2 gets a new car at 3.
		int insertSpot = mainGUIController.getGUI().getCore().getDerby().getCars()
				.indexOf(carTableView.getSelectionModel().getSelectedItem()) + 1;
		
		if(insertSpot == 0) {
			insertSpot = mainGUIController.getGUI().getCore().getDerby().getCars().size();
		}

		// The new car takes its driver, name, number and group straight from the form fields.
		mainGUIController.getGUI().getCore().getDerby().getCars().add(insertSpot,
				new Car(driverAddTextField.getText(), nameAddTextField.getText(), numberAddSpinner.getValue(),
						groupAddComboBox.getValue()));
		// clear fields
		driverAddTextField.clear();
		nameAddTextField.clear();
		// Moves the spinner one past the number just used, so after adding car 7 the form offers
		// 8.
		numberAddSpinner.getValueFactory().setValue(numberAddSpinner.getValue() + 1);
		// focus again
		driverAddTextField.requestFocus();
		// Selecting the new car makes the next add insert just below it, so cars entered one after
		// another keep their order in the derby.
		carTableView.getSelectionModel().select(mainGUIController.getGUI().getCore().getDerby().getCars().get(insertSpot));
	}

	@FXML
	private void onRemoveButtonPressed() {
		// The index is the row's position in the sorted and filtered view, while removal works on
		// the derby list by object; reselecting that view index then selects the row that moved up
		// into the removed row's place.
		Car selectedObject = carTableView.getSelectionModel().getSelectedItem();
		int selectedIndex = carTableView.getSelectionModel().getSelectedIndex();
		mainGUIController.getGUI().getCore().getDerby().getCars().remove(selectedObject);
		carTableView.getSelectionModel().select(selectedIndex);
	}

	@FXML
	private void onGroupAddButtonPressed() {
		if (scheduleExists.get() || groupNameAddTextField.getText().isEmpty()) {
			return;
		}
		// The group is appended to the current derby and selected, so it can be renamed in the
		// list right away.
		Group newGroup = new Group(groupNameAddTextField.getText());
		mainGUIController.getGUI().getCore().getDerby().getGroups().add(newGroup);
		groupNameAddTextField.clear();
		groupNameAddTextField.requestFocus();
		groupListView.getSelectionModel().select(newGroup);
	}

	@FXML
	private void onGroupRemoveButtonPressed() {
		// Only reachable for a group no car uses, because the remove button is disabled otherwise;
		// reselecting the old index selects the group that moved into its place.
		int selectedIndex = groupListView.getSelectionModel().getSelectedIndex();

		Group selectedObject = groupListView.getSelectionModel().getSelectedItem();
		mainGUIController.getGUI().getCore().getDerby().getGroups().remove(selectedObject);

		groupListView.getSelectionModel().select(selectedIndex);
	}
	
	/**
	 * Shows a car number as plain text and swaps in a ScrollSpinner only while the cell is being
	 * edited.
	 */
	private final class SpinnerCell extends TableCell<Car, Integer> {
		private final ScrollSpinner<Integer> spinner;
		
		private SpinnerCell(int min, int max, int initial, int step) {
			spinner = new ScrollSpinner<>();
			spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, initial, step));
			setEditable(true);
		}
		
		@Override
		public void startEdit() {
			if(!isEmpty()) {
				super.startEdit();

				// Loads the row's current number into the spinner before showing it, since the
				// spinner is shared by every row the cell displays.
				spinner.getValueFactory().setValue(getItem());
				// setOnKeyPressed replaces the previous handler, so repeated edits do not stack
				// handlers; Enter commits the spinner's value on a later run of the FX thread
				// rather than inside the key event.
				setOnKeyPressed(event -> {
					if(event.getCode() == KeyCode.ENTER) {
						Platform.runLater(() -> commitEdit(spinner.getValue()));
					}
				});

				setText(null);
				setGraphic(spinner);
			}
		}
		
		@Override
		public void cancelEdit() {
			super.cancelEdit();

			// Restores the plain number text after an edit is cancelled.
			setText(getItem().toString());
			setGraphic(null);
		}
		
		@Override
		public void updateItem(Integer item, boolean empty) {
			super.updateItem(item, empty);

			if(empty) {
				setText(null);
				setGraphic(null);
			} else {
				// A cell refreshed while editing keeps the spinner shown instead of falling back
				// to text.
				if(isEditing()) {
					setText(null);
					setGraphic(spinner);
				} else {
					setText(getItem().toString());
					setGraphic(null);
				}
			}
		}
	}
	
	/**
	 * Shows a car's group name bound to the group's name property, so a rename in the group list
	 * shows at once, and swaps in a combo box of the derby's groups while editing.
	 */
	private final class ComboBoxCell extends TableCell<Car, Group> {
		private final ComboBox<Group> comboBox;
		
		private ComboBoxCell() {
			comboBox = new ComboBox<Group>();
			// Added once for the cell, which is reused for other rows, and heard only while it edits.
			comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if(isEditing()) {
					commitEdit(newValue);
				}
			});
			// Leaving the combo box without choosing another group cancels the edit.
			comboBox.focusedProperty().addListener((observable, oldValue, focused) -> {
				if(!focused && isEditing()) {
					cancelEdit();
				}
			});
		}
		
		@Override
		public void startEdit() {
			if(!isEmpty()) {
				// The row's group is selected before the edit starts, so selecting it commits nothing.
				comboBox.getSelectionModel().select(getItem());
				super.startEdit();

				// The text stays bound to the group name outside editing, and a bound text
				// property cannot be set, so it is unbound first.
				textProperty().unbind();
				setText(null);
				setGraphic(comboBox);
			}
		}
		
		@Override
		public void cancelEdit() {
			super.cancelEdit();

			// Rebinds the text to the row's group name once the combo box is gone.
			textProperty().bind(getItem().nameProperty());
			setGraphic(null);
		}
		
		@Override
		public void updateItem(Group item, boolean empty) {
			super.updateItem(item, empty);

			if(empty) {
				// Empty rows show nothing, so the binding to a group's name is dropped before the
				// text is cleared.
				textProperty().unbind();
				setText(null);
				setGraphic(null);
			} else {
				if(isEditing()) {
					textProperty().unbind();
					setText(null);
					setGraphic(comboBox);
				} else {
					textProperty().bind(getItem().nameProperty());
					setGraphic(null);
				}
			}
		}

		/**
		 * Exposed so the group column can bind each cell's choices to the current derby's groups.
		 */
		public ObjectProperty<ObservableList<Group>> itemsProperty() {
			return comboBox.itemsProperty();
		}

		public ObservableList<Group> getItems() {
			return comboBox.getItems();
		}

		public void setItems(ObservableList<Group> items) {
			comboBox.setItems(items);
		}
	}
}
