/*
 * Converts between a map of JavaFX properties and a plain map of their values. toSave copies each
 * property's current value under the same key, and toMapProperty writes saved values back into an
 * existing property map.
 */
package com.solritia.commons;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;

@Deprecated
public class MapPropertySave {
    public static Map<String, Object> toSave(Map<String, Property<?>> map) {
        Map<String, Object> save = new HashMap<String, Object>();
        for (String key : map.keySet()) {
            save.put(key, map.get(key).getValue());
        }
        return save;
    }

    public static void toMapProperty(Map<String, Property<?>> old, Map<String, Object> save) {
        // Iterating the property map's keys means saved entries without a matching property are
        // ignored, and properties of other types are left unchanged.
        for (String key : old.keySet()) {
            Property<?> property = old.get(key);

            if (property instanceof IntegerProperty) {
                ((IntegerProperty) property).set(((Double) save.get(key)).intValue());
            } else if (property instanceof StringProperty) {
                ((StringProperty) property).set((String) save.get(key));
            } else if (property instanceof BooleanProperty) {
                ((BooleanProperty) property).set((Boolean) save.get(key));
            } else if (property instanceof SimpleObjectProperty) {
                ((ObjectProperty) property).set(save.get(key));
            }
        }
    }
}
