/*
 * Builds a rounded card that shows a location fix, its accuracy and age, an optional straight-line
 * distance, and a refresh button. The button runs an injected locationAction if one is set;
 * otherwise it calls startLocating, which asks the bound locationClient for a fix and keeps the
 * pending request in activeRequest. Text changes go through updateViews, which picks one of four
 * states (locating, error, no fix, fix) and then calls applyTheme. applyTheme rebuilds colours
 * only when the resolved day/night mode differs from the last one applied. Attach, visibility and
 * detach callbacks run or cancel work with the window.
 */
package app.delivery.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.localization.LanguageCodes;
import app.location.LocationFix;
import app.map.ThemeMode;
import app.util.ThemeHelper;
import app.util.task.TaskDispatcher;

import cn.zalleno.mapsdk.delivery.DeliveryPoint;

import java.util.Objects;

import java.util.Locale;

public final class LocationCardView extends LinearLayout {
    public final TextView titleView;
    public final TextView detailView;
    public final TextView statusView;
    public final ActionButton refreshButton;
    /**
     * Run directly on attach and when the window becomes visible; each such run is preceded by
     * removeCallbacks, so any copy already posted on this view is dropped first.
     */
    public final TaskDispatcher refreshTask = new TaskDispatcher(1, this);
    public LocationClient locationClient;
    public LocationCallback resultListener;
    public Runnable locationAction;
    public DeliveryPoint destination;
    /**
     * AUTO follows the system night mode through ThemeHelper; appliedTheme holds the last resolved
     * DAY or NIGHT so applyTheme can skip unchanged rebuilds, and null forces a rebuild.
     */
    public ThemeMode theme = ThemeMode.AUTO;
    public ThemeMode appliedTheme;
    /**
     * Default code used until setLanguage is called; values passed later are normalized before
     * they are stored.
     */
    public String language = "zh-CN";
    public boolean locating;
    public PendingLocation activeRequest;
    public LocationFix lastLocation;
    /**
     * When non-null, the fix branch of updateViews shows this value in the title, rounded to whole
     * metres, instead of the freshness text.
     */
    public Double distanceMeters;
    /**
     * Incremented by every cancelRequest; startLocating reads it after its own cancel, so each
     * RequestCallback receives a value that no earlier request had.
     */
    public long requestId;
    public String errorMessage;

    public LocationCardView(Context context) {
        super(context, (AttributeSet) null);
        setOrientation(VERTICAL);
        setPadding(this.dp(20), this.dp(18), this.dp(20), this.dp(18));
        // The colours set in the constructor are overwritten by applyTheme during the final
        // updateViews call, because appliedTheme starts out null.
        GradientDrawable background = new GradientDrawable();
        background.setColor(-985359);
        background.setCornerRadius((float) this.dp(20));
        this.setBackground(background);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        this.addView(header, new LayoutParams(-1, -2));
        this.titleView = this.createTextView("当前位置", 16, -14333126, true);
        IconButtonStyler.apply(this.titleView, IconType.PIN, -13867702, 19);
        header.addView(this.titleView, new LayoutParams(0, -2, 1.0F));
        this.statusView = this.createTextView("等待定位", 12, -9403016, false);
        header.addView(this.statusView);
        this.detailView = this.createTextView("点击刷新，获取真实位置与定位精度", 13, -9731725, false);
        this.detailView.setPadding(0, this.dp(10), 0, this.dp(12));
        this.addView(this.detailView);
        this.refreshButton = new ActionButton(context);
        this.refreshButton.setText("刷新位置");
        this.refreshButton.setTextSize(14.0F);
        this.refreshButton.setTextColor(-13867702);
        this.refreshButton.setAllCaps(false);
        IconButtonStyler.apply(this.refreshButton, IconType.REFRESH, -13867702, 20);
        this.refreshButton.setContentDescription("刷新当前位置与定位精度");
        this.refreshButton.setMinHeight(0);
        this.refreshButton.setMinimumHeight(0);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(-1);
        buttonBackground.setCornerRadius((float) this.dp(12));
        this.refreshButton.setBackground(new RippleDrawable(ColorStateList.valueOf(573334858), buttonBackground, (Drawable) null));
        this.addView(this.refreshButton, new LayoutParams(-1, this.dp(48)));
        // A host-supplied locationAction replaces the built-in startLocating entirely; updateViews
        // disables the button while locating, so taps during a request do not reach this listener.
        this.refreshButton.setOnClickListener(v -> {
            if (this.locationAction != null) this.locationAction.run();
            else this.startLocating();
        });
        this.updateViews();
    }

