/*
 * Receives one tile's result, logs it when tracing, and drops it if the epoch changed, the cache
 * is inactive, or a newer request replaced this one's token. A primary request made while no
 * version is known either resets the version on a reset-requiring error, or has its
 * `BlockResponseTask` parked in `settle`. Every other result runs its `BlockResponseTask`
 * immediately.
 */
package app.mapdata;

import app.maps.support.ApiException;
import app.maps.support.ApiListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Handles the completion of one tile request. */
public final class FetchCallback implements ApiListener {
        public final OfflineRoadCache owner;
        public final RoadItem request;
        public final long requestId;
        public final Object token;
        public final boolean isPrimary;
        public final String key;
        public final AtomicBoolean cancelFlag;
        public final String version;

        public FetchCallback(OfflineRoadCache owner, RoadItem request, long requestId, Object token, boolean isPrimary, String key, AtomicBoolean cancelFlag, String version) {
                this.owner=owner;
                this.request=request;
                this.requestId=requestId;
                this.token=token;
                this.isPrimary=isPrimary;
                this.key=key;
                this.cancelFlag=cancelFlag;
                this.version=version;
        }

        /** Finishes one tile using the cache generation captured when the request was issued. */
        @Override
        public void onResult(Object source, ApiException exception) {
                // A null source gives a null response, which is passed on together with the
                // exception.
                CachedBlock block=(CachedBlock)source;
                OfflineRoadCache cache=owner;
                JSONObject response=block==null?null:block.json;
                RoadItem task=request;
                if(cache.traceEnabled)
                        cache.traceLog(exception==null?"received":exception.errorCode, task.cacheKey);
                // The token is compared by reference, so only the request whose token is still
                // registered for this key may finish.
                if(requestId!=cache.epoch||!cache.active||cache.inFlightTokens.get(task.cacheKey)!=token)
                        return;
                String tileKey=task.cacheKey;
                if(isPrimary&&cache.currentVersion.isEmpty()&&exception!=null&&exception.requiresReset()) {
                        cache.clearVersion();
                        cache.onTileError(tileKey, exception);
                } else {
                        BlockResponseTask result=new BlockResponseTask(cache, requestId, task, token, key, exception, response, isPrimary, cancelFlag, version, block);
                        // While `currentVersion` is empty, primary results are held per tile key,
                        // and a later result for the same key replaces the held one.
                        if(isPrimary&&cache.currentVersion.isEmpty())
                                cache.settle.put(tileKey, result);
                        else
                                result.run();
                }
        }

}
