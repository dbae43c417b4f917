package app.delivery.ui;

import app.map.ContextHelper;
import app.map2.CopyrightView;
import app.localization.LanguageCodes;
import compat.TextLayoutHelper;
import support.AudioFocusHelper;
import app.util.ThemeHelper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.ManeuverIconView;
import cn.zalleno.mapsdk.internal.NavigationIconDrawable;
import cn.zalleno.mapsdk.internal.CompassDrawable;
import cn.zalleno.mapsdk.internal.NavigationToolsView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;

public final class NavigationPanel extends FrameLayout {
    public final CopyrightView mapView;
    public final LinearLayout topBar;
    public final LinearLayout bottomBar;
    public final LinearLayout speedPanel;
    public final FrameLayout progressContainer;
    public final View progressBar;
    public final View topContainer;
    public final View bottomContainer;
    public final View speedContainer;
    public final View nightOverlayRef;
    /**
     * These aliases point at the same views as the typed fields. onMeasure positions children
     * through them, and layoutView tolerates null.
     */
    public final View progressContainerRef;
    public final View retryButtonRef;
    public final View mapViewRef;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView remainingTimeView;
    public final TextView remainingDistanceView;
    public final TextView arrivalView;
    public final TextView speedValue;
    public final ActionButton retryButton;
    public final Button compassButton;
    public final ManeuverIconView loadingText;
    public final NavigationToolsView nightOverlay;
    public final ActionButton routeButton;
    public final ActionButton exitButton;
    public final ActionButton recenterButton;
    public final String language;
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm", Locale.CHINA);
    /**
     * Holds the last flag passed to setRecenterVisible; setStatus passes the stored value back in.
     */
    public boolean hideAction = true;
    public final void applyTheme(boolean darkMode) {
        int cardColor = darkMode ? 0xfa112030 : 0xfaffffff;
        int primaryText = darkMode ? 0xffe7eff7 : 0xff243c50;
        int secondaryText = darkMode ? 0xffa9bbce : 0xff617487;
        int accent = darkMode ? 0xff49b9ff : 0xff1268e5;

        topBar.setBackground(createRoundedBackground(cardColor, 24));
        bottomBar.setBackground(createRoundedBackground(cardColor, 24));
        speedPanel.setBackground(createRoundedBackground(cardColor, 42));
        // Runs before the explicit button colours below, so those accent and white text colours
        // override what the recursive pass assigned.
        applyTextColorRecursively(this, primaryText, secondaryText);
        mapView.applyTheme(darkMode);
        loadingText.setTextColor(accent);
        nightOverlay.setNight(darkMode);

        // Transparent ripples for the flat icon buttons; recenterButton instead gets a
        // card-coloured fill just after.
        for (Button button : new Button[] { routeButton, exitButton, compassButton }) {
            button.setBackground(createRippleBackground(Color.TRANSPARENT, 18));
        }
        compassButton.setTextColor(accent);
        recenterButton.setTextColor(accent);
        recenterButton.setBackground(createRippleBackground(cardColor, 18));
        IconButtonStyler.applyIcon(recenterButton, IconType.LOCATION, accent, 18);
        final float density = routeButton.getResources().getDisplayMetrics().density;
        ContextHelper.initialize(routeButton.getContext());
        Drawable routeIcon = new NavigationIconDrawable(accent);
        // A 22dp icon plus 13dp padding on each side adds up to 48dp, exactly the width the bottom
        // bar gives routeButton.
        int routeIconSize = Math.round(22 * density);
        int routePadding = Math.round(13 * density);
        routeIcon.setBounds(0, 0, routeIconSize, routeIconSize);
        routeButton.setText("");
        routeButton.setPadding(routePadding, 0, routePadding, 0);
        routeButton.setCompoundDrawablePadding(0);
        routeButton.setCompoundDrawablesRelative(routeIcon, null, null, null);
        IconButtonStyler.applyIcon(exitButton, IconType.CLOSE, accent, 22);
        exitButton.setCompoundDrawablePadding(0);
        retryButton.setBackground(createRippleBackground(accent, 18));
        retryButton.setTextColor(Color.WHITE);
        progressContainer.setBackground(createRoundedBackground(darkMode ? 0xff344559 : 0xffdce8ed, 4));
        progressBar.setBackground(createRoundedBackground(accent, 4));
    }

