package com.selrino.session.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.yrek.incant.LaunchSettings;

/**
 * Keeps a spinner's position in the default SharedPreferences under a key, and makes the chosen
 * entry of values the story screen for the next launch (LaunchSettings.activityCode).
 */
public class SpinnerPreference {

    protected final SharedPreferences preferences;

    public SpinnerPreference(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Selects the stored position (defaultPosition when none is stored) and stores each new pick;
     * listener, when not null, also gets the picks.
     */
    public void bind(Spinner spinner, final AdapterView.OnItemSelectedListener listener, int defaultPosition, final TypedArray values, final String key) {
        int position = preferences.getInt(key, defaultPosition);
        if (position < 0 || position >= values.length()) {
            position = 0;
        }
        LaunchSettings.activityCode = values.getInt(position, 0);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                LaunchSettings.activityCode = values.getInt(pos, 0);
                preferences.edit().putInt(key, pos).apply();
                if (listener != null) {
                    listener.onItemSelected(parent, view, pos, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }
}
