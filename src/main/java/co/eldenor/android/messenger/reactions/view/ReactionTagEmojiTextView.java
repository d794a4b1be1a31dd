/*
 * Text view for the emoji inside a reaction pill, styled by reactions_tag_emoji_button. Each of
 * the three constructors wraps the context in a ContextThemeWrapper with that style, then passes
 * null attributes and a default style of 0. All three therefore build the same view.
 */
package co.eldenor.android.messenger.reactions.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

import co.eldenor.messenger.R;

public class ReactionTagEmojiTextView extends AppCompatTextView {
    public ReactionTagEmojiTextView(Context context) {
        super(new ContextThemeWrapper(context, R.style.reactions_tag_emoji_button), null, 0);
    }

    public ReactionTagEmojiTextView(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.reactions_tag_emoji_button), null, 0);
    }

    public ReactionTagEmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, R.style.reactions_tag_emoji_button), null, 0);
    }
}
