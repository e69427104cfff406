/*
 * Keeps a place-indicator node's NodeObservable tied to the current heat. On each heat change it
 * attaches a lane time listener to the matching lane, and it detaches itself once the node is no
 * longer a valid lane column.
 */
package com.solritia.derbypro.ui.gui;

import com.solritia.commons.property.CallNowChangeListener;

class HeatValueListener extends CallNowChangeListener {
    final NodeObservable observable;

    HeatValueListener(NodeObservable observable) {
        this.observable = observable;
        // the super constructor's call came before the field was set
        changed();
    }

    @Override
    public void changed() {
        if (observable == null || observable.owner.controller.heatValue.get() == null) {
            return;
        }

        int lane = observable.owner.controller.lanes.indexOf(observable.node);
        // An index of -1, or one at or beyond the lane count, means the node's column is gone.
        if (lane >= 0 && lane < observable.owner.controller.laneCount.get()) {
            observable.owner.controller.heatValue.get().getLanes().get(lane).timeProperty().addListener(new LaneTimeListener(this));
        } else {
            observable.owner.controller.heatValue.removeListener(this);
        }
    }
}
