/*
 * The runner demo's start screen. It shows the app's status and error, the two drafts, the current
 * order with its live link and QR code, and the distance card, and offers the order's steps as
 * buttons. Every button runs a MainActivityAction (or the picked-up step) through a
 * ClickDispatcher, which shows a failure as the error line. The screen re-renders on every state
 * change of RunnerApp and once a second while it is visible.
 */
package cn.zalleno.runnerdemo;

import app.delivery.ui.LocationCardView;
import app.location.DispatchRunnable;
import app.map.ClickDispatcher;
import app.tasks.DispatchTask;
import app.tracking.DispatchAdapter;
import app.ui.LanguageSelectListener;
import app.ui.MainActivityAction;
import app.util.task.TaskDispatcher;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import codec.qr.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** 骑手实测单：选点、建单、定位上传、导航与订单查看链接。 */
public final class MainActivity extends Activity {
    public static final int ZERO = 0;
    public static int mode;
    /** The SDK languages offered, in the spinner's order. */
    public static final String[] LANGUAGES = { "zh-CN", "en-US", "my-MM" };
    public RunnerApp app;
    /** The state that the error line shows; ClickDispatcher writes its errorMessage. */
    public RunnerApp state;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onResume and removed in onPause, so refreshing stops while the screen is hidden.
     */
    public final TaskDispatcher refreshTask = new TaskDispatcher(13, this);
    public LocationCardView mapView;
    public TextView titleView, statusView, errorView, draftView, orderView, linkView, uploadInfoView;
    public ImageView qrView;
    /** The link whose QR code is shown or being drawn; null until the first render. */
    public String qrText;
    /**
     * Holds only the latest action waiting for the permission answer; a second request replaces
     * the first.
     */
    public Runnable pendingLocationAction;

    @Override public final void onCreate(Bundle instanceState) { super.onCreate(instanceState);
        // The cast assumes the manifest declares RunnerApp as the application class.
        app = state = (RunnerApp) getApplication();
        getWindow().setStatusBarColor(0xff174c43);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xfff3f5f2);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        scroll.addView(root); setContentView(scroll);

