/*
 * Holds an optional delete checkbox for a RecyclerView row and switches its visibility for an
 * editing mode and its icon for the selection state.
 */
package co.eldenor.android.messenger.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.messenger.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Null when the row layout has no delete_checkbox view; both setters then do nothing.
     */
    ImageView mDeleteCheckBox;

    /**
     * Used only to resolve the checkbox drawables.
     */
    private Context mContext;

    public ItemViewHolder(View view, Context context) {
        super(view);
        mContext = context;
        mDeleteCheckBox = view.findViewById(R.id.delete_checkbox);
    }

    /**
     * Swaps between the marked icon and the blank outline icon. It does not change visibility,
     * which setupDeleteMode controls.
     */
    public void setItemSelectionState(boolean isSelected) {
        if (mDeleteCheckBox != null) {
            if (isSelected) {
                mDeleteCheckBox.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_marked_grey600_24dp));
            } else {
                mDeleteCheckBox.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_blank_outline_grey600_24dp));
            }
        }
    }

    public void setupDeleteMode(boolean isEditing) {
        if (mDeleteCheckBox != null) {
            if (isEditing) {
                mDeleteCheckBox.setVisibility(View.VISIBLE);
            } else {
                mDeleteCheckBox.setVisibility(View.GONE);
            }
        }
    }

}
