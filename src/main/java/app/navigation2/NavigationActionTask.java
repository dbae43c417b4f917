/*
 * Runs one action on a NavigationForegroundService, chosen by the action code: 0 starts, 1
 * resumes, 2 stops and 3 finishes on arrival. Code 4 is a progress tick, and any other code acts
 * as a start-timeout check. Each case calls straight into the service it holds, and only the tick
 * schedules further work, by posting service.progressTask again.
 */
package app.navigation2;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NavigationActionTask implements Runnable {
    public final int action;
    public final NavigationForegroundService service;

    public NavigationActionTask(NavigationForegroundService service, int action) {
        this.action = action;
        this.service = service;
    }

        @Override
        public void run() {
            switch (action) {
                case 4:
                    // While authorization holds, each tick updates progress, publishes state and
                    // posts progressTask again one second later. Once authorization lapses, the
                    // session ends with an authorization error and this branch stops posting the
                    // tick.
                    if (service.isAuthorized()) {
                        service.updateProgress();
                        service.publishState();
                        service.handler.postDelayed(
                                service.progressTask, 1000L);
                    } else {
                        service.endWithError("NAVIGATION_AUTHORIZATION",
                                "导航授权已到期，请联网重新验证");
                    }
                    break;
                case 0:
                    service.handleStart();
                    break;
                case 1:
                    service.handleResume();
                    break;
                case 2:
                    service.stopNavigation(false);
                    break;
                case 3:
                    service.finishNavigation("已到达目的地");
                    break;
                default:
                    // When starting is already false, a timeout that fires late does nothing.
                    if (service.starting) {
                        service.endWithError("NAVIGATION_START_TIMEOUT",
                                "导航启动超时，请检查网络后重试");
                    }
                    break;
            }
        }
    }
