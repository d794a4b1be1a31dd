/*
 * Shows a dialog that lists, filters and creates tags for one item (a conversation, message or
 * attachment), identified by a type string and an id passed in the arguments. onCreate reads the
 * arguments and builds the adapter and its helper. onCreateDialog inflates and binds the view.
 * onActivityCreated starts loader 1, which loads all tag groups, and an item-specific loader (2, 4
 * or 6) that loads the item's own tags. Whenever loader 1 finishes it restarts the item loader, so
 * selected tags are always applied after the full list. Typing restarts loader 1, which sets off
 * that same chain. The positive button creates a new tag with CreateTagTask.
 */
package co.eldenor.android.messenger.tags.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.fragment.BaseDialogFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.messenger.tags.TagsAdapterHelper;
import co.eldenor.android.messenger.tags.adapter.ItemTagsRecyclerViewAdapter;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.dao.view.TagViewAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

/**
 * Implements ProgressBarDisplay so the adapter can show and hide this dialog's spinner.
 */
public class TagsDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, ItemTagsRecyclerViewAdapter.ProgressBarDisplay {

    public static final String TAG = TagsDialog.class.getSimpleName();
    public static final String FRAGMENT_TAG_TAG = "tag";

    public static final String DIALOG_ARGS_ITEM_TYPE = "Item Type";
    public static final String DIALOG_ARGS_ITEM_ID = "Item CRYPTO_ID";

    @BindView(R.id.dialog_tag_autocomplete_edit_text)
    EditText mTagNameEditText;

    @BindView(R.id.filters_recyclerview)
    RecyclerView mTagFiltersRecyclerView;

    @BindView(R.id.progress_bar_spinner)
    RelativeLayout mProgressBarSpinnerRL;

    @BindView(R.id.share_new_label)
    FrameLayout mShareNewLabelContainer;

    @BindView(R.id.share_new_label_checkbox)
    CheckBox mShareNewLabelCheckbox;

    private SdkContext mSdkContext;
    private ItemTagsRecyclerViewAdapter mAdapter;

    private String mItemType;
    /**
     * Holds -1 until onActivityCreated maps the item type to 2, 4 or 6, and keeps -1 for any other
     * type.
     */
    private int mLoaderId = -1;

    private TagGroupAccess mTagGroupAccess;
    private TagViewAccess mTagAccess;
    private Long mItemId;
    private TagsAdapterHelper mTagsAdapterHelper;
    /**
     * Stays null until the dialog is shown, so hideKeyboard and updateAddLabelDialog check for
     * null first.
     */
    private Button mAddLabelButton;

    /**
     * The values go into the fragment arguments, which Android keeps when it recreates the
     * fragment. onCreate reads them back with the same keys.
     */
    public static TagsDialog newInstance(String itemType, Long ItemId) {
        Bundle args = new Bundle();
        args.putString(DIALOG_ARGS_ITEM_TYPE, itemType);
        args.putLong(DIALOG_ARGS_ITEM_ID, ItemId);
        TagsDialog dialog = new TagsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTagGroupAccess = EldeNorOrm.tagGroupModelAccess();
        mTagAccess = EldeNorOrm.tagViewAccess();
        mItemType = getArguments().getString(DIALOG_ARGS_ITEM_TYPE);
        mItemId = getArguments().getLong(DIALOG_ARGS_ITEM_ID);
        // The adapter is built here because onCreate runs before onCreateDialog, where
        // setupRecyclerView attaches it to the list.
        mAdapter = new ItemTagsRecyclerViewAdapter(getActivity(), mItemType, mItemId, true, this);
        mSdkContext = MainApplication.getActiveUserContext();

        // The helper fills the adapter from the two cursors: setupAllTagGroups takes the full list
        // and setupSelectedTags takes the item's own tags.
        mTagsAdapterHelper = new TagsAdapterHelper(mAdapter, mItemType);
    }

