/*
 * Connects the views of a bottom sheet layout to ReactionsBottomSheetView's fields and sends
 * cancel button clicks to onClickCancel; unbind reverses this. The constructor looks up each view
 * by id inside the given source view. unbind clears target on its first call and throws on any
 * later one.
 */
package co.eldenor.android.messenger.reactions;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ReactionsBottomSheetView_ViewBinding implements Unbinder {
    private ReactionsBottomSheetView target;

    /**
     * The cancel button is kept here so unbind can detach its click listener.
     */
    private View view2131296446;

    @UiThread
    public ReactionsBottomSheetView_ViewBinding(final ReactionsBottomSheetView target, View source) {
        this.target = target;

        View view;
        // The description string names the field and method for the error Butter Knife raises when
        // the id is missing from the source.
        view = Utils.findRequiredView(source, R.id.cancel_button, "field 'mCancelButton' and method 'onClickCancel'");
        target.mCancelButton = Utils.castView(view, R.id.cancel_button, "field 'mCancelButton'", ImageButton.class);
        view2131296446 = view;
        // The debouncing listener ignores rapid repeat taps before calling onClickCancel.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickCancel(clicked);
            }
        });
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mSpinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'mSpinner'", ProgressBar.class);
        target.mEmptyListText = Utils.findRequiredViewAsType(source, R.id.empty_item, "field 'mEmptyListText'", TextView.class);
        target.mReactionsContainer = Utils.findRequiredViewAsType(source, R.id.reactions_container, "field 'mReactionsContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ReactionsBottomSheetView target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCancelButton = null;
        target.mRecyclerView = null;
        target.mSpinner = null;
        target.mEmptyListText = null;
        target.mReactionsContainer = null;

        // Removing the listener stops the button from keeping a reference back to the target.
        view2131296446.setOnClickListener(null);
        view2131296446 = null;
    }
}
