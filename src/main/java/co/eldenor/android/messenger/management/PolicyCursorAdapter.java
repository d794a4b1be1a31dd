/*
 * Binds rows of a policy cursor to list items that show a policy's title, its parameter value and
 * an icon for its status. newView inflates the row layout and bindView fills it. Fields are read
 * through AccessHelper, and names and parameter values are turned into display text through
 * PolicySupport.
 */
package co.eldenor.android.messenger.management;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class PolicyCursorAdapter extends CursorAdapter {

  private static final String TAG = PolicyCursorAdapter.class.getName();

  private LayoutInflater mInflater;


  public PolicyCursorAdapter(final Context context, final Cursor cursor) {
    // Flags of 0 register neither automatic requery nor a content observer, so the rows change
    // only when the adapter gets a new cursor.
    super(context, cursor, 0);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  @Override
  public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    // The row takes its layout params from the parent but is not attached to it, since the list
    // attaches rows itself.
    return mInflater.inflate(R.layout.view_item_policy, parent, false);
  }


  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    // Any exception while binding is logged here, including a number format error from parsing a
    // parameter, so one bad row does not stop the rest of the list from being drawn.
    try {
      bindPolicyListView(view, cursor);
    } catch (final Exception e) {
      Log.e(TAG, "Failed to bind view for policy item", e);
    }
  }


  /**
   * Bind the provided cursor to a view containing information for a policy.
   * @param view The view to bind data to
   * @param cursor The cursor object containing data to bind to the view
   */
  private static void bindPolicyListView(final View view, final Cursor cursor) {
    try {
      final String policyName = AccessHelper.getPolicyName(cursor);
      final String policyStatus = AccessHelper.getPolicyStatus(cursor);
      final String policyParameter = AccessHelper.getPolicyParameter(cursor);
      final TextView titleText = (TextView) view.findViewById(R.id.policy_title);
      final TextView subTitleText = (TextView) view.findViewById(R.id.policy_sub_title);
      final ImageView statusIcon = (ImageView) view.findViewById(R.id.policy_status_icon);
      titleText.setText(PolicySupport.policyTitleFrom(policyName));
      final String parameterValue = translateParameterValue(policyParameter, policyName);
      subTitleText.setText(parameterValue);
      if ("enforced".equals(policyStatus)) {
        statusIcon.setImageDrawable(CompatUtils.getDrawable(R.drawable.icon_enforced));
      } else if ("violated".equals(policyStatus)) {
        statusIcon.setImageDrawable(CompatUtils.getDrawable(R.drawable.icon_violated));
      } else {
        // A status other than enforced or violated gets the unknown icon and a suffix. For
        // example, parameter "30" becomes "30 - cannot verify", and a blank one becomes just
        // "cannot verify".
        statusIcon.setImageDrawable(CompatUtils.getDrawable(R.drawable.icon_unknown));
        subTitleText.setText(
            (StringUtils.isBlank(parameterValue) ? "" : parameterValue + " - ") + "cannot verify");
      }
    } catch (final FieldNotFoundException e) {
      Log.e(TAG, "Failed to find required field during conversation list item render", e);
    }
  }


  /**
   * Only the PIN timeout and maximum message age policies have their parameter parsed as an
   * integer and turned into interval text; a null or non-numeric value for them throws. Any other
   * policy returns its raw parameter, or an empty string for null.
   */
  private static String translateParameterValue(final String parameterValue,
      final String policyName) {
    if ("app_pin_code_timeout".equals(policyName)) {
      return PolicySupport.pinCodeIntervalStringFrom(Integer.parseInt(parameterValue));
    } else if ("client_data_max_age_of_messages".equals(policyName)) {
      return PolicySupport.maxAgeIntervalStringFrom(Integer.parseInt(parameterValue));
    } else {
      return parameterValue == null ? "" : parameterValue;
    }
  }

}
