/*
 * Drives a bottom sheet that lists who reacted to a message, with an "all" tab plus one tab for
 * each reaction value present. loadReactions fetches the reactors asynchronously and hands them to
 * setAdapter, which groups them by value, rebuilds the tab row, and selects the first tab.
 * initView must run before any load, because it binds the views and creates the adapter and
 * context that every later step uses. Clicking a tab switches the adapter between the full list
 * and one group.
 */
package co.eldenor.android.messenger.reactions;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.emoji.EmojiFactory;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.reactions.tasks.LoadReactorsOperation;
import co.eldenor.android.messenger.reactions.view.ReactionTagView;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.model.view.ReactionView;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactionsBottomSheetView {

    /**
     * Communication interface for the actions sent on the view
     */
    public interface BottomSheetAction {
        void showBottomSheet(Long messageId);
        void hideBottomSheet();
    }

    @BindView(R.id.cancel_button)
    ImageButton mCancelButton;

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.progress_spinner)
    ProgressBar mSpinner;

    @BindView(R.id.empty_item)
    TextView mEmptyListText;

    @BindView(R.id.reactions_container)
    LinearLayout mReactionsContainer;

    private ReactorAdapter mAdapter;
    /**
     * Reaction value mapped to the reactions carrying it; cleared and rebuilt by sortReactors on
     * every setAdapter.
     */
    private Map<String, List<ReactionView>> mReactions = new HashMap<>();
    /**
     * After a load this holds the very list passed to setAdapter, not a copy.
     */
    private List<ReactionView> mAllReactions = new ArrayList<>();
    private Context mContext;
    private BottomSheetAction mBottomSheetAction;

    public ReactionsBottomSheetView(BottomSheetAction bottomSheetAction) {
        mBottomSheetAction = bottomSheetAction;
    }

    /**
     * Initialize the bottom sheet view
     */
    public void initView(Context context, View bottomSheetContainer) {
        // Kept for creating tab views and resolving colours in later calls.
        mContext = context;

        // bind our view
        ButterKnife.bind(this, bottomSheetContainer);

        // Set the recycler view
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ReactorAdapter(context);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Button click of cancel, closes the bottom sheet
     */
    @OnClick(R.id.cancel_button)
    public void onClickCancel(View view) {
        mBottomSheetAction.hideBottomSheet();
    }

    public void loadReactions(Long messageId) {
        // A null result, such as after an error, is shown as an empty list, so the spinner still
        // hides and the empty text appears.
        LoadReactorsOperation.execute(MainApplication.getAppContext(), messageId, new OperationCallback<List<ReactionView>>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(List<ReactionView> result, Exception ex) {
                if (result != null) {
                    setAdapter(result);
                } else {
                    setAdapter(Collections.<ReactionView>emptyList());
                }
            }
        });
    }

    /**
     * Sets the adapter for the recycler view
     */
    public void setAdapter(List<ReactionView> reactors) {
        // Make the reactions viewable as a map by reaction
        sortReactors(reactors);

        // Update the tabs
        updateTabs();

        // Update the view
        mAdapter.setReactors(reactors);
        mSpinner.setVisibility(View.GONE);

        // Visibility depends on the full list size, which sortReactors set just above.
        if (mAllReactions.size() == 0) {
            mEmptyListText.setVisibility(View.VISIBLE);
        } else {
            mEmptyListText.setVisibility(View.GONE);
        }

        // Select the first tab
        onTabChange(mReactionsContainer.getChildAt(0));
    }

    private void updateTabs() {
        // Always recreate
        mReactionsContainer.removeAllViews();

        // Create the all tab
        String tabTitle = "All (" + mAllReactions.size() + ")";
        // The tag "all" is what onTabChange checks to show the full list. For example, three
        // reactions give the title "All (3)".
        TextView allButton = new TextView(mContext);
        allButton.setGravity(Gravity.CENTER);
        allButton.setLayoutParams(getTabParams());
        allButton.setTag("all");
        allButton.setText(tabTitle);
        allButton.setOnClickListener(getTabClickListener());
        mReactionsContainer.addView(allButton);

        // Tabs follow the order of TagModel.Reaction.REACTIONS, and values with no reactions get
        // no tab. A value missing from that list gets no tab but still appears under All.
        for (String value : TagModel.Reaction.REACTIONS) {
            List<ReactionView> reactions = mReactions.get(value);
            if (reactions == null) {
                continue;
            }

            String emoji = EmojiFactory.getEmoji(value);
            ReactionTagView tab = new ReactionTagView(mContext, emoji, getTabParams());
            tab.setGravity(Gravity.CENTER);
            tab.setTag(value);
            tab.setCount(reactions.size());
            tab.setOnClickListener(getTabClickListener());
            mReactionsContainer.addView(tab);
        }
    }

    private LinearLayout.LayoutParams getTabParams() {
        // Zero width with weight 1 splits the row equally, so four tabs each take a quarter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        return params;
    }

    private View.OnClickListener getTabClickListener() {
        // Each call builds a new listener, so every tab gets its own instance.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabChange(v);
            }
        };
    }

    private void onTabChange(View container) {
        int colorActive = ContextCompat.getColor(mContext, R.color.transparent_tint);
        int colorTransparent = ContextCompat.getColor(mContext, android.R.color.transparent);

        // Only the clicked tab gets the tint; every other child is reset to transparent.
        for (int i = 0; i < mReactionsContainer.getChildCount(); i++) {
            View child = mReactionsContainer.getChildAt(i);
            if (container == child) {
                child.setBackgroundColor(colorActive);
            } else {
                child.setBackgroundColor(colorTransparent);
            }
        }

        // Tags are always Strings here, since updateTabs sets "all" or a reaction value on each
        // tab.
        String tag = (String) container.getTag();
        if (tag.equals("all")) {
            mAdapter.setReactors(mAllReactions);
        } else {
            List<ReactionView> reactions = mReactions.get(tag);
            mAdapter.setReactors(reactions);
        }
    }

    /**
     * Grouping keeps input order. Values [a, b, a] give {a: [first, third], b: [second]}.
     */
    private void sortReactors(List<ReactionView> list) {
        mAllReactions = list;
        mReactions.clear();
        for (ReactionView reaction : mAllReactions) {
            List<ReactionView> reactionList = mReactions.get(reaction.getValue());
            if (reactionList == null) {
                reactionList = new ArrayList<>();
            }
            reactionList.add(reaction);
            // Putting back the same list on later hits is harmless; only the first hit for a value
            // adds a new key.
            mReactions.put(reaction.getValue(), reactionList);
        }
    }
}
