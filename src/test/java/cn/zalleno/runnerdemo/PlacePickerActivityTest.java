package cn.zalleno.runnerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.delivery.ui.LocationClient;

import cn.zalleno.mapsdk.internal.MarkerOptions2;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppSigning;
import testsupport.StubServer;

/** The place picker: search by name, pick a result, tap the map, confirm the draft. */
@RunWith(RobolectricTestRunner.class)
public class PlacePickerActivityTest {
    @BeforeClass public static void server() { StubServer.start(); }

    @Test public void searchPickTapAndConfirm() {
        RunnerApp app = (RunnerApp) RuntimeEnvironment.getApplication();
        AppSigning.register(app);
        MarkerOptions2.provider = null;
        app.locationTracker = new LocationClient(app);
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class,
                new Intent(app, PlacePickerActivity.class).putExtra("type", "destination")).setup().get();
        MainActivityTest.await(() -> picker.markerFactory != null);

        picker.searchInput.setText("曼飞龙超市");
        MainActivityTest.find(picker.getWindow().getDecorView(), "搜索").performClick();
        MainActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(results).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("曼飞龙超市", picker.nameInput.getText().toString());
        assertNotNull(picker.selectedPoint);

        View map = picker.mapView;
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 600);
        double searchedLatitude = picker.selectedPoint.latitude;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(searchedLatitude, picker.selectedPoint.latitude, 1e-7);
        assertEquals("地图送货点", picker.nameInput.getText().toString());

        picker.confirmButton.performClick();
        JSONObject draft = app.loadDraft("destination");
        assertEquals("地图送货点", draft.optString("name"));
        assertEquals(picker.selectedPoint.latitude, draft.optDouble("latitude"), 1e-9);
    }
}
