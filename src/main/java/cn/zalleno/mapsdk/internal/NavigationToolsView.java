/*
 * Builds a vertical column of three round map buttons (zoom in, zoom out, locate), each created by
 * createButton with a translated content description and a tag, then styled for day or night by
 * setNight. The constructor must create all three buttons before calling setNight, because
 * setNight reads the button fields.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import app.localization.LanguageCodes;
import app.map.ContextHelper;

public final class NavigationToolsView extends LinearLayout {

    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;
    public final ImageButton locateButton;

    public NavigationToolsView(Context context, String language) {
        super(context);
        setOrientation(VERTICAL);
        setTag("zx-navigation-tools");

        zoomInButton = createButton(R.drawable.zoom_in, LanguageCodes.translate(language, "放大地图"),
                "zx-navigation-zoom-in");
        zoomOutButton = createButton(R.drawable.zoom_out, LanguageCodes.translate(language, "缩小地图"),
                "zx-navigation-zoom-out");
        locateButton = createButton(R.drawable.locate, LanguageCodes.translate(language, "当前位置"),
                "zx-navigation-locate");
        setNight(false);
    }

    /**
     * The button is added to this layout as it is built, so call order fixes the on-screen order
     * and every button after the first gets an 8 dp top gap. The drawable is mutated so that
     * tinting it later does not alter other users of the same resource.
     */
    public final ImageButton createButton(int drawableRes, String description, String tag) {
        ImageButton button = new ImageButton(getContext());
        // throws if the drawable resource does not exist
        button.getContext().getResources().getResourceEntryName(drawableRes);
        ContextHelper.initialize(button.getContext());
        button.setImageDrawable(button.getContext().getDrawable(drawableRes).mutate());
        button.setContentDescription(description);
        button.setTag(tag);
        button.setPadding(toPx(12), toPx(12), toPx(12), toPx(12));
        button.setElevation(toPx(3));
        LayoutParams params = new LayoutParams(toPx(48), toPx(48));
        if (getChildCount() > 0) {
            params.topMargin = toPx(8);
        }
        addView(button, params);
        return button;
    }

    /**
     * Rounds dp times screen density; e.g. 12 dp at density 2.75 gives 33 px.
     */
    public final int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Each call builds a new oval background with a ripple for every button, and clears the image
     * tint list so the tint set on the drawable itself shows.
     */
    public void setNight(boolean night) {
        ImageButton[] buttons = new ImageButton[] { zoomInButton, zoomOutButton, locateButton };
        for (ImageButton button : buttons) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(night ? 0xfa182a3b : 0xfaffffff);
            background.setShape(GradientDrawable.OVAL);
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x331268e5),
                    background,
                    null
            ));

            int tint = night ? 0xff91c3ff : (int) 0xff1268e5;
            button.setImageTintList(null);
            if (button.getDrawable() != null) {
                button.getDrawable().setTint(tint);
            }
        }
    }

}
