/*
 * Connects AbstractSettingsFragment's list field to the ListView with id list_settings in a given
 * view, and disconnects it on unbind.
 */
package co.eldenor.android.messenger.settings;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class AbstractSettingsFragment_ViewBinding implements Unbinder {
    private AbstractSettingsFragment target;

    public AbstractSettingsFragment_ViewBinding(AbstractSettingsFragment target, View source) {
        this.target = target;

        // Throws if the view has no such ListView.
        target.mSettingsList = Utils.findRequiredViewAsType(source,
            R.id.list_settings, "field 'mSettingsList'", ListView.class);
    }

    @Override
    public void unbind() {
        AbstractSettingsFragment target = this.target;
        // A second unbind throws, since the first one drops the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSettingsList = null;
    }
}
