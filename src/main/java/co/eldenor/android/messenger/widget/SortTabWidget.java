package co.eldenor.android.messenger.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import co.eldenor.messenger.R;

public class SortTabWidget extends RelativeLayout {

    private Context mContext;

    private TextView mLabelTextView;

    private ImageView mUnreadCircleIV;

    private ImageView mMentionsCircleIV;

    private View mSeparator;

    private int mSortTabId;

    public SortTabWidget(Context context) {
        super(context);
        mContext = context;
        buildView();
    }

    public SortTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        buildView();
    }

    public int getSortTabId() {
        return mSortTabId;
    }

    public void setSortTabId(int sortTabId) {
        mSortTabId = sortTabId;
    }

    public void markAsSelected() {
        mLabelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.at_blue_secondary));

        int tint = ContextCompat.getColor(mContext, R.color.boomps_blue);
        Drawable drawable = setTint(mUnreadCircleIV.getDrawable(), tint);
        mUnreadCircleIV.setImageDrawable(drawable);

        int tint2 = ContextCompat.getColor(mContext, R.color.at_green_primary);
        Drawable drawable2 = setTint(mMentionsCircleIV.getDrawable(), tint2);
        mMentionsCircleIV.setImageDrawable(drawable2);
    }

    public void unselect() {
        mLabelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.at_status_invisible));

        int tint = ContextCompat.getColor(mContext, R.color.tinted_blue_color);
        Drawable drawable = setTint(mUnreadCircleIV.getDrawable(), tint);
        mUnreadCircleIV.setImageDrawable(drawable);

        int tint2 = ContextCompat.getColor(mContext, R.color.tinted_green_color);
        Drawable drawable2 = setTint(mMentionsCircleIV.getDrawable(), tint2);
        mMentionsCircleIV.setImageDrawable(drawable2);

    }

    public void setLabelText(String text) {
        mLabelTextView.setText(text);
    }

    public void showUnreadCircle() {
        mUnreadCircleIV.setVisibility(VISIBLE);
    }

    public void hideUnreadCircle() {
        mUnreadCircleIV.setVisibility(GONE);
    }

    public void showMentionsCircle() {
        mMentionsCircleIV.setVisibility(VISIBLE);
    }

    public void hideMentionsCircle() {
        mMentionsCircleIV.setVisibility(GONE);
    }

    public void showSeparator() {
        mSeparator.setVisibility(VISIBLE);
    }

    public void hideSeparator() {
        mSeparator.setVisibility(GONE);
    }

    private void buildView() {
        mLabelTextView = getLabelTextView();
        mUnreadCircleIV = getUnreadImageView();
        mMentionsCircleIV = getMentionsImageView();
        mSeparator = getSeparatorView();


        addView(mLabelTextView);
        addView(mMentionsCircleIV);
        addView(mUnreadCircleIV);
        addView(mSeparator);

        hideMentionsCircle();
        hideUnreadCircle();

        mSeparator.setVisibility(GONE);
    }

    private TextView getLabelTextView() {
        TextView textView = new TextView(mContext);
        textView.setId(View.generateViewId());
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(labelParams);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.at_gray_primary));
        return textView;
    }

    private ImageView getUnreadImageView() {
        ImageView imageView = new ImageView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLabelTextView.getId());
        layoutParams.leftMargin = 10;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.circle_blue);

        return imageView;
    }

    private ImageView getMentionsImageView() {
        ImageView imageView = new ImageView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLabelTextView.getId());
        layoutParams.leftMargin = 20;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.circle_green);

        return imageView;
    }

    private View getSeparatorView() {
        View separator = new View(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        separator.setLayoutParams(layoutParams);
        separator.setBackgroundColor(ContextCompat.getColor(mContext, R.color.at_gray_overlay));
        return separator;
    }

    public static Drawable setTint(Drawable d, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }
}
