/*
 * Opens the place picker through MainActivity's 选送货点 button and searches by name. The first result
 * is picked from the dialog, which must fill the name field and select a point. A tap on the
 * laid-out map must then move the point and reset the name to 地图送货点. Confirming must save that
 * point and name as the destination draft.
 */
package cn.zalleno.runnerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The place picker, as 选送货点 opens it: search by name, pick a result, tap the map, confirm the draft. */
@RunWith(RobolectricTestRunner.class)
public class PlacePickerActivityTest {
    @Test public void searchPickTapAndConfirm() {
        RunnerApp app = (RunnerApp) RuntimeEnvironment.getApplication();
        PlacePickerActivity picker = MainActivityTest.openPicker("选送货点");

        picker.searchInput.setText("曼飞龙超市");
        MainActivityTest.find(picker.getWindow().getDecorView(), "搜索").performClick();
        // Results appear in a dialog after a background search, so the test polls for it.
        MainActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(results).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("曼飞龙超市", picker.nameInput.getText().toString());
        assertNotNull(picker.selectedPoint);

        View map = picker.mapView;
        // The map is given an exact 400×600 size and laid out, so a touch can map to a point on
        // it.
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 600);
        double searchedLatitude = picker.selectedPoint.latitude;
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same spot 20 ms apart form a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tapped point's latitude must differ from the searched one by more than 1e-7.
        assertNotEquals(searchedLatitude, picker.selectedPoint.latitude, 1e-7);
        assertEquals("地图送货点", picker.nameInput.getText().toString());

        picker.confirmButton.performClick();
        // The draft is read straight after the click, so confirming must save it on the main
        // thread.
        JSONObject draft = app.loadDraft("destination");
        assertEquals("地图送货点", draft.optString("name"));
        assertEquals(picker.selectedPoint.latitude, draft.optDouble("latitude"), 1e-9);
    }
}
