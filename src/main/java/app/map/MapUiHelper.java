/*
 * Supplies color, drawable and layout helpers for map UI controls. The six Object fields are
 * filled in one of two ways. The no-argument constructor fills them with int arrays of resource
 * ids, which resolveColorStates reads through int[] casts. The other constructor fills them with
 * the controller, UiSettings and views, which setMargins and setLanguage2 cast back. Each instance
 * therefore serves only the methods that match how it was built. The static helpers build tint
 * lists, tiled progress drawables and themed text colors without any instance state.
 */
package app.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.color.ColorMixer;
import app.map2.CopyrightView;
import app.map2.ScaleBarView;
import app.offline.GeoUtil;
import app.offline.RoadItem;
import app.offline.Smoother;
import app.resources.CoordinateConverter;

import org.maplibre.android.maps.UiSettings;

public final class MapUiHelper {

    /**
     * Holds an int array from the no-argument constructor, or the MapController that setMargins
     * and setLanguage2 cast it to for the main-thread check.
     */
    public final Object controller;
    /**
     * Id array checked by resolveColorStates, or the UiSettings from the other constructor.
     */
    public final Object tintedIconIds;
    /**
     * Id array, or the ScaleBarView that setMargins repositions and setLanguage2 relabels.
     */
    public final Object lineLayoutView;
    /**
     * Id array, or the LinearLayout that setMargins repositions.
     */
    public final Object containerView;
    public final Object secondaryIconIds;
    public final Object iconIds;

    /**
     * An instance built here suits only resolveColorStates; setMargins would throw
     * ClassCastException on its first field cast.
     */
    public MapUiHelper() {
        this.controller = new int[]{2131165260, 2131165258, 2131165184};
        this.tintedIconIds = new int[]{2131165208, 2131165243, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213};
        this.lineLayoutView = new int[]{2131165257, 2131165259, 2131165201, 2131165253, 2131165254, 2131165255, 2131165256};
        this.containerView = new int[]{2131165233, 2131165199, 2131165232};
        this.secondaryIconIds = new int[]{2131165251, 2131165261};
        this.iconIds = new int[]{2131165187, 2131165193, 2131165188, 2131165194};
    }

