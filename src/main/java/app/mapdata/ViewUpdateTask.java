package app.mapdata;

/** Runs one of the cache's scheduled actions, selected by index. */
public final class ViewUpdateTask implements Runnable {
        /**
         * 0 expires the snapshot, 1 builds one, 2 and any unknown value request tiles, and 3
         * refreshes.
         */
        public final int action;
        public final OfflineRoadCache owner;

        /** Binds an action index to the cache that created it. */
        public ViewUpdateTask(OfflineRoadCache owner, int action) {
                this.action=action;
                this.owner=owner;
        }

        /** Runs the selected action. */
        @Override
        public void run() {
                OfflineRoadCache cache=owner;
                switch(action) {
case 0:
                // Drop the shown snapshot once it has expired.
                if(cache.lastSnapshot!=null&&System.currentTimeMillis()>=cache.lastSnapshot.timestamp) {
                        // Cancels any other pending run of the expiry task so it cannot fire again
                        // for a cleared snapshot.
                        cache.mainHandler.removeCallbacks(cache.lazyTask);
                        if(cache.lastSnapshot!=null) {
                                cache.lastSnapshot=null;
                        }
                }
                return;
case 1:
                // Cleared before building so work done during the build can schedule another
                // fetch.
                cache.fetchScheduled=false;
                if(cache.lastGeneration!=cache.generation||cache.hasPendingRoads()) {
                        cache.buildSnapshot(false);
                }
                return;
case 2:
                // Resets the wake time so a later schedule with any earlier time takes effect.
                cache.nextWake=Long.MAX_VALUE;
                cache.requestTiles();
                return;
case 3:
                cache.drawScheduled=false;
                cache.maybeRefresh();
                return;
default:
                cache.requestTiles();
}
        }

}
