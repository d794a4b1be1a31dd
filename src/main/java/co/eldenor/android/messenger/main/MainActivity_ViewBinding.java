/*
 * Binds three views of MainActivity into its fields and later clears them. The constructor finds
 * each id under a source view, which is the window's decor view unless one is given, and fails if
 * a view is missing or has the wrong type. unbind nulls the fields and accepts only one call.
 */
package co.eldenor.android.messenger.main;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.call.views.CallBarView;
import co.eldenor.messenger.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mCallBar = Utils.findRequiredViewAsType(source, R.id.call_bar, "field 'mCallBar'", CallBarView.class);
    target.mParentContainer = Utils.findRequiredViewAsType(source, R.id.parent_container, "field 'mParentContainer'", LinearLayout.class);
    target.mActivityView = Utils.findRequiredViewAsType(source, R.id.main_activity_view, "field 'mActivityView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind call hits the check above and
    // throws, rather than nulling the fields again.
    this.target = null;

    target.mCallBar = null;
    target.mParentContainer = null;
    target.mActivityView = null;
  }
}
