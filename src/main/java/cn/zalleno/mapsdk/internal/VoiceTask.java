/*
 * Background runnable with three unrelated jobs chosen by constructor. Mode 0 builds an offline
 * voice prompt from bundled clips, writes it as a temp WAV, registers it in owner.seenIds and
 * posts a mode 0 AudioFileTask. On failure it posts a mode 1 VoiceTask. Mode 1 runs on the handler
 * and falls back to TTS. Other modes prefetch offline corridor maps for a route in
 * NavigationForegroundService, publishing offline state before and after the download.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.navigation2.NavigationTimerTask;
import app.navigation2.RouteReporter;
import app.navigation2.RouteRequest;
import app.offline.OfflineRouteCache;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;

public final class VoiceTask implements Runnable {
    /**
     * target, payload and extra change meaning by mode: clip names and text in mode 0, exception
     * and text in mode 1, RouteRequest and ZallenoRoute otherwise.
     */
    public final int mode;
    public final Object target;
    public final int index;
    public final Object payload;
    public final Object extra;

    public VoiceTask(VoiceGuide owner, List bundles, int generation, String text) {
        this.mode = 0;
        this.target = owner;
        this.payload = bundles;
        this.index = generation;
        this.extra = text;
    }

    public VoiceTask(VoiceGuide owner, int generation, Exception fallback, String text) {
        this.mode = 1;
        this.target = owner;
        this.index = generation;
        this.payload = fallback;
        this.extra = text;
    }

    public VoiceTask(NavigationForegroundService owner, RouteRequest request, ZallenoRoute route, int index) {
        this.mode = 2;
        this.target = owner;
        this.payload = request;
        this.extra = route;
        this.index = index;
    }

    @Override
    public final void run() {
        File tempFile = null;
        switch (this.mode) {
            case 0:
                VoiceGuide owner = (VoiceGuide) this.target;
                List list = (List) this.payload;
                int index = this.index;
                String text = (String) this.extra;
                try {
                    ArrayList arrayList = new ArrayList();
                    // The clip loader is created on first use and kept on the owner for later
                    // tasks.
                    if (owner.ttsLogger == null) {
                        owner.ttsLogger = new CueLogger(owner.context.getAssets());
                    }
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        String str = (String) it.next();
                        // Checked before each clip so a long list stops as soon as the prompt is
                        // superseded; returning here writes no file.
                        if (!owner.destroyed && owner.enabled && index == owner.generation) {
                            arrayList.add(WavSampleCache.normalizeLoudness(owner.ttsLogger.loadClip(str)));
                            continue;
                        }
                        return;
                    }
                    // Checked again after all clips load, since loading can outlast the prompt.
                    if (!owner.destroyed && owner.enabled && index == owner.generation) {
                        tempFile = File.createTempFile("zalleno-offline-", ".wav", owner.context.getCacheDir());
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(RouteUtils.concatWavClips(arrayList));
                        }
                        // Adding under owner.lock is the registration that the mode 0
                        // AudioFileTask later removes. If the owner is already destroyed, the file
                        // is deleted at once, because no task will claim it.
                        synchronized (owner.lock) {
                            if (owner.destroyed) {
                                tempFile.delete();
                            } else {
                                owner.seenIds.add(tempFile);
                                owner.handler.post(new AudioFileTask(owner, tempFile, index));
                            }
                        }
                    }
                    return;
                } catch (IOException | RuntimeException e) {
                    // Any temp file created before the failure is deleted, and the prompt text is
                    // passed on for the TTS fallback.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    owner.handler.post(new VoiceTask(owner, index, e, text));
                    return;
                }
            case 1:
                VoiceGuide owner2 = (VoiceGuide) this.target;
                int index2 = this.index;
                // Ignored once the owner is destroyed or a newer prompt has started.
                if (!owner2.destroyed && index2 == owner2.generation) {
                    Log.w("ZallenoVoice", "Bundled voice could not be prepared", (Exception) this.payload);
                    owner2.skipNextSpeech = true;
                    // The text waits in pendingText until TtsReadyTask finds the engine ready and
                    // the owner enabled.
                    owner2.pendingText = (String) this.extra;
                    owner2.loadTtsPackages();
                    return;
                }
                return;
            default:
                NavigationForegroundService navigationForegroundService = (NavigationForegroundService) this.target;
                RouteRequest routeRequest = (RouteRequest) this.payload;
                ZallenoRoute zallenoRoute = (ZallenoRoute) this.extra;
                int index3 = this.index;
                HttpClient httpClient = null;
                try {
                    // Interruption is checked between the long steps, so a cancelled thread stops
                    // at the next checkpoint rather than mid-step.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    OfflineRouteCache offlineRouteCache = new OfflineRouteCache(navigationForegroundService.getApplicationContext(), routeRequest.server, routeRequest.session, routeRequest.payload, zallenoRoute, 2);
                    // Offline state is published with false before the download and with true only
                    // after it succeeds.
                    navigationForegroundService.publishOfflineState(offlineRouteCache, zallenoRoute, index3, false);
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    Context applicationContext = navigationForegroundService.getApplicationContext();
                    String endpoint = routeRequest.server;
                    String apiKey = routeRequest.session;
                    httpClient = new HttpClient(endpoint, apiKey, SdkUtils.obtainCachedClient(applicationContext, endpoint, apiKey), null);
                    // The client is exposed on the service while in use. The finally block clears
                    // the field only if it still holds this client, so a newer task's client is
                    // kept.
                    navigationForegroundService.routeClient = httpClient;
                    httpClient.prepare(routeRequest.payload);
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    offlineRouteCache.downloadCorridorMaps(httpClient, new RouteReporter(navigationForegroundService, zallenoRoute, index3));
                    navigationForegroundService.publishOfflineState(offlineRouteCache, zallenoRoute, index3, true);
                } catch (Exception e2) {
                    // Any failure posts a mode 2 NavigationTimerTask with the same index to the
                    // service's handler.
                    navigationForegroundService.handler.post(new NavigationTimerTask(navigationForegroundService, index3, 2));
                } finally {
                    // The client is closed on every exit, including the early returns after an
                    // interrupt.
                    if (httpClient != null) {
                        httpClient.close();
                    }
                    if (navigationForegroundService.routeClient == httpClient) {
                        navigationForegroundService.routeClient = null;
                    }
                }
        }
    }
}
