/*
 * Lays out the selected chips as wrapped horizontal rows inside a scroll view, with the search
 * field placed after the last chip. addChip and removeChip update the mSelectedContacts list, then
 * refreshContactEntry rebuilds every row through populateLinks before the OnChangeListener is
 * told. The row width limit is measured once, after the first layout pass, and reused afterwards.
 * Backspace in an empty search field removes the last chip, and text edits are forwarded to the
 * listener.
 */
package co.eldenor.android.messenger.contact.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChipHolder extends ScrollView {
    /**
     * Caps the visible height at three rows; rows beyond that are reached by scrolling.
     */
    private static final int MAX_ENTRY_LINES = 3;
    private static final int MIN_CONTACT_ENTRY_MARGIN = 10;

    @BindView(R.id.rli_contactEntryLine)
    LinearLayout mEntryLine;
    @BindView(R.id.sdv_searchView) EditText mSearchView;

    private final List<ChipDetails> mSelectedContacts = new ArrayList<>();
    /**
     * Stays zero until the first refresh measures the row container, so zero means the width is
     * not yet known.
     */
    private int mMaxContactEntryWidth;
    private OnChangeListener mOnChangeListener;
    private AvatarBinder mAvatarBinder;

    public ChipHolder(Context context) {
        super(context);
        init();
    }

    public ChipHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_chip_holder, this);
        // Binding must follow the inflate, because it looks up mEntryLine and mSearchView in the
        // inflated layout.
        ButterKnife.bind(this);

        mAvatarBinder = new AvatarBinder(getContext());
        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; other actions are passed on by returning false.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                // Backspace in an empty field deletes the most recently added chip, the last list
                // entry; with text present or no chips the key only edits the text.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (mSearchView.getText().toString().isEmpty() && !mSelectedContacts.isEmpty()) {
                        ChipDetails lastChip = mSelectedContacts.get(mSelectedContacts.size() - 1);
                        removeChip(lastChip);
                    }
                }

                // Returning false lets the field still process the key itself.
                return false;
            }
        });
        mSearchView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnChangeListener != null) {
                    mOnChangeListener.onSearchTextChanged(s.toString());
                }
            }
        });
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
    }

    public void setHint(CharSequence hint) {
        if (mSearchView != null) {
            mSearchView.setHint(hint);
        }
    }

    public String getSearchText() {
        if (mSearchView != null) {
            return mSearchView.getText().toString();
        }
        return null;
    }

    public int getChipCount() {
        return mSelectedContacts.size();
    }

    public List<ChipDetails> getChipDetails() {
        // A copy, so callers cannot change the chip list except through addChip and removeChip.
        return new ArrayList<>(mSelectedContacts);
    }

    public boolean addChip(ChipDetails chipDetails) {
        boolean added = false;
        synchronized (mSelectedContacts) {
            // Duplicates are found with equals, which the shown subclasses base on class and id,
            // so adding the same contact again returns false and changes nothing.
            if (!containsChip(chipDetails)) {
                mSelectedContacts.add(chipDetails);
                added = true;
            }
        }

        if (added) {
            // Passing true clears the search text during the rebuild; the listener hears of the
            // chip only after the rows exist.
            refreshContactEntry(true);
            if (mOnChangeListener != null) {
                mOnChangeListener.onChipAdded(chipDetails);
            }
        }

        return added;
    }

    public void removeChip(ChipDetails chipDetails) {
        boolean removed = false;
        synchronized (mSelectedContacts) {
            Iterator<ChipDetails> iterator = mSelectedContacts.iterator();
            // Walks the whole list, so every equal entry is removed, not just the first.
            while (iterator.hasNext()) {
                ChipDetails iterated = iterator.next();
                if (iterated.equals(chipDetails)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }

        if (removed) {
            // Unlike adding, removal keeps whatever is typed in the search field.
            refreshContactEntry(false);
            if (mOnChangeListener != null) {
                mOnChangeListener.onChipRemoved(chipDetails);
            }
        }
    }

    public boolean containsChip(ChipDetails chipDetails) {
        for (ChipDetails selectedDetails : mSelectedContacts) {
            if (selectedDetails.equals(chipDetails)) {
                return true;
            }
        }
        return false;
    }

    private void refreshContactEntry(final boolean resetSearchText) {
        // A known width rebuilds at once; otherwise the rebuild is posted so it runs after the row
        // container has a real width, e.g. 500 px minus the margin of 10 gives a limit of 490.
        if (mMaxContactEntryWidth != 0) {
            mEntryLine.removeAllViews();
            populateLinks(resetSearchText);
        } else {
            mEntryLine.post(new Runnable(){
                @Override
                public void run() {
                    mMaxContactEntryWidth = mEntryLine.getWidth() - MIN_CONTACT_ENTRY_MARGIN;
                    mEntryLine.removeAllViews();
                    populateLinks(resetSearchText);
                }
            });
        }
    }

    private LinearLayout createNewEntryLine() {
        LinearLayout newEntryLine = new LinearLayout(getContext());
        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.chip_line_height)
        );
        newEntryLine.setLayoutParams(childParams);
        newEntryLine.setOrientation(LinearLayout.HORIZONTAL);
        newEntryLine.setGravity(Gravity.CENTER_VERTICAL);
        return newEntryLine;
    }

    private ContactChip createChip(ChipDetails chipDetails) {
        ContactChip newChip = new ContactChip(getContext());
        // The tag carries the details so the click handler below removes exactly this chip.
        newChip.setTag(chipDetails);
        newChip.setContactName(chipDetails.getName());
        newChip.setChipBackgroundColor(chipDetails.getChipBackgroundColorId());
        newChip.setAvatarBackgroundColor(chipDetails.getAvatarBackgroundColorId());
        newChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChip((ChipDetails) v.getTag());
            }
        });
        // Measuring before attaching gives populateLinks a measured width to wrap on.
        newChip.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        long avatarUserId = chipDetails.getAvatarUserId();
        // Ids of zero or below, such as the -1 from the two-argument constructors, skip avatar
        // binding; getInitials already reflects the name set above.
        if (avatarUserId > 0) {
            mAvatarBinder.bindAvatarViews(
                    newChip.getAvatarView(), avatarUserId, newChip.getInitials()
            );
        }
        return newChip;
    }

    private View createContactLinkSpace() {
        View contactTokenSpace = new Space(getContext());
        int width = (int) getResources().getDimension(R.dimen.chip_space_width);
        int height = (int) getResources().getDimension(R.dimen.chip_space_height);
        // populateLinks adds one of these after every chip, but sums only chip widths when
        // wrapping.
        contactTokenSpace.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return contactTokenSpace;
    }

    /**
     * Only appends rows, so mEntryLine must be cleared first, as refreshContactEntry does.
     */
    private void populateLinks(boolean resetSearchText) {
        int interRowSpace = (int) getResources().getDimension(R.dimen.chip_inter_row_space );
        LinearLayout currentEntryLine = null;
        int currentEntryWidth = 0;

        if (mSelectedContacts.size() > 0) {
            currentEntryLine = createNewEntryLine();
            mEntryLine.addView(currentEntryLine);
            for (ChipDetails chipDetails : mSelectedContacts) {
                ContactChip chip = createChip(chipDetails);
                currentEntryWidth += chip.getMeasuredWidth();
                // Greedy wrap: with a limit of 490 and chip widths 200, 200, 150 the running sum
                // reaches 550 at the third chip, so a new row starts and the sum restarts at 150.
                // The child-count test keeps a chip wider than the limit on the current row
                // instead of leaving that row empty.
                if (currentEntryWidth >= mMaxContactEntryWidth
                        && currentEntryLine.getChildCount() > 0) {
                    // create new contact entry line
                    currentEntryLine = createNewEntryLine();
                    currentEntryLine.setPadding(0, interRowSpace, 0, 0);
                    currentEntryLine.addView(chip);
                    currentEntryLine.addView(createContactLinkSpace());
                    mEntryLine.addView(currentEntryLine);
                    currentEntryWidth = chip.getMeasuredWidth();
                } else {
                    currentEntryLine.addView(chip);
                    currentEntryLine.addView(createContactLinkSpace());
                }
            }
        }

        // check if edit text view fits on current line
        int minContactEntrySpace =
                (int) getResources().getDimension(R.dimen.chip_min_entry_space);
        // The search field gets its own row when there are no chips or the space left is at most
        // the minimum, e.g. limit 490, minimum 120 and a row of 400 leave 90, so a new row is
        // made.
        if (currentEntryLine == null
                || currentEntryWidth >= mMaxContactEntryWidth
                || (mMaxContactEntryWidth - minContactEntrySpace) <= currentEntryWidth) {
            currentEntryLine = createNewEntryLine();
            currentEntryLine.setPadding(0, interRowSpace, 0, 0);
            mEntryLine.addView(currentEntryLine);
        }

        // remove editText if it is attached to another view
        ViewGroup searchViewParent = (LinearLayout) mSearchView.getParent();
        // The field is still a child of a row discarded by the last rebuild, and a view that has a
        // parent cannot be added to another, so it is detached first.
        if (searchViewParent != null) {
            searchViewParent.removeView(mSearchView);
        }

        // reset search text if this is a new chip
        if (resetSearchText) {
            mSearchView.getText().clear();
        }

        // (re)add edit text to current row
        mSearchView.requestFocus();
        currentEntryLine.addView(mSearchView);

        // ensure scroll fits the resized views
        int lineCount = Math.min(mEntryLine.getChildCount(), MAX_ENTRY_LINES);
        int lineScrollHeight =
                (int) (lineCount * getResources().getDimension(R.dimen.chip_line_height));
        getLayoutParams().height = lineScrollHeight;
        invalidate();
    }

    /**
     * Chip callbacks fire after the rows are rebuilt and only when the list actually changed;
     * onSearchTextChanged also fires when adding a chip clears typed text.
     */
    public interface OnChangeListener {
        void onChipAdded(ChipDetails chipDetails);

        void onChipRemoved(ChipDetails chipDetails);

        void onSearchTextChanged(String searchText);
    }

    /**
     * Adapter for callers that only need search text; chip events are ignored.
     */
    public static abstract class OnSearchTextChangedListener implements OnChangeListener {
        @Override
        public void onChipAdded(ChipDetails chipDetails) {}

        @Override
        public void onChipRemoved(ChipDetails chipDetails) {}

        @Override
        public abstract void onSearchTextChanged(String searchText);
    }
}
