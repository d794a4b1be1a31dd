/*
 * Base for settings screens: it inflates a list, binds it through ButterKnife and fills it with
 * the subclass's SettingItems through SettingsArrayAdapter. Each row click goes to processSettings
 * with the row's position. The adapter holds the same list the subclass returned, so a subclass
 * that edits an item calls refreshAdapter to redraw. To rebuild from a fresh getSettingsOptions
 * call it calls resetListAdapter instead. SettingsArrayAdapter draws each row according to its
 * SettingType by revealing one widget in the shared row layout.
 */
package co.eldenor.android.messenger.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.common.fragment.FragmentCallbacks;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;

import java.util.List;

abstract class AbstractSettingsFragment extends BaseFragment {
    private static final String TAG = AbstractSettingsFragment.class.getName();

    /**
     * Tags naming each settings screen, paired with the display titles below.
     */
    public static final String FRAGMENT_TAG_SETTINGS_ACKNOWLEDGEMENTS = "settings_acknowledgments";
    public static final String FRAGMENT_TAG_SETTINGS_ABOUT = "settings_about";
    public static final String FRAGMENT_TAG_SETTINGS_PRIVACY = "settings_privacy";
    public static final String FRAGMENT_TAG_SETTINGS_PROFILE = "settings_account";
    public static final String FRAGMENT_TAG_SETTINGS_PASSCODE = "settings_passcode";
    public static final String FRAGMENT_TAG_SETTINGS_STORAGE = "settings_data";
    public static final String FRAGMENT_TAG_SETTINGS_POLICIES = "settings_policies";
    public static final String FRAGMENT_TAG_SETTINGS_NOTIFICATIONS = "settings_notifications";
    public static final String FRAGMENT_TAG_SETTINGS_CALLS = "settings_calls";

    public static final String FRAGMENT_TITLE_SETTINGS_ACKNOWLEDGEMENTS = "Acknowledgments";
    public static final String FRAGMENT_TITLE_SETTINGS_ABOUT = "About";
    public static final String FRAGMENT_TITLE_SETTINGS_PRIVACY = "Privacy";
    public static final String FRAGMENT_TITLE_SETTINGS_PROFILE = "Profile";
    public static final String FRAGMENT_TITLE_SETTINGS_PASSCODE = "Passcode";
    public static final String FRAGMENT_TITLE_SETTINGS_STORAGE = "Storage";
    public static final String FRAGMENT_TITLE_SETTINGS_NOTIFICATIONS = "Notifications";
    public static final String FRAGMENT_TITLE_SETTINGS_POLICIES = "Policies";
    public static final String FRAGMENT_TITLE_CALLS = "Calling";

    /**
     * ButterKnife fills this in onCreateView and clears it on unbind, so it is null before the
     * view exists and after unbind. resetListAdapter and refreshAdapter skip their work in that
     * case.
     */
    @BindView(R.id.list_settings) ListView mSettingsList;

    public abstract List<SettingItem> getSettingsOptions();

    /**
     * Receives the clicked row's position, as the list's click listener passes it.
     */
    public abstract void processSettings(int key);

    public AbstractSettingsFragment() {
        // required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, view);
        // Has to follow the bind call, since it does nothing while mSettingsList is still null.
        resetListAdapter();

        mSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                processSettings(position);
            }

        });
        registerOnEventBus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(null, null);
    }

    public MainActivity getActivityContext() {
        // Throws ClassCastException if the hosting activity is not a MainActivity.
        return (MainActivity) getActivity();
    }

    /**
     * Replaces any existing adapter with one built on the list that getSettingsOptions returns
     * now.
     */
    public void resetListAdapter() {
        if (mSettingsList != null) {
            SettingsArrayAdapter adapter = new SettingsArrayAdapter(getActivityContext(), getSettingsOptions());
            mSettingsList.setAdapter(adapter);
        }
    }

    /**
     * Keeps the current adapter and its list and only asks the ListView to redraw rows.
     */
    public void refreshAdapter() {
        if (mSettingsList != null) {
            SettingsArrayAdapter adapter = (SettingsArrayAdapter) mSettingsList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void launchFragment(FragmentCallbacks fragment, String tag, String sidePane) {
        super.launchFragment(fragment, sidePane, null);
    }



    /**
     * Keeps its own reference to the item list so it can look rows up by position; every
     * SettingType shares the same row layout.
     */
    public static class SettingsArrayAdapter extends ArrayAdapter<SettingItem> {
        private final List<SettingItem> mItems;
        private LayoutInflater mInflater;

        public SettingsArrayAdapter(Context context, List<SettingItem> items) {
            super(context, R.layout.view_item_setting, R.id.title, items);
            mItems = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SettingItem item = mItems.get(position);
            SettingType type = item.getType();
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_item_setting, parent, false);
                convertView.setTag(type);
            }
            else if (type != convertView.getTag()) {
                convertView = mInflater.inflate(R.layout.view_item_setting, parent, false);
            }

            // update title
            TextView titleView = convertView.findViewById(R.id.title);
            titleView.setText(item.getTitle());
            // update indent
            if (item.getIndent()) {
                View indentView = convertView.findViewById(R.id.indent);
                indentView.setVisibility(View.VISIBLE);
            }

            // Each type expects a matching value type: String for DIALOG, INFO and DESCRIPTION,
            // Boolean for CHECKBOX and List<String> for SPINNER. Any other value makes the cast
            // throw ClassCastException, and a null CHECKBOX value throws on unboxing.
            switch (type) {
                case SIMPLE:
                    break;
                case SPINNER:
                    handleItemTypeSpinner(convertView, item);
                    break;
                case DIALOG:
                    TextView valueText = convertView.findViewById(R.id.value);
                    Object value = item.getValue();
                    if (value instanceof Boolean) {
                        Log.d(TAG, "is boolean");
                    }
                    valueText.setText((String) item.getValue());
                    valueText.setVisibility(View.VISIBLE);
                    break;
                case CHECKBOX:
                    CheckBox checkBox = convertView.findViewById(R.id.checkbox);
                    checkBox.setChecked((Boolean) item.getValue());
                    checkBox.setVisibility(View.VISIBLE);
                    break;
                case INFO:
                    TextView infoText = convertView.findViewById(R.id.info);
                    infoText.setText((String) item.getValue());
                    infoText.setVisibility(View.VISIBLE);
                    break;
                case DESCRIPTION:
                    // A description row shows its value as body text in place of the title.
                    titleView.setVisibility(View.GONE);
                    TextView descriptionText = convertView.findViewById(R.id.description);
                    descriptionText.setText((String) item.getValue());
                    descriptionText.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Unknown types keep just the title.
                    Log.w(TAG, "Unexpected settings item type encountered: " + type);
                    break;
            }
            return convertView;
        }

        /**
         * Builds a new string adapter for the spinner on every bind, selects the item's stored
         * index, then attaches the item's own selection listener.
         */
        private void handleItemTypeSpinner(View convertView, SettingItem item) {
            Spinner spinnerView = convertView.findViewById(R.id.spinner);
            List<String> spinnerArray = (List<String>) item.getValue();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerView.setAdapter(adapter);
            spinnerView.setVisibility(View.VISIBLE);
            spinnerView.setSelection(item.getSelectedValue());
            spinnerView.setOnItemSelectedListener(item.getOnItemSelectedListener());
        }
    }
}
