/*
 * Each channel factory has a builder with the same channel ID: createChannel() goes with
 * newBuilder for delivery location, createChannel(name) with createBuilder for road recording, so
 * a notification lands in the channel made for it; the other methods wrap calls that need API 26.
 */
package support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Notification;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * API 26 helpers: notification channels and builders for the delivery location and road
 * recording services, audio focus requests for voice guidance, and text view tweaks.
 */
public final class AudioFocusHelper {
    /**
     * A channel has to be created under the same ID before a builder using that ID posts, or the
     * notification is not shown on API 26 and later.
     */
    public static final String DELIVERY_CHANNEL_ID = "zalleno-delivery-location";
    public static final String RECORDING_CHANNEL_ID = "zalleno-road-recording";

    private AudioFocusHelper() {
    }

    public static NotificationChannel createChannel() {
        // Low importance shows the notification without sound.
        return new NotificationChannel(DELIVERY_CHANNEL_ID, "配送位置上报", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, DELIVERY_CHANNEL_ID);
    }

    /** Nothing has to be prepared before createChannel on this platform. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(RECORDING_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, RECORDING_CHANNEL_ID);
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // A transient gain that may duck lets other audio keep playing at lower volume while
        // guidance speaks.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static void abandonFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        // Must receive the same request object that was used to request focus.
        audioManager.abandonAudioFocusRequest(request);
    }

    public static void applyTextFlags(TextView view) {
        view.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
    }

    public static void applyAutoSize(TextView view, int minimumSp, int maximumSp) {
        // Step granularity 1 means every whole sp size between the two bounds can be chosen, e.g.
        // 12 to 20 sp gives nine sizes.
        view.setAutoSizeTextTypeUniformWithConfiguration(minimumSp, maximumSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
