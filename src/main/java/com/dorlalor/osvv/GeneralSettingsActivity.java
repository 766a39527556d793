/*
 * Shows three playback checkboxes backed by a private preferences file. onStart loads them, and
 * both onStop and the save button write all three back, so leaving the screen keeps any change.
 * The keys and the file name come from GeneralSettings.
 */
package com.dorlalor.osvv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

public class GeneralSettingsActivity extends Activity implements GeneralSettings {

    private static final String LogTag = "GeneralSettingsActivity";
    private VisualVoicemailApplication application;
    private CheckBox autoPlayNew;
    private CheckBox autoPlayOther;
    private CheckBox useSpeaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generalsettings);
        setTitle(R.string.GeneralSettings);

        application = (VisualVoicemailApplication) this.getApplication();

        autoPlayNew = (CheckBox) findViewById(R.id.GeneralAutoPlayNewView);
        autoPlayOther = (CheckBox) findViewById(R.id.GeneralAutoPlayOldView);
        useSpeaker = (CheckBox) findViewById(R.id.GeneralUseSpeakerView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadSettings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveSettings();
    }

    /**
     * Saves immediately; onStop saves again when the screen is left.
     */
    public void SaveButton_OnClick(View source) {
        saveSettings();
    }

    /**
     * Missing keys fall back to defaults: auto-play new on, auto-play other off, speaker on.
     */
    private void loadSettings() {
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        autoPlayNew.setChecked(preferences.getBoolean(GeneralSettings.TAG_AUTO_PLAY_NEW, true));
        autoPlayOther.setChecked(preferences.getBoolean(GeneralSettings.TAG_AUTO_PLAY_OTHER, false));
        useSpeaker.setChecked(preferences.getBoolean(GeneralSettings.TAG_USE_SPEAKER, true));
    }

    /**
     * Writes all three values in one edit; commit writes synchronously, so the values are stored
     * before onStop returns.
     */
    private void saveSettings() {
        Log.d(LogTag, "Saved the general settings.");
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GeneralSettings.TAG_AUTO_PLAY_NEW, autoPlayNew.isChecked());
        editor.putBoolean(GeneralSettings.TAG_AUTO_PLAY_OTHER, autoPlayOther.isChecked());
        editor.putBoolean(GeneralSettings.TAG_USE_SPEAKER, useSpeaker.isChecked());
        editor.commit();
    }

}
