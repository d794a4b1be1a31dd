/*
 * Shares gallery behaviour between a plain picking mode and a select-and-attach mode, and onCreate
 * fixes the mode once by whether an AttachmentCollector is present. In selection mode, the
 * listeners from getGalleryItemListener add and remove ids in the collector and request a menu
 * refresh. onPrepareOptionsMenu then shows the done item and a count title, and the done item
 * hands the collected ids to the hosting activity as its result. mOriginalTitle keeps the title to
 * restore when nothing is selected. Tapping a conversation's more entry passes the same collector
 * on to a ConversationGalleryFragment.
 */
package co.eldenor.android.messenger.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

/**
 * The BaseGalleryFragment houses common logic and utilities used by various
 * gallery integrations.
 *
 */
public abstract class BaseGalleryFragment extends BaseFragment {

    /**
     * A limit argument starts a new collector, while a collector argument continues a selection
     * begun in another gallery fragment.
     */
    protected final static String EXTRA_ATTACHMENT_LIMIT = "extra_attachment_limit";
    protected final static String EXTRA_ATTACHMENT_COLLECTOR = "extra_attachment_collector";

    private Pair<String, CharSequence> mOriginalTitle;
    private AttachmentCollector mAttachmentCollector;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Check for an initialized attachment collector.
        Bundle args = getArguments();
        if (args != null) {
            // The limit key is checked first, so if both keys are present the passed collector is
            // ignored and a new empty one is built.
            if (args.containsKey(EXTRA_ATTACHMENT_LIMIT)) {
                mAttachmentCollector = new AttachmentCollector(args.getInt(EXTRA_ATTACHMENT_LIMIT));
            }
            else if (args.containsKey(EXTRA_ATTACHMENT_COLLECTOR)) {
                mAttachmentCollector = args.getParcelable(EXTRA_ATTACHMENT_COLLECTOR);
            }
        }

        // The title is captured before updateActionBar so that the unselected state can restore it
        // after the count title has replaced it.
        mOriginalTitle = getTitle();
        setHasOptionsMenu(isSelectionModeEnabled());
        updateActionBar();
    }

    private void updateActionBar() {
        View anchor = getToolbar();
        if (anchor == null) { return; }

        // With 2 ids collected and a limit of 5, the toolbar switches to the secondary colour and
        // the title reads "2/5 selected" while the original subtitle is kept. super.setTitle is
        // called directly so that the count title is not recorded as the original.
        if (isSelectionModeEnabled() && (mAttachmentCollector.getCount() > 0)) {
            anchor.setBackgroundResource(R.color.at_blue_secondary);
            super.setTitle(
                    mAttachmentCollector.getCount() + "/" + mAttachmentCollector.getLimit()
                    + " selected", mOriginalTitle.second
            );
        }
        else {
            anchor.setBackgroundResource(R.color.at_blue_primary);
            super.setTitle(mOriginalTitle.first, mOriginalTitle.second);
        }
    }

    @Override
    public void setTitle(String title, CharSequence subtitle) {
        // A title set from outside becomes the new original, and it is the one shown again once
        // the selection is empty.
        super.setTitle(title, subtitle);
        mOriginalTitle = getTitle();
    }

    @Override
    public boolean hasCustomTitle() {
        return isSelectionModeEnabled();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isSelectionModeEnabled()) {
            // The done item shows only when at least one id is collected. The action bar is
            // refreshed here too, so each menu refresh also updates the count title.
            menu.findItem(R.id.option_done).setVisible((mAttachmentCollector.getCount() > 0));
            updateActionBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.option_done:
            {
                SdkContext context = MainApplication.getActiveUserContext();
                // Without an active user context nothing is returned and the activity stays open.
                // Every item, done included, is still passed to super.onOptionsItemSelected.
                if (context != null) { returnSelectedAttachments(context.getUserId()); }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if we're operating in Select & Attach mode, false otherwise.
     *
     * @return boolean  True if we're operating in select mode, false if just picking.
     */
    public boolean isSelectionModeEnabled() {
        return (mAttachmentCollector != null);
    }

    public GalleryItemListener getGalleryItemListener() {
        // A new listener object is built on each call. Both kinds act on this fragment's
        // collector, so they share one selection.
        return (isSelectionModeEnabled() ? new AttachItemListener() : new ItemProfileListener());
    }

    private boolean launchGalleryItemProfile(Long itemId, boolean showSelector) {
        BaseFragment fragment = GalleryItemProfileFragment.newInstance(itemId, showSelector);
        launchFragment(fragment, "Media Details");

        return true;
    }

    private boolean launchConversationGallery(Long conversationId, String subject) {
        SdkContext context = MainApplication.getActiveUserContext();
        if (context == null) { return false; }

        BaseFragment fragment = ConversationGalleryFragment.newInstance(
                context.getUserId(), conversationId, subject, mAttachmentCollector
        );
        launchFragment(fragment, "Conversation Media");

        return true;
    }

    private void returnSelectedAttachments(String sdkUserId) {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // An empty selection reports RESULT_CANCELED rather than an empty array, and the activity
        // is finished in both cases.
        long[] collected = mAttachmentCollector.getCollected();
        if (collected.length > 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("extra_selected_attachments", collected);
            returnIntent.putExtra("sdk_user_id", sdkUserId);
            activity.setResult(Activity.RESULT_OK, returnIntent);
        }
        else {
            activity.setResult(Activity.RESULT_CANCELED);
        }

        activity.finish();
    }

    // Attach implementation for GalleryItemListener
    public class AttachItemListener implements GalleryItemListener {

        private AttachItemListener() {}

        @Override
        public boolean onGalleryItemClick(Long itemId) {
            // In selection mode the profile opens without its own selector, while
            // ItemProfileListener opens it with one.
            return launchGalleryItemProfile(itemId, false);
        }

        @Override
        public boolean onGalleryMoreClick(Long conversationId, String conversationName) {
            return launchConversationGallery(conversationId, conversationName);
        }

        @Override
        public boolean onGalleryItemSelect(Long itemId) {
            if (mAttachmentCollector.add(itemId)) {
                // Requests a menu refresh; onPrepareOptionsMenu is where the done item's
                // visibility and the count title are updated.
                invalidateOptionsMenu();
                return true;
            }

            return false;
        }

        @Override
        public boolean onGalleryItemDeselect(Long itemId) {
            if (mAttachmentCollector.remove(itemId)) {
                invalidateOptionsMenu();
                return true;
            }

            return false;
        }

        @Override
        public boolean isItemSelected(Long itemId) {
            return mAttachmentCollector.contains(itemId);
        }
    }

    // ItemProfile implementation for GalleryItemListener.
    public class ItemProfileListener implements GalleryItemListener {

        private ItemProfileListener() {}

        @Override
        public boolean onGalleryItemClick(Long itemId) {
            return launchGalleryItemProfile(itemId, true);
        }

        @Override
        public boolean onGalleryMoreClick(Long conversationId, String conversationName) {
            return launchConversationGallery(conversationId, conversationName);
        }

        // Implementation has no meaning when used with ItemProfileListener.
        @Override
        public boolean onGalleryItemSelect(Long itemId) { return false; }

        @Override
        public boolean onGalleryItemDeselect(Long itemId) { return false; }

        @Override
        public boolean isItemSelected(Long itemId) { return false; }
    }
}
