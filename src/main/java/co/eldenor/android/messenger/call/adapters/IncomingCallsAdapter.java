/*
 * Lists waiting incoming calls in a RecyclerView, leaving out the first one. Each row shows the
 * caller's name, the conversation subject and an avatar built from the user's initials. Its accept
 * and decline buttons pass that call's event to the IncomingCallback the owner supplied. The first
 * entry is dropped both at construction and in setIncomingCallModels, and a list of one or no
 * entries leaves the adapter empty.
 */
package co.eldenor.android.messenger.call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.call.model.IncomingCallModel;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.event.BaseConferenceCallEvent;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class IncomingCallsAdapter extends RecyclerView.Adapter<IncomingCallsAdapter.IncomingCallViewHolder> {

    /**
     * A static holder, so it keeps no reference to an adapter instance; its fields are filled
     * through ButterKnife when it is constructed.
     */
    public static class IncomingCallViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.avatarImage)
        ImageView mAvatarImageView;

        @BindView(R.id.nameTV)
        TextView mNameText;

        @BindView(R.id.subjectTV)
        TextView mSubjectText;

        @BindView(R.id.accept_call_button)
        FrameLayout mAcceptCallFL;

        @BindView(R.id.end_call_button)
        FrameLayout mDeclineCallFL;

        public IncomingCallViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Implemented by the owner and receives the event of the call whose button was tapped.
     */
    public interface IncomingCallback {
        void onAccepted(BaseConferenceCallEvent callEvent);
        void onRejected(BaseConferenceCallEvent callEvent);
    }

    private Context mContext;
    private AvatarBinder mAvatarBinder;
    private IncomingCallback mIncomingCallback;
    private List<IncomingCallModel> mIncomingCallModels;

    public IncomingCallsAdapter(
            Context context,
            AvatarBinder avatarBinder,
            List<IncomingCallModel> incomingCallModels,
            IncomingCallback incomingCallback
    ) {
        mContext = context;
        mAvatarBinder = avatarBinder;
        mIncomingCallback = incomingCallback;

        // the first call is shown by the activity itself, the adapter lists the rest
        if (incomingCallModels.size() > 1) {
            // subList is a view backed by the caller's list, so later changes to either list show
            // in the other. For example, with three models the adapter shows the entries at
            // indices 1 and 2, giving an item count of 2.
            mIncomingCallModels = incomingCallModels.subList(1,incomingCallModels.size());
        } else {
            mIncomingCallModels = new ArrayList<>();
        }
    }

    @Override
    public IncomingCallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View callView = inflater.inflate(R.layout.item_incoming_call, parent, false);

        return new IncomingCallViewHolder(callView);
    }

    @Override
    public void onBindViewHolder(IncomingCallViewHolder holder, int position) {
        IncomingCallModel incomingCallModel = mIncomingCallModels.get(position);
        holder.mNameText.setText(incomingCallModel.getDisplayName());
        holder.mSubjectText.setText(incomingCallModel.getConversationSubject());
        loadAvatar(holder.itemView, incomingCallModel.getUserModel());
        // Listeners are set again on every bind, replacing those of a recycled row, so a tap acts
        // on the call the row shows now.
        holder.mAcceptCallFL.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.showShortToast(mContext, "Accept call");
                        IncomingCallback incomingCallback = mIncomingCallback;
                        // Passes the call's event rather than the model, so the owner gets what it
                        // needs to accept that call.
                        incomingCallback.onAccepted(incomingCallModel.getCallEvent());
                    }
                }
        );
        holder.mDeclineCallFL.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.showShortToast(mContext, "Decline call");
                        IncomingCallback incomingCallback = mIncomingCallback;
                        incomingCallback.onRejected(incomingCallModel.getCallEvent());
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return mIncomingCallModels.size();
    }

    public void loadAvatar(View view, UserModel userModel) {
        // Takes the first letter of each name; an empty first or last name adds nothing.
        String firstName = userModel.getFirstName();
        String lastName = userModel.getLastName();
        // For example, "Ann" and "Lee" give "AL", while an empty first name and "Lee" give "L".
        // Math.min keeps substring within bounds when a name is empty.
        String userInitials = firstName.substring(0, Math.min(1, firstName.length())) + lastName.substring(0, Math.min(1, lastName.length()));
        mAvatarBinder.bindAvatarViews(view, userModel.getLocalId(), userInitials);
    }

    /**
     * Keeps the list passed in instead of copying it. For three models, remove(0) takes the first
     * out of the caller's own list, leaving two rows. With one or no models, a fresh empty list is
     * used and the caller's list is left as it was.
     */
    public void setIncomingCallModels(List<IncomingCallModel> incomingCallModels) {
        mIncomingCallModels = incomingCallModels;
        if (mIncomingCallModels.size() <= 1) {
            mIncomingCallModels = new ArrayList<>();
        } else {
            mIncomingCallModels.remove(0);
        }

        // Redraws every row, because the contents may have been replaced entirely.
        notifyDataSetChanged();
    }
}