    public NavigationPanel(Context context, String destinationLabel,
                           String language, CopyrightView mapView) {
        super(context);
        // Translations use the normalised code, while mapView here and the NavigationToolsView
        // later receive the language string as passed in.
        this.language = LanguageCodes.normalize(language);
        this.mapView = mapView;
        this.mapView.setLanguage(language);
        // A View can have only one parent, and addView(mapView) near the end would throw
        // IllegalStateException if it were still attached elsewhere.
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }

        topBar = new LinearLayout(getContext());
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dpToPx(10), dpToPx(6), dpToPx(14), dpToPx(6));
        topBar.setElevation(dpToPx(10));
        loadingText = new ManeuverIconView(context);
        loadingText.setText("…");
        loadingText.setTextColor(0xff1268e5);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        topBar.addView(loadingText, new LinearLayout.LayoutParams(
                dpToPx(56), dpToPx(72)));

        LinearLayout instructionColumn = new LinearLayout(getContext());
        instructionColumn.setOrientation(LinearLayout.VERTICAL);
        instructionColumn.setGravity(Gravity.CENTER_VERTICAL);
        titleView = createLabel("准备出发", 28, 0xffe7eff7, true);
        configureTextSize(titleView, 20, 30);
        subtitleView = createLabel("正在准备导航…", 15, 0xffe7eff7, false);
        subtitleView.setLineSpacing(dpToPx(2), 1f);
        // These calls come after configureTextSize, so the title is no longer forced onto a single
        // line and may wrap to two ellipsised lines.
        titleView.setIncludeFontPadding(true);
        titleView.setSingleLine(false);
        titleView.setMaxLines(2);
        titleView.setTextSize(22f);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setIncludeFontPadding(true);
        subtitleView.setTextSize(15f);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        for (TextView view : new TextView[] { titleView, subtitleView }) {
            view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
            view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            if (Build.VERSION.SDK_INT >= 28) {
                TextLayoutHelper.enableLineBreaks(view);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusHelper.applyTextFlags(view);
            }
        }
        instructionColumn.addView(titleView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        instructionColumn.addView(subtitleView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the text column take all space left between the 56dp icon
        // view and the 48dp compass button.
        topBar.addView(instructionColumn, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        compassButton = new Button(context);
        compassButton.setMinWidth(0);
        compassButton.setMinimumWidth(0);
        compassButton.setMinHeight(0);
        compassButton.setMinimumHeight(0);
        compassButton.setTextSize(14f);
        CompassDrawable.styleAsCompassButton(compassButton);
        compassButton.setContentDescription(
                LanguageCodes.translate(this.language, "指南针，点击朝北跟随"));
        topBar.addView(compassButton, new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)));
        addView(topBar);
        speedPanel = new LinearLayout(getContext());
        speedPanel.setOrientation(LinearLayout.VERTICAL);
        speedPanel.setGravity(Gravity.CENTER);
        speedPanel.setElevation(dpToPx(8));
        speedValue = createLabel("—", 29, 0xffe7eff7, true);
        speedValue.setGravity(Gravity.CENTER);
        configureTextSize(speedValue, 20, 30);
        speedPanel.addView(speedValue, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(36)));
        TextView unitText = createLabel("km/h", 11, 0xffa9bbce, false);
        unitText.setGravity(Gravity.CENTER);
        speedPanel.addView(unitText);
        speedPanel.setContentDescription("当前速度未知");
        addView(speedPanel);
        bottomBar = new LinearLayout(getContext());
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(dpToPx(6), dpToPx(10), dpToPx(6), dpToPx(10));
        bottomBar.setElevation(dpToPx(12));
        bottomBar.setContentDescription(
                "前往" + destinationLabel + "的行程信息");
        exitButton = createActionButton("", false);
        exitButton.setContentDescription("退出导航");
        bottomBar.addView(exitButton, new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)));
        LinearLayout summaryRow = new LinearLayout(getContext());
        summaryRow.setGravity(Gravity.CENTER_VERTICAL);
        remainingTimeView = createStatItem(summaryRow, "剩余时间");
        remainingDistanceView = createStatItem(summaryRow, "剩余距离");
        arrivalView = createStatItem(summaryRow, "预计到达");
        bottomBar.addView(summaryRow, new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f));
        routeButton = createActionButton("", false);
        routeButton.setContentDescription("查看整条路线");
        // The route button starts disabled and dimmed to 40% opacity.
        routeButton.setEnabled(false);
        routeButton.setAlpha(0.4f);
        bottomBar.addView(routeButton, new LinearLayout.LayoutParams(
                dpToPx(48), dpToPx(48)));
        addView(bottomBar);
        recenterButton = createActionButton("回到位置", false);
        recenterButton.setContentDescription("回到当前位置并恢复地图跟随");
        recenterButton.setVisibility(GONE);
        nightOverlay = new NavigationToolsView(context, language);
        addView(nightOverlay);
        retryButton = createActionButton("重新尝试", true);
        IconButtonStyler.applyIcon(
                retryButton, IconType.REFRESH, Color.WHITE, 18);
        retryButton.setElevation(dpToPx(6));
        retryButton.setVisibility(GONE);
        addView(retryButton);
        progressContainer = new FrameLayout(context);
        progressContainer.setContentDescription("行程进度");
        progressBar = new View(context);
        // A Y scale of 0 leaves the progress fill empty at first.
        progressBar.setScaleY(0f);
        progressBar.addOnLayoutChangeListener(new ProgressLayoutListener());
        // -1 is MATCH_PARENT, so the fill covers the whole 7dp track that onMeasure sizes.
        progressContainer.addView(progressBar, new FrameLayout.LayoutParams(-1, -1));
        addView(progressContainer);
        // FrameLayout draws children in the order they are added, so mapView is drawn above every
        // earlier child.
        addView(mapView);
        topContainer = topBar;
        bottomContainer = bottomBar;
        speedContainer = speedPanel;
        nightOverlayRef = nightOverlay;
        progressContainerRef = progressContainer;
        retryButtonRef = retryButton;
        mapViewRef = mapView;
        requestLayout();
        // Theming comes last because applyTheme touches nearly every field and would fail on a
        // null child.
        applyTheme(ThemeHelper.isNightMode(context));
    }

    /**
     * Forces one ellipsised line. On API 26+ sizing is delegated with the given sp range; older
     * devices get the minimum, e.g. (12, 19) gives 12sp.
     */
    public static void configureTextSize(TextView view, int minimumSp, int maximumSp) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26) {
            AudioFocusHelper.applyAutoSize(view, minimumSp, maximumSp);
        } else {
            view.setTextSize(minimumSp);
        }
    }

    /**
     * The label is translated first. Primary buttons get a blue fill with white text, others a
     * dark fill, both with 13dp rounded ripples.
     */
    public final ActionButton createActionButton(String label, boolean primary) {
        ActionButton button = new ActionButton(getContext());
        button.setText(LanguageCodes.translate(language, label));
        button.setTextSize(13f);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : 0xffe7eff7);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dpToPx(6), 0, dpToPx(6), 0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setBackground(createRippleBackground(
                primary ? 0xff1268e5 : 0xff293a4c, 13));
        return button;
    }

    /**
     * At 1000 m and above it shows one decimal in km, e.g. 1530 gives "1.5 公里". Below that it
     * rounds and clamps at 0: 999.6 gives "1000 米", -3 gives "0 米", and NaN gives "0 米" because
     * Math.round(NaN) is 0.
     */
    public final String formatDistance(double meters) {
        return meters >= 1000
                ? LanguageCodes.format(language, "%.1f 公里", meters / 1000)
                : LanguageCodes.format(language, "%s 米",
                Math.max(0, Math.round(meters)));
    }

    /**
     * Rounds dp times density, e.g. 12dp at density 2.75 gives 33px; dipToPx below computes the
     * same value.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final int dipToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Only stores the flag: whatever the argument, the recenter button ends up GONE.
     */
    public final void setRecenterVisible(boolean visible) {
        hideAction = visible;
        if (recenterButton.getVisibility() != GONE) {
            recenterButton.setVisibility(GONE);
        }
    }

    /**
     * Builds a vertical cell with a 30dp bold value over a 20dp caption. Weight 1 splits the row
     * equally among cells, and the value view is returned so the caller can update it.
     */
    public final TextView createStatItem(LinearLayout parent, String label) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dpToPx(2), 0, dpToPx(2), 0);
        TextView value = createLabel("—", 18, 0xffe7eff7, true);
        value.setGravity(Gravity.CENTER);
        configureTextSize(value, 12, 19);
        item.addView(value, new LinearLayout.LayoutParams(-1, dpToPx(30)));
        TextView description = createLabel(label, 10, 0xffa9bbce, false);
        description.setGravity(Gravity.CENTER);
        configureTextSize(description, 8, 10);
        item.addView(description, new LinearLayout.LayoutParams(-1, dpToPx(20)));
        parent.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return value;
    }

    // Margins are given in dp; the layout params are only replaced when something changed.
    public final void layoutView(View view, int width, int height, int gravity,
                                 int left, int top, int right, int bottom) {
        // Skipped for null so the loop of aliases in onMeasure needs no checks.
        if (view == null) return;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) view.getLayoutParams();
        // The cast relies on children of this FrameLayout carrying FrameLayout.LayoutParams.
        // Comparing first matters because setLayoutParams requests a new layout, which would
        // otherwise happen on every measure pass.
        if (params == null || params.width != width || params.height != height
                || params.gravity != gravity
                || params.leftMargin != dipToPx(left)
                || params.topMargin != dipToPx(top)
                || params.rightMargin != dipToPx(right)
                || params.bottomMargin != dipToPx(bottom)) {
            params = new FrameLayout.LayoutParams(width, height, gravity);
            params.setMargins(
                    dipToPx(left), dipToPx(top), dipToPx(right), dipToPx(bottom));
            view.setLayoutParams(params);
        }
    }

    /**
     * The white rounded mask keeps the faint blue ripple inside the same rounded shape as the
     * content fill.
     */
    public final RippleDrawable createRippleBackground(int color, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x221268e5),
                createRoundedBackground(color, radiusDp),
                createRoundedBackground(Color.WHITE, radiusDp));
    }

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radiusDp));
        return background;
    }

    // Text of 12sp or smaller gets the secondary color, larger text the primary one.
    public final void applyTextColorRecursively(View view, int primaryText,
                                                int secondaryText) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Dividing pixel size by scaledDensity gives sp: a 10sp caption gives 10, which gets
            // secondary; a 13sp button gives 13, which gets primary.
            float scaledDensity = textView.getTextSize()
                    / getResources().getDisplayMetrics().scaledDensity;
            textView.setTextColor(scaledDensity <= 12
                    ? secondaryText : primaryText);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextColorRecursively(group.getChildAt(i), primaryText, secondaryText);
            }
        }
    }

    public final TextView createLabel(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(LanguageCodes.translate(language, text));
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        // Dropping font padding lets fixed-height rows such as the 30dp stat values fit the glyphs
        // tightly.
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom();
        // Landscape is decided only by whether content width exceeds height.
        boolean landscape = contentWidth > contentHeight;
        // In landscape the panel is 52% of the width, clamped to 320–380dp and never more than the
        // width minus 28dp. At density 1 and 1000×600 that gives 520, then 380. Portrait uses the
        // full width minus 14dp margins on each side.
        int sidePanelWidth = landscape
                ? Math.min(contentWidth - dipToPx(28),
                Math.min(dipToPx(380), Math.max(dipToPx(320),
                        Math.round(contentWidth * 0.52f))))
                : contentWidth - dipToPx(28);
        int topBarHeight = dipToPx(96);
        if (topContainer != null) {
            // The top bar may grow up to the height minus 120dp (never under 96dp), and its height
            // is then at least 96dp.
            topContainer.measure(
                    MeasureSpec.makeMeasureSpec(sidePanelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(dipToPx(96),
                            contentHeight - dipToPx(120)), MeasureSpec.AT_MOST));
            topBarHeight = Math.max(topBarHeight, topContainer.getMeasuredHeight());
        }
        layoutView(topContainer, sidePanelWidth, topBarHeight,
                Gravity.TOP | Gravity.LEFT, 14, 14, 0, 0);
        int bottomPanelHeight = dipToPx(88);
        layoutView(bottomContainer, sidePanelWidth, bottomPanelHeight,
                Gravity.BOTTOM | Gravity.LEFT, 14, 0, 0, 18);
        int speedSize = dipToPx(84);
        // layoutView takes dp margins, so the bar height goes back to dp. Adding 30 covers the
        // bar's 14dp margin plus a 16dp gap: a 240px bar at density 2 puts the badge at 150dp.
        int speedTopOffset = Math.round(topBarHeight
                / getResources().getDisplayMetrics().density) + 30;
        layoutView(speedContainer, speedSize, speedSize,
                Gravity.TOP | (landscape ? Gravity.RIGHT : Gravity.LEFT),
                18, landscape ? 14 : speedTopOffset, 18, 0);
        // Tools sit at right centre with a 76dp right margin in landscape or under 580dp of
        // height. Otherwise they sit top-left at the larger of a centred 160dp position and 130dp
        // below the top bar, converted from px to dp.
        boolean compactTools = landscape || contentHeight < dipToPx(580);
        int toolsTop = Math.max((contentHeight - dipToPx(160)) / 2,
                dipToPx(130) + topBarHeight);
        layoutView(nightOverlayRef, dipToPx(48), dipToPx(160),
                compactTools ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.TOP | Gravity.LEFT,
                14,
                compactTools ? 0 : Math.round(toolsTop / getResources().getDisplayMetrics().density),
                compactTools ? 76 : 0, 0);
        // The 7dp track is the height minus 260dp, clamped between 24dp and 360dp.
        layoutView(progressContainerRef, dipToPx(7),
                Math.max(dipToPx(24), Math.min(dipToPx(360),
                        contentHeight - dipToPx(260))),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 18, 0);
        layoutView(mapViewRef, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT, 8, 0, 0, 112);
        // In landscape the retry button sits right of the side panel, at most 220dp wide within
        // the remaining width minus 56dp. In portrait it spans the panel, 148dp from the bottom,
        // clear of the 88dp bar and its 18dp margin.
        int retryWidth = landscape ? Math.min(dipToPx(220),
                contentWidth - sidePanelWidth - dipToPx(56)) : sidePanelWidth;
        int retryLeft = landscape
                ? Math.round((sidePanelWidth + dipToPx(28))
                / getResources().getDisplayMetrics().density) : 14;
        layoutView(retryButtonRef, retryWidth, dipToPx(48), Gravity.BOTTOM | Gravity.LEFT,
                retryLeft, 0, 0, landscape ? 18 : 148);
        // Runs after the params are updated so FrameLayout measures children with the new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setLocalizedText(TextView view, String text) {
        // text must be non-null. The view is only updated when the translated string differs,
        // avoiding needless relayout.
        String translated = LanguageCodes.translate(language, text.toString());
        if (!TextUtils.equals(view.getText(), translated)) {
            view.setText(translated);
        }
    }

    public final void setStatus(String status, boolean urgent) {
        // The title depends only on urgent. A null status falls back to "请稍候", and NaN distance
        // disables the distance-based rewrites.
        setLocalizedText(titleView, urgent ? "需要处理" : "准备出发");
        updateInstruction(status == null ? "请稍候" : status, Double.NaN);
        loadingText.setText("…");
        // Retry is visible only in the urgent state.
        retryButton.setVisibility(urgent ? VISIBLE : GONE);
        setRecenterVisible(hideAction);
    }

    // Shortens known routing instructions before showing them in the subtitle line.
    public final void updateInstruction(String instruction, double distanceMeters) {
        // A null instruction leaves this empty, so the subtitle is cleared.
        String translated = "";
        if (instruction != null) {
            // Removes the first match of the prefix pattern from the trimmed text before any
            // matching.
            String basic = LanguageCodes.numericPrefixPattern.matcher(instruction.trim()).replaceFirst("");
            if (basic.startsWith("本路线包含步行接驳")) {
                int cut = basic.indexOf('。');
                // Keeps only what follows the first '。'; if nothing follows it, a fixed
                // walking-segment warning is used.
                basic = cut >= 0 && cut + 1 < basic.length()
                        ? basic.substring(cut + 1).trim() : "步行路段，请勿驶入";
            }
            Matcher matcher = LanguageCodes.distancePattern.matcher(basic);
            // The distance part is dropped only when group 1 equals the rounded distance, e.g.
            // 249.6 m needs group 1 to be "250"; NaN or infinite distances never match.
            if (matcher.matches() && !Double.isInfinite(distanceMeters)
                    && !Double.isNaN(distanceMeters)
                    && Long.toString(Math.round(distanceMeters)).equals(matcher.group(1))) {
                basic = matcher.group(2);
            }
            if (basic.startsWith("步行：")) {
                // Drops the three-character prefix "步行：".
                basic = basic.substring(3);
            }
            if (basic.startsWith("后续路程请步行前往目的地")
                    || basic.startsWith("驾车结束，请步行前往目的地")
                    || basic.equals("目的地在您附近，离您还有一段距离，请步行到达")
                    || basic.equals("目的地就在附近，请步行到达，导航结束")) {
                basic = "目的地在附近，请步行到达";
            } else if (basic.startsWith("先步行至驾车起点")) {
                int dividerIndex = basic.indexOf("；步行：");
                // Adds 4 to skip the four-character divider "；步行：". An empty, "直行" or "此段道路未收录"
                // detail falls back to the generic walk-to-start text.
                String detail = dividerIndex >= 0 ? basic.substring(dividerIndex + 4).trim() : "";
                basic = detail.isEmpty() || detail.equals("直行") || detail.startsWith("此段道路未收录")
                        ? "步行至驾车起点" : detail;
            } else if (basic.equals("步行结束，开始驾车")
                    || basic.equals("步行结束，开始驾车；沿道路出发")) {
                basic = "开始驾车";
            } else if (basic.startsWith("步行接驳约") && basic.contains("此段道路未收录")
                    || basic.startsWith("此段道路未收录")) {
                basic = "道路未收录，请走可通行入口";
            } else if (basic.equals("前方封路，请勿驶入，正在寻找可通行路线")) {
                basic = "前方封路，请勿驶入";
            } else if (basic.equals("位置暂未更新，请留意实际道路")) {
                basic = "定位信号不稳定，请留意道路";
            } else if (!Double.isInfinite(distanceMeters) && !Double.isNaN(distanceMeters)
                    && basic.equals("沿当前道路继续行驶"
                    + Math.round(distanceMeters) + "米")) {
                basic = "沿当前道路继续行驶";
            }
            // Translation happens last, so every rule above matches the source-language strings.
            translated = LanguageCodes.translate(language, basic);
        }
        if (!TextUtils.equals(subtitleView.getText(), translated)) {
            subtitleView.setText(translated);
        }
    }
}
