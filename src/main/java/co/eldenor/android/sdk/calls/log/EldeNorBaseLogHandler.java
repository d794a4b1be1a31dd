/*
 * A Timber tree base that folds a throwable's stack trace into the message and hands the text to
 * subclass output under getDefaultTag(), ignoring the tag Timber supplies.
 */
package co.eldenor.android.sdk.calls.log;

import android.util.Log;

import java.text.MessageFormat;

import timber.log.Timber;

public abstract class EldeNorBaseLogHandler extends Timber.Tree {
    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        // combine message and error description
        String desc = Log.getStackTraceString(t);
        // An empty trace string means no throwable was given, so the message passes through
        // unchanged; otherwise the output is the message, a newline, then the trace.
        if (desc.isEmpty()) {
            doLog(priority, getDefaultTag(), message);
        } else {
            MessageFormat formatter = new MessageFormat("{0}\n{1}");
            String desc2 = formatter.format(new Object[]{message, desc});
            doLog(priority, getDefaultTag(), desc2);
        }
    }

    public abstract void doLog(int priority, String tag, String message);

    public abstract String getDefaultTag();
}
