package co.eldenor.android.sdk.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Process-wide player for alerts; it holds one saved alarm volume, so overlapping alarm-stream
 * alerts share and overwrite it.
 */
public final class PersistentMediaPlayer {

    private static final String TAG = PersistentMediaPlayer.class.getName();

    private static final int WAIT_FOR_FINISH_ATTEMPTS = 6;
    private static final long WAIT_FOR_FINISH_INTERVAL_MS = 500;

    /** Singleton instance. */
    private static PersistentMediaPlayer sInstance;

    private final AudioManager mAudioManager;

    private final int mMaxAlarmVolume;
    /**
     * -1 means no alarm volume is waiting to be restored.
     */
    private int mPreviousAlarmVolume = -1;

    /** Private constructor. */
    private PersistentMediaPlayer(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxAlarmVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * The Context passed on the first call is the one whose audio service is kept for the life of
     * the process.
     */
    public static synchronized PersistentMediaPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PersistentMediaPlayer(context);
        }
        return sInstance;
    }

    /** Blocks while the given player is still playing, polling a limited number of times. */
    public static void waitForMediaToFinish(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        int attempts = 0;
        try {
            while (attempts < WAIT_FOR_FINISH_ATTEMPTS && mediaPlayer.isPlaying()) {
                attempts++;
                SystemClock.sleep(WAIT_FOR_FINISH_INTERVAL_MS);
            }
        } catch (IllegalStateException e) {
            // The player was already released once playback finished.
        }
    }

    /** Playing an alert consists of several steps:
     *
     * 1) An instance of android.media.MediaPlayer is created and configured with the given sound.
     *
     * 2) If the alert should be played on the alarm stream, the current alarm volume is stored
     * and the alarm stream is raised to its maximum volume. Otherwise the notification stream
     * is used.
     *
     * 3) We start playback of the alert sound.
     *
     * @return the playing media player, or null if playback could not be started
     */
    public MediaPlayer playAlert(Context context, Uri soundUri, boolean useAlarmStream) {
        Log.d(TAG, "Playing audible alert...");

        final MediaPlayer mediaPlayer = initMediaPlayer(context, soundUri);
        if (mediaPlayer == null) {
            Log.e(TAG, "Failed to initialize media player, unable to play alert");
            return null;
        }
        if (useAlarmStream) {
            // The volume must be saved before it is raised so onFinish can put it back.
            mPreviousAlarmVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mMaxAlarmVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        }

        try {
            // On failure the player is released here, and a raised alarm volume is restored below.
            mediaPlayer.prepare();
            mediaPlayer.start();
            return mediaPlayer;
        } catch (IOException e) {
            Log.w(TAG, "Media player prepare failed", e);
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Illegal state while preparing audio", e);
            mediaPlayer.release();
        }

        if (useAlarmStream) {
            restoreAlarmVolume();
        }

        return null;
    }

    /** Initialize the android.media.MediaPlayer instance. */
    private MediaPlayer initMediaPlayer(Context context, Uri soundUri) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        if(!setDataSource(mediaPlayer, context, soundUri)) {
            return null;
        }
        mediaPlayer.setLooping(false);
        // Completion and error both route to onFinish, so the player is released and the volume
        // restored on either outcome.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onFinish(mediaPlayer);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                onFinish(mediaPlayer);
                // Returning true marks the error as handled, so the platform does not also call
                // the completion listener and onFinish runs once for one player.
                return true;
            }
        });
        return mediaPlayer;
    }

    /**
     * Set Datasource into Mediaplayer object and handle exceptions
     * @return true if successful, false otherwise
     */
    private boolean setDataSource(MediaPlayer mediaPlayer, Context context, Uri soundUri) {
        try {
            mediaPlayer.setDataSource(context, soundUri);
            return true;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Failed to set data source - illegal argument", e);
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to set data source - security exception", e);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Failed to set data source - illegal state", e);
        } catch (IOException e) {
            Log.w(TAG, "Failed to set data source - IO exception", e);
        }
        return false;
    }

    /**
     * After playback has completed, we :
     *
     * 1) Stop the media player and release resources.
     *
     * 2) Restore the alarm stream to its original volume (if it was previously raised).
     */
    private void onFinish(MediaPlayer mediaPlayer) {
        mediaPlayer.stop();
        mediaPlayer.release();

        restoreAlarmVolume();
    }

    private void restoreAlarmVolume() {
        // Restoring with flag 0 applies the saved volume without sound or UI feedback, and the
        // reset keeps a second onFinish from restoring again.
        if (mPreviousAlarmVolume != -1) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mPreviousAlarmVolume, 0);
            mPreviousAlarmVolume = -1;
        }
    }
}
