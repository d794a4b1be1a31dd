/*
 * Starts and cancels device vibration for calls using a fixed on-off pattern.
 */
package co.eldenor.android.messenger.call;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
    public static void startVibratingDevice(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.vibrate(createCallVibrationPattern(), -1);
        }
    }

    public static void cancelVibration(Context context) {
        if (context == null) {
            return;
        }
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.cancel();
        }
    }

    /**
     * 22 entries of 1000 ms alternate wait and vibrate, giving 11 one-second pulses over 22
     * seconds; repeat index -1 plays the pattern once.
     */
    private static long[] createCallVibrationPattern() {
        int length = 22;
        long[] pattern = new long[length];
        for(int i=0; i<length; i++){
            pattern[i] = 1000; // wait / vibrate / wait / vibrate ...
        }
        return pattern;
    }
}
