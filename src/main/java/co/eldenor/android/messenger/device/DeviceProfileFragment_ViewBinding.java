/*
 * Connects DeviceProfileFragment's seven view fields to the views of an inflated layout, and
 * clears them again. The constructor looks up each id in source with Utils.findRequiredViewAsType,
 * which fails if the view is absent or of another type, and assigns it directly to the fragment's
 * package-visible field. unbind nulls all seven fields and drops the target.
 */
package co.eldenor.android.messenger.device;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class DeviceProfileFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind uses null here to tell a repeated call from the first one.
   */
  private DeviceProfileFragment target;

  public DeviceProfileFragment_ViewBinding(DeviceProfileFragment target, View source) {
    this.target = target;

    target.mDeviceNameField = Utils.findRequiredViewAsType(source, R.id.field_device_name, "field 'mDeviceNameField'", EditText.class);
    target.mLastUpdatedField = Utils.findRequiredViewAsType(source, R.id.field_last_updated, "field 'mLastUpdatedField'", TextView.class);
    target.mPlatformNameField = Utils.findRequiredViewAsType(source, R.id.field_platform_name, "field 'mPlatformNameField'", TextView.class);
    target.mPlatformVersionField = Utils.findRequiredViewAsType(source, R.id.field_platform_version, "field 'mPlatformVersionField'", TextView.class);
    target.mDeviceModelField = Utils.findRequiredViewAsType(source, R.id.field_device_model, "field 'mDeviceModelField'", TextView.class);
    target.mAppVersionField = Utils.findRequiredViewAsType(source, R.id.field_app_version, "field 'mAppVersionField'", TextView.class);
    target.mSaveChangesButton = Utils.findRequiredViewAsType(source, R.id.save_changes_button, "field 'mSaveChangesButton'", Button.class);
  }

  @Override
  public void unbind() {
    DeviceProfileFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped first so this object no longer keeps the fragment reachable.
    this.target = null;

    target.mDeviceNameField = null;
    target.mLastUpdatedField = null;
    target.mPlatformNameField = null;
    target.mPlatformVersionField = null;
    target.mDeviceModelField = null;
    target.mAppVersionField = null;
    target.mSaveChangesButton = null;
  }
}