    public void setLocationAction(Runnable action) {
        this.locationAction = action;
    }

    public void setResultListener(LocationCallback listener) {
        this.resultListener = listener;
    }

    public void setTheme(ThemeMode value) {
        Objects.requireNonNull(value);
        this.theme = value;
        // Clearing appliedTheme forces applyTheme to rebuild backgrounds and colours even when the
        // resolved mode has not changed.
        this.appliedTheme = null;
        this.applyTheme();
    }

    public void setLanguage(String value) {
        // The value is stored normalized, so getLanguage returns the normalized form rather than
        // the raw argument.
        this.language = LanguageCodes.normalize(value);
        this.updateViews();
    }

    public String getLanguage() {
        return this.language;
    }

    public ThemeMode getTheme() {
        return this.theme;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops any posted refreshTask before running it synchronously, so attaching does not
        // leave a second run queued.
        this.removeCallbacks(this.refreshTask);
        this.refreshTask.run();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.removeCallbacks(this.refreshTask);
        // Cancelling on detach closes the pending request and bumps requestId, so a callback
        // created before detach holds an id older than the current one.
        this.cancelRequest();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.removeCallbacks(this.refreshTask);
        // Runs refreshTask only for VISIBLE (0) while attached; for any other visibility, the
        // removeCallbacks above only drops pending runs. The titleView check keeps the run out
        // until the views exist.
        if (visibility == 0 && this.isAttachedToWindow() && this.titleView != null) {
            this.refreshTask.run();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can flip the system night mode; with theme AUTO, applyTheme then
        // resolves a different mode and rebuilds, otherwise it changes nothing.
        this.applyTheme();
    }

    public final void startLocating() {
        if (this.locationClient == null) {
            // Precondition: locationClient must be assigned before the default button action or
            // any direct call runs.
            throw new IllegalStateException("Bind DeliveryLocationClient first");
        } else {
            // Cancels any previous request first; this also increments requestId, which is then
            // captured as this request's id.
            this.cancelRequest();
            long value = this.requestId;
            this.locating = true;
            this.errorMessage = null;
            this.updateViews();
            RequestCallback callback = new RequestCallback(value, this);

            try {
                PendingLocation result;
                if (this.destination == null) {
                    result = this.locationClient.requestLocation(null, new LocationOptions(), callback);
                } else {
                    result = this.locationClient.requestLocation(this.destination, new LocationOptions(), callback);
                }
                // Reached only when requestLocation returns normally; if it throws, activeRequest
                // stays null, as cancelRequest left it.
                this.activeRequest = result;
            } catch (RuntimeException exception) {
                // On a synchronous start failure, the card leaves the locating state and shows the
                // exception message, or a fixed fallback when the message is null. The listener
                // then gets a null location with failure code LOCATION_START.
                this.locating = false;
                this.errorMessage = exception.getMessage() == null ? "定位暂不可用" : exception.getMessage();
                this.updateViews();
                if (this.resultListener != null) {
                    this.resultListener.onComplete(null, new LocationFailure("LOCATION_START", this.errorMessage));
                }
            }
        }
    }

    public final void cancelRequest() {
        // The increment happens even when no request is active, so every call moves requestId past
        // the id held by any outstanding callback.
        ++this.requestId;
        if (this.activeRequest != null) {
            this.activeRequest.close();
            this.activeRequest = null;
        }

        this.locating = false;
        this.updateViews();
    }

    public final void updateViews() {
        this.refreshButton.setText(LanguageCodes.translate(this.language, "刷新位置"));
        this.refreshButton.setContentDescription(LanguageCodes.translate(this.language, "刷新当前位置与定位精度"));
        this.refreshButton.setEnabled(!this.locating);
        this.applyTheme();
        // State precedence: locating beats error, error beats "no fix yet", and a stored fix shows
        // only when neither is set. startLocating clears errorMessage, so a new attempt hides the
        // old error.
        if (this.locating) {
            this.titleView.setText(LanguageCodes.translate(this.language, "正在定位…"));
            this.detailView.setText(LanguageCodes.translate(this.language, "正在获取新鲜、准确的位置信息"));
            this.statusView.setText(LanguageCodes.translate(this.language, "等待定位"));
        } else if (this.errorMessage != null) {
            this.titleView.setText(LanguageCodes.translate(this.language, "暂时无法定位"));
            this.detailView.setText(LanguageCodes.translate(this.language, this.errorMessage));
            this.statusView.setText(LanguageCodes.translate(this.language, "可重试"));
        } else if (this.lastLocation == null) {
            this.titleView.setText(LanguageCodes.translate(this.language, "当前位置"));
            this.detailView.setText(LanguageCodes.translate(this.language, "点击刷新，获取真实位置与定位精度"));
            this.statusView.setText(LanguageCodes.translate(this.language, "等待定位"));
        } else {
            // Age of the fix in milliseconds, clamped to zero so that a fix stamped in the future
            // gives no negative age. Example: a fix 12,345 ms old gives 12345, which is above the
            // 5000 threshold, so the detail line reports 12 seconds (integer division) and,
            // without a distance, the title shows the stale text.
            long value = Math.max(0L, System.currentTimeMillis() - this.lastLocation.timeMillis);
            // Distance takes priority over freshness in the title; for example, 153.6 m is rounded
            // to 154.
            this.titleView.setText(this.distanceMeters != null ? LanguageCodes.format(this.language, "距收货入口 %s 米 · 直线", new Object[]{Math.round(this.distanceMeters.doubleValue())}) : LanguageCodes.translate(this.language, value > 5000L ? "位置待更新" : "当前位置已更新"));
            this.statusView.setText(LanguageCodes.format(this.language, "精度 ±%s 米", new Object[]{Math.round(this.lastLocation.accuracy)}));
            // Locale.ROOT keeps a dot as the decimal separator for the six-decimal coordinates,
            // whatever the UI language.
            this.detailView.setText(String.format(Locale.ROOT, "%.6f, %.6f\n%s · WGS84", this.lastLocation.latitude, this.lastLocation.longitude, value > 5000L ? LanguageCodes.format(this.language, "最后更新 %s 秒前", new Object[]{value / 1000L}) : LanguageCodes.translate(this.language, "刚刚更新")));
        }

    }

    public final void applyTheme() {
        // AUTO resolves to NIGHT or DAY from ThemeHelper.isNightMode; an explicit DAY or NIGHT is
        // used as it is.
        ThemeMode mode = this.theme == ThemeMode.AUTO ? (ThemeHelper.isNightMode(this.getContext()) ? ThemeMode.NIGHT : ThemeMode.DAY) : this.theme;
        // Skips all drawable and colour work when the resolved mode matches the one last applied.
        if (mode != this.appliedTheme) {
            this.appliedTheme = mode;
            // Any resolved mode other than NIGHT gets the day palette.
            boolean night = mode == ThemeMode.NIGHT;
            int titleColor = night ? -1576969 : -14402480;
            int secondaryColor = night ? -5653554 : -10390393;
            int accentColor = night ? -10165069 : -16220827;
            GradientDrawable background = new GradientDrawable();
            background.setColor(night ? -15654864 : -985359);
            background.setCornerRadius((float) this.dp(20));
            this.setBackground(background);
            this.titleView.setTextColor(titleColor);
            this.detailView.setTextColor(secondaryColor);
            this.statusView.setTextColor(secondaryColor);
            this.refreshButton.setTextColor(accentColor);
            // Icons are restyled with the accent colour so they change together with the text
            // colours.
            IconButtonStyler.apply(this.titleView, IconType.PIN, accentColor, 19);
            IconButtonStyler.apply(this.refreshButton, IconType.REFRESH, accentColor, 20);
            GradientDrawable buttonBackground = new GradientDrawable();
            buttonBackground.setColor(night ? -14075316 : -1);
            buttonBackground.setCornerRadius((float) this.dp(12));
            this.refreshButton.setBackground(new RippleDrawable(ColorStateList.valueOf(577037491), buttonBackground, (Drawable) null));
        }

    }

    public final TextView createTextView(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this.getContext());
        view.setText(value);
        view.setTextSize((float) sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        return view;
    }

    public final int dp(int value) {
        // Converts dp to pixels with the display density, rounding to the nearest integer: 20 dp
        // at density 2.75 gives 55 px.
        return Math.round((float) value * this.getResources().getDisplayMetrics().density);
    }
}
