/*
 * Supplies a RecyclerView with call-history rows, one per entry in the list it was given. Each row
 * shows who started the call, when it started, how long it lasted from start to finish, and its
 * status. The adapter reads the caller's list directly, and swapList refills that same list and
 * redraws every row.
 */
package co.eldenor.android.messenger.call.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.utils.DateUtils;
import co.eldenor.android.sdk.model.view.CallHistoryView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.List;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallHistoryViewHolder> {

    private Context mContext;
    private List<CallHistoryView> mCalls;

    public CallHistoryAdapter(Context context, List<CallHistoryView> callHistoryViews) {
        mContext = context;
        mCalls = callHistoryViews;
    }

    @Override
    public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the stored context. Passing false for attachToRoot leaves
        // attaching the row to the RecyclerView itself.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View callView = inflater.inflate(R.layout.item_call_history, parent, false);

        return new CallHistoryViewHolder(callView);
    }

    @Override
    public void onBindViewHolder(CallHistoryViewHolder holder, int position) {
        CallHistoryView call = mCalls.get(position);

        holder.startedBy.setText(call.getStartedByDisplayName());
        holder.startedAt.setText(StringUtils.formatDateNumbers(call.getStartedAt()));
        // The duration is derived from both timestamps by DateUtils rather than from a stored
        // length.
        holder.duration.setText(DateUtils.getReadableDuration(call.getStartedAt(), call.getFinishedAt()));
        holder.status.setText(call.getStatus());
    }

    @Override
    public int getItemCount() {
        return mCalls.size();
    }

    /**
     * Clears and refills the list handed to the constructor instead of replacing the reference, so
     * any other holder of that list sees the new contents too.
     */
    public void swapList(List<CallHistoryView> list) {
        mCalls.clear();
        mCalls.addAll(list);
        // Redraws all rows at once, with no per-item change animations.
        notifyDataSetChanged();
    }

    /**
     * The holder binds its four text fields from the row view as soon as it is constructed.
     */
    public class CallHistoryViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.startedByTV)
        TextView startedBy;

        @BindView(R.id.startedAtTV)
        TextView startedAt;

        @BindView(R.id.durationTV)
        TextView duration;

        @BindView(R.id.statusTV)
        TextView status;

        public CallHistoryViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
