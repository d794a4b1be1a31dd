/*
 * Pill-shaped text view that shows an emoji followed by a count. Every constructor that calls
 * buildView sets wrap-content centred layout params, a 12sp text size and padding. It also picks a
 * background: tinted blue when the user reacted and off-white otherwise. setEmoji and setCount
 * then produce the text.
 */
package co.eldenor.android.messenger.reactions.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import co.eldenor.messenger.R;

public class ReactionTagView extends AppCompatTextView {

    private String mEmoji;
    private boolean mUserReacted;

    public ReactionTagView(Context context, String emoji, boolean userReacted) {
        super(context);
        mEmoji = emoji;
        mUserReacted = userReacted;
        buildView();
    }

    /**
     * This constructor keeps the caller's layout params and does not call buildView, so it sets no
     * background, text size or padding.
     */
    public ReactionTagView(Context context, String emoji, LinearLayout.LayoutParams layoutParams) {
        super(context);
        mEmoji = emoji;
        setLayoutParams(layoutParams);
    }

    public ReactionTagView(Context context) {
        super(context);
        // mUserReacted is still false at this point, so buildView picks the off-white background.
        buildView();
    }

    public ReactionTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildView();
    }

    public ReactionTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildView();
    }

    public void setEmoji(String emoji) {
        mEmoji = emoji;
    }

    public void setCount(int count) {
        // The text is the emoji, a space, then the count. For emoji "X" and count 3 the text is "X
        // 3". The emoji must already be set by a constructor or setEmoji.
        String text = mEmoji + " " + count;
        setText(text);
    }

    private void buildView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        // mUserReacted has to be assigned before buildView runs, which is why the emoji
        // constructor sets both fields first.
        if (mUserReacted) {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tinted_blue_oval_shape));
        } else {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.off_white_oval_shape));
        }

        setTextSize(12);
        // These values are raw pixels, not dp.
        setPadding(25, 7, 25, 10);
    }
}
