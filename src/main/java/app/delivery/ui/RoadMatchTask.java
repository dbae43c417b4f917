package app.delivery.ui;

import app.navigation.NavigationController;

import cn.zalleno.mapsdk.internal.RoadSegmentIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Kind 2 runs on the controller's road executor: builds the road index and posts kind 3, which
 * installs it on the main thread if version is still the controller's roadVersion.
 */
public final class RoadMatchTask implements Runnable {
    public final NavigationController controller;
    public final Object payload;
    public final long version;
    public final int kind;

    public RoadMatchTask(NavigationController controller, Object payload, long version, int kind) {
        this.controller = controller;
        this.payload = payload;
        this.version = version;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            RoadSegmentIndex index = new RoadSegmentIndex(new ArrayList((List) payload));
            controller.mainHandler.post(new RoadMatchTask(controller, index, version, 3));
            return;
        }
        if (version == controller.roadVersion) {
            controller.pendingRoadIndex = (RoadSegmentIndex) payload;
            if (controller.navigating) controller.scheduleProgressUpdate();
        }
    }
}
