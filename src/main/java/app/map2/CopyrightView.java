package app.map2;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import app.localization.LanguageCodes;
import app.util.ThemeHelper;

public final class CopyrightView extends TextView {

    public CopyrightView(Context context, String language) {
        super(context);
        setTag("zalleno-map-copyright");
        setLanguage(language);
        setTextSize(10f);
        // Each size is given in dp and multiplied by density, so 6 dp of side padding becomes 12
        // px at density 2.
        float density = getResources().getDisplayMetrics().density;
        setPadding(
                Math.round(6f * density),
                Math.round(2f * density),
                Math.round(6f * density),
                Math.round(2f * density));
        setGravity(Gravity.CENTER);
        setMinHeight(Math.round(24f * density));
        setElevation(3f * density);
        setSingleLine(true);
        applyTheme(ThemeHelper.isNightMode(context));
    }

    public final void applyTheme(boolean night) {
        setTextColor(night ? 0xFFD0DCEB : 0xFF455A70);
        setBackgroundColor(night ? 0xDD182A3B : 0xDDFFFFFF);
    }

    public void setLanguage(String language) {
        String u = LanguageCodes.normalize(language);
        // Only the normalized codes en-US and my-MM get the Latin-script name; every other code,
        // including unrecognised ones, gets the Chinese one.
        setText("© " + ("en-US".equals(u) ? "Lotus Ride" : "my-MM".equals(u) ? "Lotus Ride" : "莲途"));
        setContentDescription(getText());
    }
}
