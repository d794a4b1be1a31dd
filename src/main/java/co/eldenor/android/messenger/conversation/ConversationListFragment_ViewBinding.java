/*
 * Connects the conversation list screen's views to fields of a ConversationListFragment and routes
 * clicks on its three sort tabs to the fragment's handlers. The constructor looks up every view
 * inside the given source view with Butter Knife's required lookups, which raise an error when a
 * view is absent. It keeps the three tab views so that unbind can detach their listeners. unbind
 * is meant to run once after the constructor: it nulls the fragment's view fields and the kept tab
 * views, and a second call throws.
 */
package co.eldenor.android.messenger.conversation;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.widget.SortTabWidget;

import co.eldenor.android.messenger.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class ConversationListFragment_ViewBinding implements Unbinder {
  private ConversationListFragment target;

  /**
   * Tab views kept only so that unbind can remove the click listeners set on them; the matching
   * fragment fields are cleared separately.
   */
  private View allSortTabClickTarget;

  private View oneOnOneSortTabClickTarget;

  private View groupSortTabClickTarget;

  /**
   * Binding works by id lookup within source, so source must be the inflated root that holds every
   * id below. The quoted descriptions appear only in the error raised when a view is missing or
   * has the wrong type.
   */
  public ConversationListFragment_ViewBinding(ConversationListFragment target, View source) {
    this.target = target;

    View view;
    target.mSearchBar = Utils.findRequiredViewAsType(source, R.id.search_bar, "field 'mSearchBar'", BasicSearchBar.class);
    target.mCancelAttachmentModeButton = Utils.findRequiredViewAsType(source, R.id.cancel_attachment_mode_button, "field 'mCancelAttachmentModeButton'", Button.class);
    target.mAttachmentModeView = Utils.findRequiredView(source, R.id.attachment_mode_layout, "field 'mAttachmentModeView'");
    target.mSwipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeContainer'", SwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.noconversations_scrollview, "field 'mEmptyView'", ScrollView.class);
    target.mNewConversationFab = Utils.findRequiredViewAsType(source, R.id.fab_conversation, "field 'mNewConversationFab'", FloatingActionButton.class);
    target.mSortContainerLL = Utils.findRequiredViewAsType(source, R.id.sort_container, "field 'mSortContainerLL'", LinearLayout.class);
    // Each tab is fetched once as a plain View, cast for the field and reused as the click target,
    // so the field and the listener always refer to the same view.
    view = Utils.findRequiredView(source, R.id.sort_conversations_by_all, "field 'mAllSortTab' and method 'onAllClick'");
    target.mAllSortTab = Utils.castView(view, R.id.sort_conversations_by_all, "field 'mAllSortTab'", SortTabWidget.class);
    allSortTabClickTarget = view;
    // Butter Knife's debouncing listener drops clicks that arrive before it re-enables itself on
    // the main thread, then calls doClick, which forwards to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAllClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_conversations_by_one, "field 'mOneOnOneSortTab' and method 'onOneAnrOneClick'");
    target.mOneOnOneSortTab = Utils.castView(view, R.id.sort_conversations_by_one, "field 'mOneOnOneSortTab'", SortTabWidget.class);
    oneOnOneSortTabClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOneAnrOneClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_conversations_by_group, "field 'mGroupSortTab' and method 'onGroupClick'");
    target.mGroupSortTab = Utils.castView(view, R.id.sort_conversations_by_group, "field 'mGroupSortTab'", SortTabWidget.class);
    groupSortTabClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGroupClick(v);
      }
    });
  }

  /**
   * target is read and nulled first, so a repeated call hits the null check and throws instead of
   * touching the views again.
   */
  @Override
  public void unbind() {
    ConversationListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchBar = null;
    target.mCancelAttachmentModeButton = null;
    target.mAttachmentModeView = null;
    target.mSwipeContainer = null;
    target.mListView = null;
    target.mEmptyView = null;
    target.mNewConversationFab = null;
    target.mSortContainerLL = null;
    target.mAllSortTab = null;
    target.mOneOnOneSortTab = null;
    target.mGroupSortTab = null;

    // Removing the listeners stops the views from keeping the anonymous listeners, and through
    // them the fragment, reachable after unbinding.
    allSortTabClickTarget.setOnClickListener(null);
    allSortTabClickTarget = null;
    oneOnOneSortTabClickTarget.setOnClickListener(null);
    oneOnOneSortTabClickTarget = null;
    groupSortTabClickTarget.setOnClickListener(null);
    groupSortTabClickTarget = null;
  }
}
