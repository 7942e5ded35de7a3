/*
 * Reads and writes the user's chat and broadcast preferences in the app's default
 * SharedPreferences. Each key comes from a string resource. Every access opens the preferences
 * from the stored context, so setContext must be called first. Public getters and loadSettings
 * share the private read helpers, so each key's default is defined in one place. loadSettings
 * gathers all values into a Settings snapshot. Setters write with apply(), which updates the
 * in-memory values at once and saves to disk later.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.os.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFeature {
    private static final Logger logger = LoggerFactory.getLogger(SettingsFeature.class);

    /**
     * Null until setContext is called. Every preference access below depends on it.
     */
    private Context context;

    /**
     * Plain snapshot filled by loadSettings. Changing its fields writes nothing back to the
     * preferences.
     */
    public static class Settings {
        public String nickname;
        public boolean receivePms;
        public boolean receiveYoutube;
        public boolean notificationSounds;
        public boolean cameraOn;
        public boolean frontCamera;
        public boolean micOn;
    }

    public void setContext(Context context) {
        // Enforces the precondition that the context is non-null before it is stored.
        AppUtils.checkState(context != null);
        this.context = context;
    }

    public String getAppVersion() {
        return TinychatApplication.getAppVersionShortTitle();
    }

    /**
     * Writes the same key that readMicOn reads, so a later loadSettings reflects this value.
     */
    public void setBroadcastMicOn(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppUtils.getString(R.string.pref_broadcast_mic_on_key), b).apply();
    }

    public String getNickname() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return readNickname(p);
    }

    public boolean isNotificationSoundsEnabled() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return readNotificationSounds(p);
    }

    public boolean isPmsReceiveEnabled() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return readPmsReceive(p);
    }

    public boolean isYoutubeReceiveEnabled() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return readYoutubeReceive(p);
    }

    // Stored color with the alpha channel forced to opaque
    private int readColorPicker(SharedPreferences prefs) {
        // With nothing stored, the default 0 becomes 0xff000000. A stored 0x00336699 becomes
        // 0xff336699.
        return prefs.getInt(AppUtils.getString(R.string.pref_personal_colorpicker_key), 0) | 0xff000000;
    }

    private boolean readYoutubeReceive(SharedPreferences prefs) {
        // A missing key counts as enabled. Every boolean read helper in this class defaults to
        // true.
        return prefs.getBoolean(AppUtils.getString(R.string.pref_personal_youtube_receive_key), true);
    }

    private String readNickname(SharedPreferences prefs) {
        // Returns an empty string when no nickname has been saved yet.
        return prefs.getString(AppUtils.getString(R.string.pref_personal_nickname_key), "");
    }

    private boolean readNotificationSounds(SharedPreferences prefs) {
        return prefs.getBoolean(AppUtils.getString(R.string.pref_personal_notification_sounds_key), true);
    }

    private boolean readPmsReceive(SharedPreferences prefs) {
        return prefs.getBoolean(AppUtils.getString(R.string.pref_personal_pms_receive_key), true);
    }

    public void setFrontCamera(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppUtils.getString(R.string.pref_broadcast_front_camera_key), b).apply();
    }

    public Settings loadSettings() {

        // One preferences instance is fetched and reused for every field below.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = new Settings();
        readColorPicker(sp);
        settings.receivePms = readPmsReceive(sp);
        settings.receiveYoutube = readYoutubeReceive(sp);
        settings.notificationSounds = readNotificationSounds(sp);
        settings.nickname = readNickname(sp);
        settings.cameraOn = readCameraOn(sp);
        settings.frontCamera = readFrontCamera(sp);
        settings.micOn = readMicOn(sp);

        return settings;
    }

    private boolean readMicOn(SharedPreferences prefs) {
        return prefs.getBoolean(AppUtils.getString(R.string.pref_broadcast_mic_on_key), true);
    }

    private boolean readFrontCamera(SharedPreferences prefs) {
        return prefs.getBoolean(AppUtils.getString(R.string.pref_broadcast_front_camera_key), true);
    }

    public void setNickname(String nickname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppUtils.getString(R.string.pref_personal_nickname_key), nickname).apply();
    }

    public void setCameraOn(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppUtils.getString(R.string.pref_broadcast_camera_on_key), b).apply();
    }

    private boolean readCameraOn(SharedPreferences prefs) {
        return prefs.getBoolean(AppUtils.getString(R.string.pref_broadcast_camera_on_key), true);
    }

    /**
     * Fixed fallback color that does not depend on any stored preference.
     */
    public int getDefaultColor() {
        return 0xff262626;
    }
}
