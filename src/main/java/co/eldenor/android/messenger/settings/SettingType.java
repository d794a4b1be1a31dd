package co.eldenor.android.messenger.settings;

/**
 * How a settings row is drawn by AbstractSettingsFragment.SettingsArrayAdapter, and so which kind
 * of value its SettingItem carries.
 */
public enum SettingType {
    /** Title only. */
    SIMPLE,
    /** A spinner over a List of String, with a selected position and listener. */
    SPINNER,
    /** A String value shown under the title; tapping opens a dialog. */
    DIALOG,
    /** A Boolean value shown as a checkbox. */
    CHECKBOX,
    /** A read-only String value. */
    INFO,
    /** A String shown in place of the title. */
    DESCRIPTION
}
