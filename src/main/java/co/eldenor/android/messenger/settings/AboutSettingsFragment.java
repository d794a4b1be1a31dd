/*
 * Shows a fixed list of read-only info rows. The list is static, so all instances share it. It is
 * filled once, on the first request made while an active user context exists. Its platform-version
 * row starts as a placeholder that updatePlatformVersion later overwrites and redraws.
 */
package co.eldenor.android.messenger.settings;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.settings.task.LoadDeviceTask;

import java.util.ArrayList;
import java.util.List;

public class AboutSettingsFragment extends AbstractSettingsFragment {
    private static final ArrayList<SettingItem> OPTIONS = new ArrayList<>();

    @Override
    public List<SettingItem> getSettingsOptions() {
        // Locking the shared list keeps two first calls from filling it twice. Without an active
        // user context the list stays empty, and a later call fills it.
        synchronized (OPTIONS) {
            if (OPTIONS.isEmpty() && MainApplication.getActiveUserContext() != null) {
                populateOptions();
            }
            return OPTIONS;
        }
    }

    private void populateOptions() {
        OPTIONS.add(new SettingItem(0, "Platform name", SettingType.INFO, false, "Android"));
        OPTIONS.add(new SettingItem(1, "Platform version", SettingType.INFO, false, "Loading..."));
        OPTIONS.add(new SettingItem(2, "Version code", SettingType.INFO, false, String.valueOf(534)));
        OPTIONS.add(new SettingItem(3, "Version name", SettingType.INFO, false, "1.22.8"));

        // load platform version
        LoadDeviceTask task = new LoadDeviceTask(this);
        task.execute();
    }

    public void updatePlatformVersion(String version) {
        // Row 1 is the platform-version placeholder added in populateOptions.
        if (OPTIONS.size() >= 1 && OPTIONS.get(1) != null) {
            OPTIONS.get(1).setValue(version);
            refreshAdapter();
        }
    }

    /**
     * Clicks on these info rows do nothing.
     */
    @Override
    public void processSettings(int position) {
    }
}
