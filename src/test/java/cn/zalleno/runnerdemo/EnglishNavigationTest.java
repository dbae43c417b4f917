/*
 * Plays a whole pickup navigation with English chosen on MainActivity's spinner. An order is made
 * through the buttons, and the navigation activity is built from the intent that 导航 starts. Fixes
 * are sent at one point until the service has a route, then along its geometry up to and past the
 * first junction. Each fix advances the main looper by one second. On the way, the fix helper
 * fires the init callback of any new TextToSpeech engine and records each newly synthesized
 * phrase. The checks require no Han characters in any phrase, the summary first, "turn right"
 * before the junction and the arrival phrase last.
 */
package cn.zalleno.runnerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.delivery.ui.LocationClient;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;

import testsupport.AppSigning;
import testsupport.Fixes;
import testsupport.StubServer;

/** English picked on MainActivity's spinner: the pickup navigation it opens speaks English from start to arrival. */
@RunWith(RobolectricTestRunner.class)
public class EnglishNavigationTest {
    /**
     * A phrase is added only when it differs from the last one kept, so an immediate repeat is
     * dropped, but the same phrase later on is recorded again.
     */
    private final List<String> spoken = new ArrayList<>();
    private RunnerApp app;
    private DeliveryNavigationActivity navigation;
    /**
     * This is the engine whose init callback has been fired; it is compared by identity, so each
     * replacement engine is initialised exactly once.
     */
    private TextToSpeech engine;

    @Test public void speaksStartTurnAndArrivalInEnglish() throws Exception {
        StubServer.start();
        app = (RunnerApp) RuntimeEnvironment.getApplication();
        AppSigning.register(app);
        // Cleared so a location provider is made for this test's application instead of reusing
        // one from an earlier test in the same process.
        MarkerOptions2.provider = null;
        app.locationTracker = new LocationClient(app);
        // Registers US English as an available language in the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service is created directly and then registered as the binder for its component, so
        // the activity's bindService reaches this same instance and the test can read its route
        // and controller.
        DeliveryNavigationService service = Robolectric.buildService(DeliveryNavigationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeliveryNavigationService.class), service.onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) ((ViewGroup) main.titleView.getParent()).getChildAt(1)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.find(main.getWindow().getDecorView(), "创建订单").performClick();
        // The order is created off the main thread, so the test polls until app.session is set.
        MainActivityTest.await(() -> app.session != null);
        MainActivityTest.find(main.getWindow().getDecorView(), "导航").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Frames wait for the clock: the map's follow animation would otherwise run it ahead of the fixes.
        ShadowChoreographer.setPaused(true);
        navigation = Robolectric.buildActivity(DeliveryNavigationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // From the south end of 西街, north to the right turn onto 勐龙大道 and east to the shop.
        for (int i = 0; i < 60 && navigation.navigationService.route == null; i++) fix(new ZallenoLatLng(21.6745, 100.0200), 0f);
        ZallenoRoute route = navigation.navigationService.route;
        List<ZallenoLatLng> line = route.getGeometry();
        // The first junction splits the line. Both halves include the junction vertex, so the turn
        // point is fixed at the end of one walk and the start of the next.
        int turn = route.getJunctionIndices().get(0);
        // Points every 10 m with fixes one second apart match the 10 m/s speed each fix reports. A
        // 25 m segment, for example, gives points at 0, 10 and 20 m.
        Fixes.along(line.subList(0, turn + 1), 0.0, 10.0, (point, bearing, at) -> fix(point, bearing));
        // A copy is taken, so later phrases don't enter the before-turn check.
        List<String> beforeTurn = new ArrayList<>(spoken);
        Fixes.along(line.subList(turn, line.size()), 0.0, 10.0, (point, bearing, at) -> fix(point, bearing));
        // Fixes.along never sends a line's final vertex, because it stops while along < length.
        // This sends it up to five times until the service stops navigating.
        for (int i = 0; i < 5 && navigation.navigationService.isNavigating(); i++) fix(line.get(line.size() - 1), 90f);

        assertFalse(navigation.navigationService.isNavigating());
        for (String text : spoken) assertFalse(spoken.toString(), text.matches(".*\\p{IsHan}.*"));
        // The distance is given in tenths of a kilometre: 850 m gives Math.round(8.5) = 9, so the
        // expected text is "0 point 9". Locale.ROOT keeps the digits ASCII.
        assertTrue(spoken.toString(), spoken.get(0).startsWith(String.format(Locale.ROOT,
                "Navigation is at your service in total 0 point %d kilometers It takes about",
                Math.round(route.getDistanceMeters() / 100.0))));
        assertTrue(beforeTurn.toString(), beforeTurn.contains("turn right"));
        assertEquals("You have arrived near the destination. Navigation ended", spoken.get(spoken.size() - 1));
        assertEquals("Arrived, watch the road", navigation.mainView.subtitleView.getText().toString());
    }

    /** One fix, then a second of the app's time; the engine is started and what it synthesizes is kept. */
    private void fix(ZallenoLatLng point, float bearing) throws InterruptedException {
        // The fix reports a speed of 10 m/s on the given bearing.
        Fixes.send(Fixes.moving(point, bearing));
        // Ten slices of 100 ms make one second of main-looper time, with the engine checked after
        // each slice.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drains the platform listener's thread so the fix delivered by the location manager
            // reaches the tracker.
            Fixes.listenerIdle();
            // A real sleep gives work on other threads time to run before the next check.
            Thread.sleep(10);
            // The controller is null until navigation starts. The engine is read on every slice
            // because the guidance may replace it.
            TextToSpeech tts = navigation.navigationService.controller == null ? null
                    : navigation.navigationService.controller.voiceGuidance.tts;
            if (tts != null && tts != engine) {
                engine = tts;
                // The shadow engine keeps its init listener and does not call it on its own;
                // calling it with SUCCESS lets the guidance speak.
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // The shadow keeps only the last text passed to synthesizeToFile. Polling every 100 ms
            // catches each phrase unless two arrive within one slice.
            String said = engine == null ? null : shadowOf(engine).getLastSynthesizeToFileText();
            if (said != null && (spoken.isEmpty() || !spoken.get(spoken.size() - 1).equals(said))) spoken.add(said);
        }
    }
}
