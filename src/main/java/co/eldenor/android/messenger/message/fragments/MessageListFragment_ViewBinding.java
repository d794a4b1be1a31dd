/*
 * Connects the message-list fragment's views and click handlers to an inflated layout, on top of
 * the shared views the superclass binds. The constructor lets the superclass bind first, then
 * assigns each required view to a fragment field and attaches debounced click listeners that
 * forward to fragment methods. Each clickable view is also kept in a *ViewRef field so unbind can
 * detach its listener. unbind nulls the fragment fields, removes the listeners and then calls the
 * superclass, and it may run only once.
 */
package co.eldenor.android.messenger.message.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.R;
import co.eldenor.android.messenger.common.component.MessageComposeComponent;

import com.getbase.floatingactionbutton.FloatingActionButton;

public class MessageListFragment_ViewBinding extends MessageListVirtualScrollBaseFragment_ViewBinding {
  /**
   * Kept so unbind can clear the fragment's fields; set to null there, which marks the bindings as
   * cleared.
   */
  private MessageListFragment target;

  /**
   * These references exist only so unbind can remove the listeners set on these views.
   */
  private View scrollToFabViewRef;
  private View pinViewRef;
  private View starViewRef;
  private View copyViewRef;
  private View expireViewRef;
  private View tagViewRef;

  public MessageListFragment_ViewBinding(final MessageListFragment target, View source) {
    // The superclass binds the list, options container, expire container and bottom sheet fields
    // before this class adds its own.
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the layout or the view has another
    // type; the quoted text names the field in that error.
    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mMessageComposer = Utils.findRequiredViewAsType(source, R.id.message_composer, "field 'mMessageComposer'", MessageComposeComponent.class);
    target.mPinCountTV = Utils.findRequiredViewAsType(source, R.id.message_list_pin_count_tv, "field 'mPinCountTV'", TextView.class);
    target.mStarCountTV = Utils.findRequiredViewAsType(source, R.id.message_list_star_count_tv, "field 'mStarCountTV'", TextView.class);
    target.mPinFABFrame = Utils.findRequiredViewAsType(source, R.id.message_list_pin_fab_frame, "field 'mPinFABFrame'", FrameLayout.class);
    target.mStarFABFrame = Utils.findRequiredViewAsType(source, R.id.message_list_star_fab_frame, "field 'mStarFABFrame'", FrameLayout.class);
    target.mStarPinContainer = Utils.findRequiredViewAsType(source, R.id.message_list_pin_star_container, "field 'mStarPinContainer'", LinearLayout.class);
    View view;
    // The scroll FAB is both a field and a click target, so it is found once as a plain View, cast
    // for the field and kept for listener removal.
    view = Utils.findRequiredView(source, R.id.message_list_scroll_fab, "field 'mScrollToFAB' and method 'onClickFABScroll'");
    target.mScrollToFAB = Utils.castView(view, R.id.message_list_scroll_fab, "field 'mScrollToFAB'", FloatingActionButton.class);
    scrollToFabViewRef = view;
    // The debouncing listener ignores repeated clicks that arrive in quick succession, so a double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFABScroll(v);
      }
    });
    target.mScrollUnreadCountTV = Utils.findRequiredViewAsType(source, R.id.message_list_scroll_count_tv, "field 'mScrollUnreadCountTV'", TextView.class);
    target.mScrollToBottomIV = Utils.findRequiredViewAsType(source, R.id.message_list_scroll_to_bottom_iv, "field 'mScrollToBottomIV'", ImageView.class);
    // The pin button only has a click handler; no fragment field holds it.
    view = Utils.findRequiredView(source, R.id.message_list_pin_fab, "method 'onClickPin'");
    pinViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPin(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.message_list_star_fab, "method 'onClickStar'");
    starViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStar(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.message_option_copy_iv, "method 'onClickCopy'");
    copyViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCopy(v);
      }
    });
    // The same view the superclass stores as mExpireContainer; this class only adds its click
    // handler.
    view = Utils.findRequiredView(source, R.id.message_list_expire_container, "method 'onClickExpire'");
    expireViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickExpire(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tag_option_tv, "method 'onClickTag'");
    tagViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTag(v);
      }
    });
  }

  @Override
  public void unbind() {
    MessageListFragment target = this.target;
    // A second unbind throws instead of silently running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoordinator = null;
    target.mMessageComposer = null;
    target.mPinCountTV = null;
    target.mStarCountTV = null;
    target.mPinFABFrame = null;
    target.mStarFABFrame = null;
    target.mStarPinContainer = null;
    target.mScrollToFAB = null;
    target.mScrollUnreadCountTV = null;
    target.mScrollToBottomIV = null;

    // Removing listeners drops the anonymous handlers, which hold a reference to the fragment.
    scrollToFabViewRef.setOnClickListener(null);
    scrollToFabViewRef = null;
    pinViewRef.setOnClickListener(null);
    pinViewRef = null;
    starViewRef.setOnClickListener(null);
    starViewRef = null;
    copyViewRef.setOnClickListener(null);
    copyViewRef = null;
    expireViewRef.setOnClickListener(null);
    expireViewRef = null;
    tagViewRef.setOnClickListener(null);
    tagViewRef = null;

    // The superclass clears the shared fields last, after this class's own cleanup.
    super.unbind();
  }
}
