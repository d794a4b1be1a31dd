/*
 * A FrameLayout wrapping one EditText, built in code as a single-line field with a search action
 * and a search icon, that forwards its text to a listener. A SimpleTextWatcher attached once in
 * the constructor calls whatever listener is current after every edit, including setText calls.
 * Callers that restore text should therefore set it before attaching their listener.
 */
package co.eldenor.android.messenger.common.component;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A single-line search field used in list layouts. Every change of its text is reported to the
 * OnSearchTextChangedListener, if one is set.
 */
public class BasicSearchBar extends FrameLayout {

    /**
     * Receives the whole search text after each change.
     */
    public interface OnSearchTextChangedListener {
        void onSearchTextChanged(String searchText);
    }

    private final EditText mSearchField;
    /**
     * Null until set, and it may be replaced or cleared at any time.
     */
    private OnSearchTextChangedListener mListener;

    public BasicSearchBar(Context context) {
        // Passes null attributes so both constructors share one setup.
        this(context, null);
    }

    public BasicSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchField = new EditText(context);
        mSearchField.setSingleLine(true);
        mSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchField.setGravity(Gravity.CENTER_VERTICAL);
        mSearchField.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        // The field fills the bar's width, and its height follows the text.
        addView(mSearchField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSearchField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Read the listener each time, so one set or cleared later takes effect.
                if (mListener != null) {
                    mListener.onSearchTextChanged(s.toString());
                }
            }
        });
    }

    /**
     * A null listener stops the reports.
     */
    public void setOnSearchTextChangedListener(OnSearchTextChangedListener listener) {
        mListener = listener;
    }

    public void setHint(String hint) {
        mSearchField.setHint(hint);
    }

    /**
     * Replaces the search text; a listener already set is told of the new text. Null clears it.
     */
    public void setText(String text) {
        mSearchField.setText(text);
        if (text != null) {
            // Moves the cursor to the end, so after "abc" it sits at position 3 and typing
            // continues the restored text.
            mSearchField.setSelection(text.length());
        }
    }

    public String getText() {
        return mSearchField.getText().toString();
    }
}