    /**
     * Linear scan; an empty array returns false.
     */
    public static boolean containsId(final int[] ids, final int id) {
        for (final int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * States are matched in order and the first match wins, so disabled takes priority over
     * pressed and focused, and the empty set last acts as the default. Pressed and focused both
     * get the theme highlight blended with the base color.
     */
    public static ColorStateList createTintList(final Context context, final int baseColor) {
        final int highlightColor = Smoother.getThemeAttrColor(context, 2130903125);
        return new ColorStateList(new int[][]{ Smoother.DISABLED_STATE_SET, Smoother.PRESSED_STATE_SET, Smoother.FOCUSED_STATE_SET, Smoother.EMPTY_STATE_SET }, new int[] { Smoother.getDisabledThemeAttrColor(context, 2130903123), ColorMixer.blend(highlightColor, baseColor), ColorMixer.blend(highlightColor, baseColor), baseColor });
    }

    /**
     * Builds a three-layer square drawable whose side is the dimension resource in pixels. Layers
     * 0, 1 and 2 carry the background, secondaryProgress and progress ids, and LayerDrawable draws
     * them in that order, so progress lies on top.
     */
    public static LayerDrawable createTiledTrack(final GeoUtil resourceManager, final Context context, final int sizeRes) {
        final int dimensionPixelSize = context.getResources().getDimensionPixelSize(sizeRes);
        final Drawable primary = resourceManager.getDrawable(context, 2131165247);
        final Drawable secondary = resourceManager.getDrawable(context, 2131165248);
        final BitmapDrawable background;
        final BitmapDrawable progress;
        // The primary drawable is reused only when it is already a bitmap of exactly the target
        // size; anything else is drawn into a new ARGB_8888 bitmap of that size.
        if (primary instanceof BitmapDrawable && primary.getIntrinsicWidth() == dimensionPixelSize && primary.getIntrinsicHeight() == dimensionPixelSize) {
            background = (BitmapDrawable)primary;
            // Progress is its own BitmapDrawable over the same bitmap, so the repeat tiling set on
            // it below is not set on the background object.
            progress = new BitmapDrawable(background.getBitmap());
        }
        else {
            final Bitmap bitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            primary.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            primary.draw(canvas);
            background = new BitmapDrawable(bitmap);
            progress = new BitmapDrawable(bitmap);
        }
        progress.setTileModeX(Shader.TileMode.REPEAT);
        final BitmapDrawable secondaryProgress;
        // The secondary layer follows the same reuse-or-rasterize rule but gets no tiling.
        if (secondary instanceof BitmapDrawable && secondary.getIntrinsicWidth() == dimensionPixelSize && secondary.getIntrinsicHeight() == dimensionPixelSize) {
            secondaryProgress = (BitmapDrawable)secondary;
        }
        else {
            final Bitmap bitmap2 = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas2 = new Canvas(bitmap2);
            secondary.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            secondary.draw(canvas2);
            secondaryProgress = new BitmapDrawable(bitmap2);
        }
        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { background, secondaryProgress, progress });
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * mutate() comes first so the color filter lands on this drawable's own state rather than a
     * state shared with other drawables from the same resource.
     */
    public static void applyTint(final Drawable originalDrawable, final int tintColor) {
        PorterDuff.Mode tintMode = RoadItem.DEFAULT_TINT_MODE;
        Drawable copiedDrawable = originalDrawable.mutate();
        PorterDuffColorFilter filter;

        // Synchronized access to obtain the PorterDuffColorFilter
        synchronized (RoadItem.class) {
            filter = GeoUtil.createColorFilter(tintColor, tintMode);
        }

        copiedDrawable.setColorFilter(filter);
    }

    /**
     * Walks the view tree depth first and recolors every TextView, Buttons included. Dark mode
     * sets text to 0xFFE9F1F8 on a 0xFF203445 tint, and light mode sets 0xFF243C50 on 0xFFF8FBFF,
     * so calling it with false also resets a dark tree.
     */
    public static void applyDarkTheme(View view, boolean isDarkTheme) {
        // 1. 如果是 TextView，修改文字颜色和背景 Tint
        if (view instanceof TextView) {
            TextView tv = (TextView) view;

            // 修改文字颜色
            int textColor = isDarkTheme ? 0xFFE9F1F8 : 0xFF243C50;
            tv.setTextColor(textColor);

            // 修改背景 Tint
            int baseBgColor = isDarkTheme ? 0xFF203445 : 0xFFF8FBFF;
            tv.setBackgroundTintList(ColorStateList.valueOf(baseBgColor));
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyDarkTheme(group.getChildAt(i), isDarkTheme);
            }
        }
    }

    /**
     * Maps a drawable resource id to its tint list through a fixed chain of checks in which the
     * first match wins; ids not covered return null. The array checks cast fields to int[], so the
     * instance must come from the no-argument constructor.
     */
    public ColorStateList resolveColorStates(final Context context, final int resourceId) {
        if (resourceId == 2131165204) {
            return CoordinateConverter.getColorStateList(context, 2131034133);
        }
        if (resourceId == 2131165250) {
            return CoordinateConverter.getColorStateList(context, 2131034136);
        }
        if (resourceId == 2131165249) {
            // Three states in priority order: disabled, checked, then default. When the theme's
            // list is stateful, the disabled and default colors come from that list; otherwise
            // they come from theme attribute colors.
            final int[][] states = new int[3][];
            final int[] colors = new int[3];
            final ColorStateList thumbColors = Smoother.getThemeAttrColorStateList(context, 2130903130);
            if (thumbColors != null && thumbColors.isStateful()) {
                states[0] = Smoother.DISABLED_STATE_SET;
                colors[0] = thumbColors.getColorForState(states[0], 0);
                states[1] = Smoother.CHECKED_STATE_SET;
                colors[1] = Smoother.getThemeAttrColor(context, 2130903124);
                states[2] = Smoother.EMPTY_STATE_SET;
                colors[2] = thumbColors.getDefaultColor();
            }
            else {
                states[0] = Smoother.DISABLED_STATE_SET;
                colors[0] = Smoother.getDisabledThemeAttrColor(context, 2130903130);
                states[1] = Smoother.CHECKED_STATE_SET;
                colors[1] = Smoother.getThemeAttrColor(context, 2130903124);
                states[2] = Smoother.EMPTY_STATE_SET;
                colors[2] = Smoother.getThemeAttrColor(context, 2130903130);
            }
            return new ColorStateList(states, colors);
        }
        if (resourceId == 2131165192) {
            return createTintList(context, Smoother.getThemeAttrColor(context, 2130903123));
        }
        if (resourceId == 2131165186) {
            // A base color of 0 makes the default entry 0, while pressed and focused get the
            // highlight blended with 0.
            return createTintList(context, 0);
        }
        if (resourceId == 2131165191) {
            return createTintList(context, Smoother.getThemeAttrColor(context, 2130903121));
        }
        if (resourceId == 2131165245 || resourceId == 2131165246) {
            return CoordinateConverter.getColorStateList(context, 2131034135);
        }
        // The id arrays are checked in this order, so an id listed in more than one array gets the
        // first array's colors.
        if (containsId((int[])this.tintedIconIds, resourceId)) {
            return Smoother.getThemeAttrColorStateList(context, 2130903126);
        }
        if (containsId((int[])this.secondaryIconIds, resourceId)) {
            return CoordinateConverter.getColorStateList(context, 2131034132);
        }
        if (containsId((int[])this.iconIds, resourceId)) {
            return CoordinateConverter.getColorStateList(context, 2131034131);
        }
        if (resourceId == 2131165242) {
            return CoordinateConverter.getColorStateList(context, 2131034134);
        }
        return null;
    }

    /**
     * The main-thread check runs first, then all four margins are validated before either view
     * changes, so a negative value leaves both views untouched. Both views get identical margins,
     * and their layout params must be FrameLayout.LayoutParams or the cast throws.
     */
    public void setMargins(final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin) {
        ((MapController)controller).checkMainThread();
        if (leftMargin < 0 || topMargin < 0 || rightMargin < 0 || bottomMargin < 0) {
            throw new IllegalArgumentException("Nonnegative margins required");
        }
        final View scaleBarView = (View) lineLayoutView;
        final ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams)scaleBarView.getLayoutParams();
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        scaleBarView.setLayoutParams(layoutParams);
        final View zoomControls = (View) containerView;
        final ViewGroup.MarginLayoutParams layoutParams2 = (FrameLayout.LayoutParams)zoomControls.getLayoutParams();
        layoutParams2.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        zoomControls.setLayoutParams(layoutParams2);
    }

    public void setLanguage2(final String s) {
        ((MapController) controller).checkMainThread();
        ((ScaleBarView) (View) lineLayoutView).setLanguage(s);
        ((CopyrightView) iconIds).setLanguage(s);
    }

    /**
     * An instance built here serves setMargins and setLanguage2; resolveColorStates on it would
     * throw ClassCastException at the first id-array cast it reaches.
     */
    public MapUiHelper(MapController mapController, UiSettings settings, ScaleBarView attributionButton, LinearLayout zoomInButton, Button zoomOutButton, CopyrightView logoButton) {
        this.controller = mapController;
        this.tintedIconIds = settings;
        this.lineLayoutView = attributionButton;
        this.containerView = zoomInButton;
        this.secondaryIconIds = zoomOutButton;
        this.iconIds = logoButton;
    }
}
