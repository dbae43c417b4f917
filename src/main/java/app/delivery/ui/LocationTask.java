/*
 * Runs the two timed steps of a PendingLocation on the client's handler. Kind 0 tries the
 * provider's latest fix and, if that does not finish the request, subscribes for fresh fixes and
 * schedules the timeout. Any other kind is that timeout, and it fails the request.
 */
package app.delivery.ui;

import app.tracking.DispatchAdapter;

//管理一次单点定位请求的异步生命周期：从开始定位到获得合格结果或超时/失败。
//kind 为 0 时开始定位，否则作为超时任务结束请求。
public final class LocationTask implements Runnable {
    public final int kind;
    public final PendingLocation request;

    public LocationTask(PendingLocation request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            if (!request.closed) {
                // 尝试使用最近缓存的定位（需要 maxAge > 0）
                TimedLocation cached = (TimedLocation) request.client.provider.latest;
                LocationOptions options = request.options;
                // 用缓存的定位试着完成这次定位；只有缓存没有合格结果时才向系统申请新定位
                if (options.maxAge <= 0L || cached == null || !request.accept(cached)) {
                    try {
                        // 订阅系统定位更新，把新定位交给 PendingLocation 处理
                        request.subscription = request.client.provider.subscribe(new DispatchAdapter(1, request));
                        // 同时启动一个超时定时器，防止长时间没有结果
                        request.client.handler.postDelayed(request.timeoutTask, options.timeout);
                    } catch (RuntimeException error) {
                        request.finish(null, new LocationFailure(
                                "LOCATION_START", error.getMessage()));
                    }
                }
            }
            break;
        }
        default: {
            // If any fix was rejected for accuracy, the failure reports LOCATION_ACCURACY with
            // that hint instead of a plain timeout.
            String code = request.accuracyLow
                    ? "LOCATION_ACCURACY" : "LOCATION_TIMEOUT";
            request.finish(null, new LocationFailure(
                    code, request.message));
            break;
        }
        }
    }
}
