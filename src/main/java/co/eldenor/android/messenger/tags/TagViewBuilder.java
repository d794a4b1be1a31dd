/*
 * Builds the tag line under a message from plain Android views. Each row is a horizontal layout of
 * underlined, colored tag labels separated by commas, and rows are appended to a layout the caller
 * supplies. Tapping a tag marks the matching label group as selected and opens a filtered result
 * screen for it.
 */
package co.eldenor.android.messenger.tags;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.messenger.tags.model.MessageTagItem;
import co.eldenor.android.messenger.utils.FontManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.List;

public class TagViewBuilder {

    /**
     * Appends one row for rowTags, end-aligned for the user's own messages, then clears rowTags so
     * the caller can refill the same list for the next row.
     */
    public static void buildTagRow(Context context, List<MessageTagItem> allTags, List<MessageTagItem> rowTags, LinearLayout linearLayout, boolean isSelfMessage) {
        LinearLayout rowLinearLayout = rowTagLinearLayout(context, isSelfMessage);
        addItemsToTagRowLL(context, allTags, rowTags, rowLinearLayout);
        linearLayout.addView(rowLinearLayout);
        rowTags.clear();
    }

    private static void addItemsToTagRowLL(Context context, List<MessageTagItem> allTags, List<MessageTagItem> rowTags, LinearLayout rowLinearLayout) {
        for (MessageTagItem tag: rowTags) {
            rowLinearLayout.addView(buildTagTextView(context, tag));
            // A comma follows every tag except one equal to the last of allTags, so only the final
            // row ends without a trailing comma. Example: allTags a, b, c split into rows "a, b"
            // and "c" shows "a, b," then "c".
            if (!tag.equals(allTags.get(allTags.size() - 1))) {
                TextView textView = new TextView(context);
                textView.setText(",");
                rowLinearLayout.addView(textView);
            }
        }
    }

    private static LinearLayout rowTagLinearLayout(Context context, boolean isSelfMessage) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        if (isSelfMessage) {
            params.gravity = Gravity.END;
        }

        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        return linearLayout;
    }

    private static TextView buildTagTextView(final Context context, final MessageTagItem tagItem) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels, so the 8-pixel left gap does not scale with screen density.
        params.setMargins(8, 0, 0, 0);
        textView.setLayoutParams(params);
        String tagString = StringUtils.getStringResourceByName(context, "fa_icon_tag");
        // The icon glyph string is prefixed to the label, and the underline spans both.
        SpannableString content = new SpannableString(tagString + tagItem.getLabel());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        // Shared tags are drawn in dark green, personal ones in the primary blue.
        if (tagItem.shared()) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.dark_green));
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.at_blue_primary));
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setText(content);
        FontManager.markAsIconContainer(textView, FontManager.getTypeface(context.getApplicationContext(), "fonts.fontsAwesome/fontawesome-webfont.ttf"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup runs on each tap with the current active user. A tap does nothing
                // when no user is active or when no label group matches the label, ignoring case.
                TagGroupAccess tagGroupAccess = EldeNorOrm.tagGroupModelAccess();
                TagGroupModel tagModel;
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext == null) {
                    return;
                }

                tagModel = tagGroupAccess.getFirstLabelByValueIgnoreCase(sdkContext.getUserId(), tagItem.getLabel());

                if (tagModel != null) {
                    // The group is flagged as selected, with 1 as the state, before the result
                    // fragment opens for its local id; the fragment opens only when the context is
                    // an AbstractLoggedInActivity.
                    tagGroupAccess.updateTagGroupSelectedState(sdkContext.getUserId(),tagModel, 1);

                    if (context instanceof AbstractLoggedInActivity) {
                        TagsFilteredResultFragment tagsFilteredResultFragment = TagsFilteredResultFragment.newInstance(new long[]{tagModel.getLocalId()});
                        ((AbstractLoggedInActivity)context).addFragment(tagsFilteredResultFragment, "Tag Search Result");
                    }
                }
            }
        });
        return textView;
    }

}
