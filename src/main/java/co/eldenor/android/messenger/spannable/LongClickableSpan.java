/*
 * Adds a long-press callback to a clickable text span, so subclasses supply both click handlers.
 */
package co.eldenor.android.messenger.spannable;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {

    public LongClickableSpan() {

    }

    public abstract void onLongClick(View widget);

}
