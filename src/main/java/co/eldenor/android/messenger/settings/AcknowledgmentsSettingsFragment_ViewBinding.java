/*
 * Connects the four acknowledgment link TextViews in a view to their fields on
 * AcknowledgmentsSettingsFragment, and clears them again on unbind.
 */
package co.eldenor.android.messenger.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class AcknowledgmentsSettingsFragment_ViewBinding implements Unbinder {
    private AcknowledgmentsSettingsFragment target;

    public AcknowledgmentsSettingsFragment_ViewBinding(AcknowledgmentsSettingsFragment target, View source) {
        this.target = target;

        // Each lookup throws if the view lacks that id or the view found is not a TextView, so
        // construction fails on the first missing link.
        target.mButterKnife = Utils.findRequiredViewAsType(source,
            R.id.text_butterknife_link, "field 'mButterKnife'", TextView.class);
        target.mOtto = Utils.findRequiredViewAsType(source,
            R.id.text_otto_link, "field 'mOtto'", TextView.class);
        target.mShortcutBadger = Utils.findRequiredViewAsType(source,
            R.id.text_shortcutbadger_link, "field 'mShortcutBadger'", TextView.class);
        target.mSqlCipher = Utils.findRequiredViewAsType(source,
            R.id.text_sqlcipher_link, "field 'mSqlCipher'", TextView.class);
    }

    @Override
    public void unbind() {
        AcknowledgmentsSettingsFragment target = this.target;
        // Unbinding twice throws, because the first call drops the target reference before
        // clearing the four fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mButterKnife = null;
        target.mOtto = null;
        target.mShortcutBadger = null;
        target.mSqlCipher = null;
    }
}