    @Override
    public Dialog onCreateDialog(Bundle paramBundle) {
        // The positive button gets a null listener here and its real listener in onShow. An
        // AlertDialog button set through the builder dismisses the dialog on click, while a
        // listener set later with setOnClickListener does not.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.tags)
            .setView(buildTagView())
            .setPositiveButton(R.string.add_label, null)
            .setNegativeButton(R.string.dismiss, null)
            .create();
        if (dialog.getWindow() != null) {
            // ADJUST_RESIZE shrinks the dialog when the keyboard opens instead of letting the
            // keyboard cover the list.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown, which is why they are wired up
                // in onShow.
                mAddLabelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // The button starts disabled; updateAddLabelDialog enables it once the text field
                // holds non-blank text.
                mAddLabelButton.setEnabled(false);

                Button negative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard();
                        dismiss();
                    }
                });

                mAddLabelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mTagNameEditText.clearFocus();
                        hideKeyboard();
                        
                        String name = mTagNameEditText.getText().toString();
                        boolean shareNewLabel = mShareNewLabelCheckbox.isChecked();
                        TagGroupModel tagGroupModel = new TagGroupModel();
                        tagGroupModel.setValue(name);
                        
                        // if the item type is NOT a conversation and the share label checkbox is checked, then
                        // give it a shared label
                        if (!mItemType.equalsIgnoreCase("conversation_id") && shareNewLabel) {
                            tagGroupModel.setType("shared_label");
                        } 
                        // otherwise give it a private label
                        else {
                            tagGroupModel.setType("private_label");
                        }

                        // The tag is created by an asynchronous task, so the list refreshes
                        // through the loaders rather than at this point.
                        TagHelper.CreateTagTask createTagTask = new TagHelper.CreateTagTask(tagGroupModel, mItemType, mItemId);
                        createTagTask.execute();

                        // Clear the edit text field
                        mTagNameEditText.setText("");
                    }
                });

                // This task runs again each time the dialog is shown, with the active user's
                // context.
                TagHelper.AddStarAndPinToTagGroupTask task = new TagHelper.AddStarAndPinToTagGroupTask(mSdkContext, mTagGroupAccess);
                task.execute();
                hideKeyboard();
            }
        });
        return dialog;
    }

    private void hideKeyboard() {
        // The window token comes from the positive button, so nothing happens before onShow has
        // set it.
        if (mAddLabelButton != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAddLabelButton.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays visible until the item-specific loader delivers its data.
        mProgressBarSpinnerRL.setVisibility(View.VISIBLE);
        LoaderManager.getInstance(this).initLoader(1, null, this);

        // The item type is matched ignoring case: conversation_id maps to 2, message_id to 4 and
        // attachment_id to 6.
        if (mItemType.equalsIgnoreCase("conversation_id")) {
            mLoaderId = 2;
        } else if (mItemType.equalsIgnoreCase("message_id")) {
            mLoaderId = 4;
        } else if (mItemType.equalsIgnoreCase("attachment_id")) {
            mLoaderId = 6;
        }

        // This is the first item-specific load; each later one is triggered when loader 1
        // finishes.
        LoaderManager.getInstance(this).initLoader(mLoaderId, null, this);
    }

    /**
     * Only afterTextChanged acts, so every edit restarts loader 1 with the new search text.
     */
    private TextWatcher mNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            restartLoader();
        }
    };

    private View buildTagView() {
        // The view is inflated with no parent because the AlertDialog supplies the container
        // through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_tag, null, false);
        // Binding must come first, because setupRecyclerView and the lines after it use the bound
        // fields.
        ButterKnife.bind(this, v);

        ImageView cancel = (ImageView) v.findViewById(R.id.dialog_tag_autocomplete_clear_icon);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires mNameTextWatcher, which reloads the lists without a
                // filter.
                mTagNameEditText.setText("");
            }
        });

        setupRecyclerView();
        mTagNameEditText.addTextChangedListener(mNameTextWatcher);

        return v;
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mTagFiltersRecyclerView.setLayoutManager(layoutManager);

        mTagFiltersRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader loader = null;
        // Every loader filters by the same trimmed text, so typing "  work " searches for "work".
        String searchTerm = mTagNameEditText.getText().toString().trim();
        // Ids other than 1, 2, 4 and 6 get a null loader.
        if (id == 1) {
            loader = mTagGroupAccess.getAllCursorLoader(getActivity(), mSdkContext.getUserId(), searchTerm);

        } else if (id == 2) {
            loader = mTagAccess.getLoaderForConversationTags(getActivity(), mSdkContext.getUserId(), mItemId, searchTerm);

        } else if (id == 4) {
            loader = mTagAccess.getLoaderForMessageTags(getActivity(), mSdkContext.getUserId(), mItemId, searchTerm);

        } else if (id == 6) {
            loader = mTagAccess.getLoaderForAttachmentTags(getActivity(), mSdkContext.getUserId(), mItemId, searchTerm);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        if (loader == null) {
            return;
        }

        if (loader.getId() == 1) {
            // All groups are loaded first, so the selected tags applied next mark entries in a
            // fresh full list.
            mTagsAdapterHelper.setupAllTagGroups(cursor);

            // Restart loader to get selected tags
            LoaderManager.getInstance(this).restartLoader(mLoaderId, null, this);
        } else if (loader.getId() == 2 || loader.getId() == 4 || loader.getId() == 6) {
            // This runs on item type: conversations, messages or attachments
            mTagsAdapterHelper.setupSelectedTags(cursor);
            mProgressBarSpinnerRL.setVisibility(View.GONE);
            // The button and checkbox state is checked again after each item load, and an item
            // load follows every text change.
            updateAddLabelDialog();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Blank text disables the add button and hides the share option. Non-blank text enables the
     * button. The share option is shown only for items that are not conversations. For example,
     * text "work" on a message_id shows the checkbox, while the same text on a conversation_id
     * hides it.
     */
    private void updateAddLabelDialog() {
        if (mAddLabelButton == null) {
            return;
        }

        String text = mTagNameEditText.getText().toString().trim();
        if (StringUtils.isBlank(text)) {
            mAddLabelButton.setEnabled(false);
            hideShareLabelContainer();
        } else {
            mAddLabelButton.setEnabled(true);
            // If it is a conversation, GONE/deselect share checkbox.
            if (mItemType.equals("conversation_id")) {
                hideShareLabelContainer();
            } else {
                mShareNewLabelContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideShareLabelContainer() {
        mShareNewLabelContainer.setVisibility(View.GONE);
        // Unticking the checkbox while hiding it keeps a hidden tick from turning a new tag into a
        // shared label.
        mShareNewLabelCheckbox.setChecked(false);
    }

    private void restartLoader() {
        // Only loader 1 is restarted; the item loader follows from onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void showProgressBar() {
        mProgressBarSpinnerRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        mProgressBarSpinnerRL.setVisibility(View.GONE);
    }
}
