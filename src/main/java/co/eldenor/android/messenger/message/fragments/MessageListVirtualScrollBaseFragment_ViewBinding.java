/*
 * Binds the four views shared by virtual-scroll message lists (list RecyclerView, options
 * container, expire container, bottom sheet) into the fragment and clears them in unbind. The
 * message-list fragment binding calls this constructor before binding its own views and calls this
 * unbind after clearing them.
 */
package co.eldenor.android.messenger.message.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.R;

public class MessageListVirtualScrollBaseFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null so a second call throws.
   */
  private MessageListVirtualScrollBaseFragment target;

  public MessageListVirtualScrollBaseFragment_ViewBinding(MessageListVirtualScrollBaseFragment target,
      View source) {
    this.target = target;

    target.mMessageListRV = Utils.findRequiredViewAsType(source, R.id.message_list_rv, "field 'mMessageListRV'", RecyclerView.class);
    target.mMessageOptionsContainer = Utils.findRequiredViewAsType(source, R.id.message_options_container, "field 'mMessageOptionsContainer'", LinearLayout.class);
    target.mExpireContainer = Utils.findRequiredViewAsType(source, R.id.message_list_expire_container, "field 'mExpireContainer'", RelativeLayout.class);
    // Each lookup throws if the id is missing or the view is not of the requested type.
    target.mBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'mBottomSheet'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    MessageListVirtualScrollBaseFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessageListRV = null;
    target.mMessageOptionsContainer = null;
    target.mExpireContainer = null;
    target.mBottomSheet = null;
  }
}
