/*
 * Fills the clients table from the core's DerbyNow client list, showing each client's id and a
 * checkable combo box of its permissions. initialize needs a controller whose GUI is ready,
 * because the table items and the permission labels come from it.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.ShouldNeverHappenException;
import com.solritia.derbypro.core.Client;
import com.solritia.derbypro.core.Permission;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class DerbyNowTabController {
    @FXML
    private TableView<Client> clientsTable;
    @FXML
    private TableColumn<Client, String> idColumn;
    @FXML
    private TableColumn<Client, ObservableList<String>> permissionsColumn;

    void initialize(MainGUIController mainGUIController) {
        // PropertyValueFactory reads each client's "id" property, which is shown in text-field
        // cells.
        idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        idColumn.setCellFactory(TextFieldTableCell.forTableColumn());

        permissionsColumn.setCellValueFactory(new PropertyValueFactory<>("permissions"));
        // Each permissions cell offers Client.potentialPermissions as checkable items and shows
        // them through a converter that maps each permission string to a localized label.
        permissionsColumn.setCellFactory(new Callback<TableColumn<Client, ObservableList<String>>, TableCell<Client, ObservableList<String>>>() {
            @Override
            public TableCell<Client, ObservableList<String>> call(TableColumn<Client, ObservableList<String>>
                                                                          column) {
                CheckComboBoxTableCell<String> comboBox = new CheckComboBoxTableCell<>(Client
                        .potentialPermissions);
                comboBox.getComboBox().setConverter(new StringConverter<String>() {
                    @Override
                    public String toString(String object) {
                        String key;
                        // Only RELEASE_CARS has a label; any other permission string throws.
                        switch (object) {
                            case Permission.RELEASE_CARS:
                                key = "ui.gui.derbynow.permission.releasecars";
                                break;
                            default:
                                throw new ShouldNeverHappenException("Unsupported permission");
                        }
                        return mainGUIController.getGUI().getResourceBundle().getString(key);
                    }

                    @Override
                    public String fromString(String string) {
                        // The converter works one way only: text cannot be turned back into a
                        // permission.
                        throw new UnsupportedOperationException();
                    }
                });

                return comboBox;
            }
        });
        // The table is given the client list itself, so clients added to it or removed from it
        // appear without reloading.
        clientsTable.setItems(mainGUIController.getGUI().getCore().getDerbyNow().getClients());
    }
}
