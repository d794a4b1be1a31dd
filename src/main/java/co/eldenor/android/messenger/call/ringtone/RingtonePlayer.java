/*
 * Plays the default ringtone, vibrates, or both, according to the ringer mode, using one static
 * MediaPlayer shared by all calls. Call ids passed to playRingtoneAndVibrate are kept in a static
 * set. stopRingtone(callId) acts only when that id is in the set, while stopRingtone() stops
 * unconditionally and forgets every id.
 */
package co.eldenor.android.messenger.call.ringtone;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import co.eldenor.android.messenger.call.VibratorUtil;
import co.eldenor.android.messenger.main.MainApplication;

import java.util.HashSet;
import java.util.Set;

public class RingtonePlayer {
    private static MediaPlayer sMediaPlayer;
    private static String TAG = RingtonePlayer.class.getSimpleName();

    /**
     * Ids of calls that started ringing. An id is added only after the ringer-mode switch
     * completes, so a null AudioManager or an exception before then leaves it out.
     */
    private static Set<Long> sCallIds = new HashSet<>();

    /** Play the default ringtone and vibrate*/

    public static void playRingtoneAndVibrate(Long callId) {
        Context context = MainApplication.getAppContext();
        try {
            // Starting a new ringtone first releases the old player; the stop for callId only
            // runs if it is already tracked.
            if (sMediaPlayer != null) {
                stopRingtone(callId);
                sMediaPlayer.release();
            }
            Uri rintoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A fresh player is created on every call, even in silent or vibrate mode, where it is
            // never prepared or started.
            sMediaPlayer = new MediaPlayer();
            sMediaPlayer.setDataSource(context, rintoneUri);

            if (audioManager != null) {
                // Silent mode only logs, vibrate mode vibrates without sound, and normal mode
                // loops the ringtone on the ring stream and vibrates. Any other mode value matches
                // no case and does nothing.
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        Log.i(TAG, "Silent mode");
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Log.i(TAG, "Vibrate mode");
                        VibratorUtil.startVibratingDevice(context);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Log.i(TAG, "Normal mode");
                        sMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        sMediaPlayer.setLooping(true);
                        sMediaPlayer.prepare();
                        sMediaPlayer.start();
                        VibratorUtil.startVibratingDevice(context);
                        break;
                }
                sCallIds.add(callId);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error playing ringtone");
            // On failure the id is usually not yet in the set, so this stop does nothing unless
            // the same id was already tracked from an earlier call.
            stopRingtone(callId);
        }
    }

    public static void stopRingtone(Long callId) {
        // The player is stopped but not released; the next playRingtoneAndVibrate releases it
        // before creating a new one.
        if (sCallIds.contains(callId)) {
            if (sMediaPlayer != null) {
                sMediaPlayer.stop();
            }
            VibratorUtil.cancelVibration(MainApplication.getAppContext());
            sCallIds.remove(callId);
            Log.d(TAG, "stop ringtone");
        }
    }

    /**
     * Stops playback and vibration for every tracked call at once, and still cancels vibration
     * when the set is empty.
     */
    public static void stopRingtone() {
        if (sMediaPlayer != null) {
            sMediaPlayer.stop();
        }
        sCallIds.clear();
        VibratorUtil.cancelVibration(MainApplication.getAppContext());
    }
}