        titleView = createTextView(20, getAppName() + " / DELIVERY TEST"); titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(titleView);
        Spinner languages = new Spinner(this);
        languages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "中文", "English", "မြန်မာ" }));
        // Selects the entry that matches the app's language; with no match the spinner stays on
        // its first entry, 中文.
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i].equals(app.sdkLanguage)) languages.setSelection(i);
        languages.setOnItemSelectedListener(new LanguageSelectListener(this, LANGUAGES, titleView));
        root.addView(languages);
        root.addView(statusView = createTextView(14, ""));
        root.addView(errorView = createTextView(13, "")); errorView.setTextColor(0xffb3261e);

        root.addView(draftView = createTextView(13, ""));
        LinearLayout pointRow = addRow(root);
        addButton(pointRow, "选取货点", new MainActivityAction(this, 11));
        addButton(pointRow, "选送货点", new MainActivityAction(this, 12));
        addButton(pointRow, "创建订单", new MainActivityAction(this, 13));

        root.addView(orderView = createTextView(13, ""));
        LinearLayout trackRow = addRow(root);
        addButton(trackRow, "开始", new MainActivityAction(this, 14));
        addButton(trackRow, "暂停", new MainActivityAction(this, 1));
        // This button runs a DispatchRunnable on the application instead of a MainActivityAction
        // on this screen.
        addButton(trackRow, "已取货", new DispatchRunnable(22, app));
        addButton(trackRow, "结束", new MainActivityAction(this, 2));
        LinearLayout naviRow = addRow(root);
        addButton(naviRow, "导航", new MainActivityAction(this, 15));
        addButton(naviRow, "到入口距离", new MainActivityAction(this, 10));

        root.addView(linkView = createTextView(12, ""));
        LinearLayout linkRow = addRow(root);
        addButton(linkRow, "复制链接", new MainActivityAction(this, 3));
        addButton(linkRow, "分享", new MainActivityAction(this, 6));
        addButton(linkRow, "打开链接", new MainActivityAction(this, 9));
        qrView = new ImageView(this);
        root.addView(qrView, new LinearLayout.LayoutParams(dpToPx(200), dpToPx(200)));
        root.addView(uploadInfoView = createTextView(12, ""));

        mapView = new LocationCardView(this);
        mapView.setLanguage(app.sdkLanguage);
        // The card's location action uses the same action code as the 到入口距离 button.
        mapView.setLocationAction(new MainActivityAction(this, 10));
        mapView.setResultListener(new DispatchAdapter(0, this));
        root.addView(mapView, new LinearLayout.LayoutParams(-1, -2));
        // Replaces any earlier screen's listener, so state changes re-render only this activity.
        app.stateListener = new MainActivityAction(this, 0);
        refreshUi();
    }

    @Override public final void onResume() { super.onResume(); handler.post(refreshTask); }
    @Override public final void onPause() { handler.removeCallbacks(refreshTask); super.onPause(); }
    @Override public final void onDestroy() {
        // Clears the listener only when it still belongs to this activity, so a newer screen's
        // listener survives.
        if (app.stateListener != null && app.stateListener.activity == this) app.stateListener = null;
        super.onDestroy();
    }

    public final String getAppName() { return getApplicationInfo().loadLabel(getPackageManager()).toString(); }

    /**
     * Renders the state, and starts drawing a new QR code off the UI thread when the live link has
     * changed since the last one.
     */
    public final void refreshUi() {
        String link = app.buildLiveUrl();
        // Example: the same link as last time starts no new encode; a changed link, with a session
        // present, starts one.
        if (app.session != null && !link.equals(qrText)) {
            // qrText is updated before the encode starts, so repeated refreshes with the same link
            // do not queue a second encode.
            qrText = link; uploadInfoView.setText("正在生成二维码…");
            // Encoding runs on the app's executor so the UI thread never waits for the bitmap.
            app.executor.execute(new DispatchTask(this, 13, link));
        }
        render();
    }

    public final void render() {
        statusView.setText(app.statusMessage);
        errorView.setText(app.errorMessage == null ? "" : app.errorMessage);
        draftView.setText("取货点：" + describe(app.loadDraft("pickup")) + "\n送货点：" + describe(app.loadDraft("destination")));
        JSONObject session = app.session;
        // With no session there is no order or link to show, so the method returns before reading
        // any order fields.
        if (session == null) { orderView.setText("尚无订单"); linkView.setText(""); return; }
        orderView.setText("订单 " + session.optString("orderId") + "  阶段 " + app.phase
                + "\n定位 " + (app.tracking ? "进行中" : "未开启") + (app.completed ? "  已结束" : "")
                + "\n最近上传 " + (app.lastUpdateTime == 0 ? "尚未上传"
                        : new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(app.lastUpdateTime))));
        linkView.setText(app.buildLiveUrl());
    }

    public static String describe(JSONObject draft) {
        // Example: name "A" at 16.8, 96.15 gives "A（16.80000, 96.15000）".
        return draft == null ? "未选择" : String.format(Locale.CHINA, "%s（%.5f, %.5f）",
                draft.optString("name"), draft.optDouble("latitude"), draft.optDouble("longitude"));
    }

    /** Runs next at once when a location permission is held; otherwise asks for both first. */
    public final void requestLocationThen(Runnable next) {
        // Either fine or coarse permission is enough to run the action.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { next.run(); return; }
        pendingLocationAction = next;
        // Request code 2 is the code that onRequestPermissionsResult checks for.
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The action is taken and cleared before any check, so it runs at most once even if the
        // result repeats.
        Runnable next = pendingLocationAction; pendingLocationAction = null;
        if (requestCode != 2 || next == null) return;
        // Reads the current permissions again instead of grantResults, so a grant of either one
        // runs the action.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) next.run();
        else { app.statusMessage = "未允许定位，无法定位或导航。"; render(); }
    }

    /** Draws text as a QR code, 8 px a module with a 4-module quiet zone. */
    public static Bitmap createBitmap(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION,
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.forBits(ErrorCorrectionLevel.M.getBits()));
        // Width and height 0 ask for the smallest matrix, one cell per module, quiet zone
        // included.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        int scale = 8, width = matrix.getWidth(), height = matrix.getHeight();
        // Example: a matrix 29 modules wide gives a 232 by 232 bitmap, which is 53 824 ints.
        int[] pixels = new int[width * scale * height * scale];
        for (int y = 0; y < height * scale; y++)
            for (int x = 0; x < width * scale; x++)
                pixels[y * width * scale + x] = matrix.get(x / scale, y / scale) ? 0xff000000 : 0xffffffff;
        return Bitmap.createBitmap(pixels, width * scale, height * scale, Bitmap.Config.ARGB_8888);
    }

    public final LinearLayout addRow(LinearLayout root) {
        // The row matches the parent's width and wraps its content's height.
        LinearLayout row = new LinearLayout(this); root.addView(row, new LinearLayout.LayoutParams(-1, -2)); return row;
    }
    public final TextView createTextView(int size, String text) {
        TextView v = new TextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(0xff194e43);
        v.setPadding(0, dpToPx(4), 0, dpToPx(4)); return v;
    }
    /**
     * Example: at density 2.75, 16 dp becomes 44 px after rounding.
     */
    public final int dpToPx(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /** Buttons share a row equally; each click goes through a ClickDispatcher. */
    public final Button addButton(LinearLayout row, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(0xffffffff);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xff216753); bg.setCornerRadius(dpToPx(12)); b.setBackground(bg);
        // Zero width with weight 1 splits the row evenly among its buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(46), 1);
        lp.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3)); row.addView(b, lp);
        b.setOnClickListener(new ClickDispatcher(this, 2, action)); return b;
    }
}
