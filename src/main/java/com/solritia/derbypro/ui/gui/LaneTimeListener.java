package com.solritia.derbypro.ui.gui;

import com.solritia.commons.property.CallNowChangeListener;

/**
 * Relays a lane time change to the node observable's listeners, which in turn refreshes
 * winnerOrder through the lanes list.
 */
class LaneTimeListener extends CallNowChangeListener {
    final HeatValueListener heatListener;

    LaneTimeListener(HeatValueListener heatListener) {
        this.heatListener = heatListener;
        // the super constructor's call came before the field was set
        changed();
    }

    @Override
    public void changed() {
        if (heatListener != null) {
            heatListener.observable.notifyListeners();
        }
    }
}
