/*
 * One test walks the routing chain against the stub town: an online route, its graphs cached for
 * the dataset version, a connection failure against an unreachable server, an offline route
 * rebuilt from that cache, and a refused destination. The retryable check tells the connection
 * failure apart from the refusal.
 */
package app.navigation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.maps.support.ApiException;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.offline.OfflineRouteCache;
import callbacks.NavigationCallbacks;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MapNavigationService;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.RouteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppSigning;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineRouteClientTest {
    /**
     * The cache is written and read under this URL and the town dataset.
     */
    static final String URL = "https://maps.example";
    // On 勐龙大道 and on 北环路 of the stub town.
    static final ZallenoLatLng START = new ZallenoLatLng(21.6762, 100.0195);
    static final ZallenoLatLng END = new ZallenoLatLng(21.679, 100.025);

    @Test
    public void plansOnlineThenOfflineAndRejectsUnknownDestination() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppSigning.register(context);
        HttpClient client = new HttpClient(URL, "town", SdkUtils.obtainCachedClient(context, URL, "town"), "zh-CN");

        ZallenoRoute route = new MarkerIcon(client).calculateRoute(START, END, null, "TIME", null, 30000L);
        assertTrue(route.getGeometry().size() >= 2);
        assertTrue(route.getSteps().size() >= 2);
        // The first step starts at geometry index 0 and the last at the final index, so the steps
        // span the whole line.
        assertEquals(0, route.getSteps().get(0).getGeometryIndex());
        assertEquals(route.getGeometry().size() - 1, route.getSteps().get(route.getSteps().size() - 1).getGeometryIndex());
        assertTrue(route.getDistanceMeters() > 300 && route.getDurationSeconds() > 0);
        // The online line must end within 30 of END by haversineDistance; the offline one below
        // must end within 1.
        assertTrue(RouteUtils.haversineDistance(route.getGeometry().get(route.getGeometry().size() - 1), END) < 30);

        // The dataset version is fetched and passed to prepare before the graphs are cached under
        // it.
        String version = client.execute((ApiRequest) null);
        client.prepare(version);
        new OfflineRouteCache(context, URL, "town", version, route, 1).cacheRouteGraphs(client, new NavigationCallbacks());

        // Port 1 on the loopback address cannot connect, while obtainCachedClient still gets URL
        // and town.
        HttpClient unreachable = new HttpClient("https://127.0.0.1:1", "town", SdkUtils.obtainCachedClient(context, URL, "town"), "zh-CN");
        try {
            new MarkerIcon(unreachable).calculateRoute(START, END, null, "TIME", null, 10000L);
            fail();
        } catch (IllegalStateException offline) {
            // A connection failure is classed retryable, unlike the refusal at the end.
            assertTrue(OfflineRouteCache.isRetryable(offline));
        }
        // A Robolectric service instance that is created but never started is enough for the
        // offline client.
        MapNavigationService service = Robolectric.buildService(MapNavigationService.class).get();
        ZallenoRoute offline = new OfflineRouteClient(service, URL, "town", client, START, END, null)
                .computeOfflineRoute(route);
        assertTrue(offline.getGeometry().size() >= 2 && offline.getSteps().size() >= 2);
        // The offline distance must stay within 100 of the online one.
        assertTrue(Math.abs(offline.getDistanceMeters() - route.getDistanceMeters()) < 100);
        assertTrue(RouteUtils.haversineDistance(offline.getGeometry().get(offline.getGeometry().size() - 1), END) < 1);

        try {
            // A destination outside the stub town must be refused with ROUTE_NOT_FOUND, carried as
            // the cause of the IllegalStateException.
            new MarkerIcon(client).calculateRoute(START, new ZallenoLatLng(21.75, 100.1), null, "TIME", null, 30000L);
            fail();
        } catch (IllegalStateException refused) {
            assertEquals("ROUTE_NOT_FOUND", ((ApiException) refused.getCause()).errorCode);
            assertFalse(OfflineRouteCache.isRetryable(refused));
        }
    }
}
