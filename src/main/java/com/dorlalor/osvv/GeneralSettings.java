/*
 * Preference file name and the keys for three boolean playback settings written by
 * GeneralSettingsActivity.
 */
package com.dorlalor.osvv;

public interface GeneralSettings {

	String PREFERENCES_FILE_NAME = "com.dorlalor.osvv.GeneralSettings";

	String TAG_AUTO_PLAY_NEW = "autoPlayNewMsg";
	String TAG_AUTO_PLAY_OTHER = "autoPlayOtherMsg";
	String TAG_USE_SPEAKER = "useSpeaker";
}
