package co.eldenor.android.messenger.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out square children side by side in one row. The count is how many squares of the inner
 * height fit across the inner width, plus one if shrinking every square makes room. Children past
 * that count are neither measured nor positioned.
 */
public class FullGalleryRow extends ViewGroup {

    /**
     * Fraction taken off the shrunk edge length to leave room for gaps.
     */
    private static final float MIN_SPACING_PCT = 0.02f;
    /**
     * If the leftover width is at least this fraction of one child edge, the children shrink so
     * one more fits.
     */
    private static final float SHRINK_TO_FIT_CUTOFF = 0.7f;

    private int mMaxVisibleChildren;
    private int mHorizontalSpacing;
    private int mSurplusPixels;
    private int mChildEdgeLength;

    public FullGalleryRow(Context context) {
        super(context);
        // -1 until the first measure pass.
        mMaxVisibleChildren = -1;
    }

    public FullGalleryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxVisibleChildren = -1;
    }

    public FullGalleryRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxVisibleChildren = -1;
    }

    public FullGalleryRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mMaxVisibleChildren = -1;
    }

    public int getMaxVisibleChildren() {
        return mMaxVisibleChildren;
    }

    /**
     * Counts non-GONE children, capped at mMaxVisibleChildren. Before the first measure the cap is
     * -1, so any visible child makes this return -1.
     */
    public int getLastVisibleChild() {
        int count = 0, childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                if (count >= mMaxVisibleChildren) {
                    return mMaxVisibleChildren;
                }
                count++;
            }
        }
        return count;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // make sure the width and height of the view are not unspecified
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The fit is derived from the given width and height, so unbounded specs are rejected.
        // FullGalleryAdapter measures with EXACTLY.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            String fmt = "Both width and height of %s must be measured with %s or %s";
            String cls = FullGalleryRow.class.getSimpleName();
            String msg = String.format(
                    fmt, cls, "MeasureSpec.EXACTLY", "MeasureSpec.AT_MOST");
            throw new IllegalArgumentException(msg);
        }
        // prepare the measured width and height of this view as specified by the parent ViewGroup
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // compute the space available inside the padding
        int widthAvailable = Math.max(
                measuredWidth - getPaddingLeft() - getPaddingRight(), 0);
        int heightAvailable = Math.max(
                measuredHeight - getPaddingTop() - getPaddingBottom(), 0);
        // reset the measured configuration values for the gallery row child views
        mMaxVisibleChildren = 0;
        mHorizontalSpacing = 0;
        mSurplusPixels = 0;
        // By default children are squares as tall as the inner height. With zero inner height the
        // count stays 0 and nothing is measured or laid out.
        mChildEdgeLength = heightAvailable;
        // compute the max visible children and valid child edge length (width and height)
        if (heightAvailable > 0) {
            // Example: 1080 x 200 inside padding gives 5 children and excess 80. 80/200 = 0.4
            // stays below the cutoff, spacing is 80/4 = 20, and the last child ends at 1080.
            mMaxVisibleChildren = widthAvailable / heightAvailable;
            int excess = widthAvailable % heightAvailable;
            // it is possible that there is room for one more child if we reduce the height
            // which effectively means that we reduce the child dimensions (width and height)
            // uses the height of the parent container as a reference scale as-is
            if (((float) excess / (float) heightAvailable) >= SHRINK_TO_FIT_CUTOFF) {
                // compute the child edge length if the child edge length must be shrunk to fit
                // one more child by dividing the available width by the max visible children plus
                // one child that could be fit by shrinking the child edge (width and height) and
                // then adding a small percentage adjustment parameter to impose a minimum spacing
                // on the computed view row by shrinking it further until there is room to add
                // the required minimum spacing on the horizontal axis
                int edgeLength = (int) ((widthAvailable / (mMaxVisibleChildren + 1))
                        * (1.0f - MIN_SPACING_PCT));
                // Example: 1080 x 160 fits 6 with excess 120, and 120/160 = 0.75. Edge = (1080/7)
                // * 0.98 = 150 after truncation, giving 7 children, excess 30, spacing 5, and a
                // row 10px shorter. A zero edge is skipped so the modulo never divides by zero.
                if (edgeLength > 0) {
                    // the edge length has been shrunk so remeasure for max children, spacing, etc.
                    mChildEdgeLength = edgeLength;
                    mMaxVisibleChildren += 1;
                    // recompute the excess space left over for the reduced child edge length
                    excess = widthAvailable % mChildEdgeLength;
                    // shrink the measured height to match the reduced child edge length
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight
                                    - (heightAvailable - mChildEdgeLength),
                            MeasureSpec.EXACTLY);
                }
            }
            // if there are multiple visible children, calculate the spacing between children
            if (mMaxVisibleChildren > 1) {
                // Gaps go only between children, never at the edges. A single child gets no
                // spacing and sits at the left padding.
                mHorizontalSpacing = excess / (mMaxVisibleChildren - 1);
                // whatever remains after computing the child views and their spacing goes towards
                // adding surplus on a one-for-one basis on adjacent spaces between children
                mSurplusPixels = widthAvailable - (mChildEdgeLength * mMaxVisibleChildren) - excess;
            }
        }
        // begin measuring the child views now that the number of max visible children is known
        measureChildren();
        // measured the view group so indicate measured dimensions as specified by the layout
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureChildren() {
        int measuredCount = 0, childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                // Children past the count are not measured. onLayout stops at the same count, so
                // they keep whatever size and position they had.
                if (measuredCount < mMaxVisibleChildren) {
                    // statically measure the child view using the exactly specified view width and
                    // height computed when measuring the current grid / gallery view row
                    child.measure(
                            MeasureSpec.makeMeasureSpec(mChildEdgeLength, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mChildEdgeLength, MeasureSpec.EXACTLY));
                    measuredCount++;
                }
                else {
                    break;
                }
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // keep track of the left padding and surplus pixels (used to increase spacing on views)
        int childCount = getChildCount();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int surplusPixels = mSurplusPixels;
        // perform the actual layout of child views from left to right
        int positionedCount = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() != GONE) {
                // Placed at the computed edge length rather than the child's own measured size.
                child.layout(paddingLeft, paddingTop,
                        paddingLeft  + mChildEdgeLength,
                        paddingTop  + mChildEdgeLength);
                // move the left padding by the edge length similar to what is done in measure
                // and apply increased spacing as surplus pixels if any are available on the row
                paddingLeft += (mChildEdgeLength + mHorizontalSpacing);
                // Leftover pixels widen the leftmost gaps by one each.
                if (surplusPixels > 0) {
                    paddingLeft++;
                    surplusPixels--;
                }
                // stop once the max visible children have been positioned
                if (++positionedCount == mMaxVisibleChildren) {
                    break;
                }
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // The row does not scroll, so pressed feedback on children shows without delay.
        return false;
    }
}
