/*
 * Holds the data of one settings row for the list adapter. Id, title, type and indent are fixed at
 * construction. Only the value can change later, through setValue.
 */
package co.eldenor.android.messenger.settings;

import android.widget.AdapterView;

/**
 * One row of a settings list. The value's class must suit the type: String for DIALOG, INFO and
 * DESCRIPTION, Boolean for CHECKBOX, List of String for SPINNER.
 */
public class SettingItem {
    private final int mSettingId;
    private final String mTitle;
    private final SettingType mType;
    private final boolean mIndent;
    private Object mValue;
    private int mSelectedValue;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    /**
     * A plain row with a title and no value.
     */
    public SettingItem(int settingId, String title) {
        // The value is null here, so SIMPLE rows carry nothing.
        this(settingId, title, SettingType.SIMPLE, false, null);
    }

    public SettingItem(int settingId, String title, SettingType type, boolean indent, Object value) {
        mSettingId = settingId;
        mTitle = title;
        mType = type;
        mIndent = indent;
        mValue = value;
    }

    /**
     * A SPINNER row: value is the list of choices, selectedValue the position shown first.
     */
    public SettingItem(int settingId, String title, SettingType type, boolean indent, Object value,
                       int selectedValue, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this(settingId, title, type, indent, value);
        // Rows built with the other constructors keep position 0 and a null listener.
        mSelectedValue = selectedValue;
        mOnItemSelectedListener = onItemSelectedListener;
    }

    public int getSettingId() {
        return mSettingId;
    }

    public String getTitle() {
        return mTitle;
    }

    public SettingType getType() {
        return mType;
    }

    public boolean getIndent() {
        return mIndent;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        // Replaces the value a row shows without rebuilding the item. Nothing here checks that the
        // new value's class suits the row's type.
        mValue = value;
    }

    public int getSelectedValue() {
        return mSelectedValue;
    }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }
}
