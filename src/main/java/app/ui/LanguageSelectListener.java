/*
 * Applies a language picked in a spinner: it stores the language on the app, refreshes the title
 * label, passes the language to the map card when one exists, and saves it in preferences under
 * sdkLanguage.
 */
package app.ui;

import app.delivery.ui.LocationCardView;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.zalleno.runnerdemo.MainActivity;

public final class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final String[] languages;
    public final TextView label;

    public LanguageSelectListener(MainActivity activity, String[] languages, TextView label) {
        this.activity = activity;
        this.languages = languages;
        this.label = label;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        MainActivity main = activity;
        // position indexes the languages array, so the adapter's items must line up with it one
        // for one.
        main.app.sdkLanguage = languages[position];
        String labelText = main.getAppName().concat(" / DELIVERY TEST");
        label.setText(labelText);
        LocationCardView card = main.mapView;
        if (card != null) card.setLanguage(main.app.sdkLanguage);
        main.app.prefs.edit().putString("sdkLanguage", main.app.sdkLanguage).apply();
    }

    /**
     * When the selection is cleared, the previous language stays in place.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
