/*
 * Plays short alerts for gifts and messages according to the ringer mode: nothing when silent, a
 * vibration in vibrate mode, and a bundled sound in normal mode. Both methods do nothing at all
 * when the app's notifications are disabled. Each sound gets its own MediaPlayer that releases
 * itself on completion, so overlapping calls don't share a player.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

public class SoundsManager {
    Context context;

    public SoundsManager(Context context) {
        this.context = context;
    }

    public void playGiftSound() {

        // The notification setting gates vibration as well as sound.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern alternates wait and vibrate durations in milliseconds: three 800
                    // ms pulses separated by 100 ms pauses, about 2.7 s in total. The -1 plays it
                    // once without repeating.
                    long[] pattern = {0, 800, 100, 800, 100, 800, 100};
                    v.vibrate(pattern, -1);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.gift);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Frees the native player when playback ends, since nothing else here keeps a
                    // reference to release it.
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                    break;
            }
        }
    }

    public void playMessageSound() {

        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // A single 400 ms pulse, shorter than the gift pattern.
                    v.vibrate(400);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.message);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                    break;
            }
        }
    }
}
