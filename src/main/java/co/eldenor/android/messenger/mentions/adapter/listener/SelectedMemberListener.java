/*
 * Implemented by MessageComposeComponent, which MentionsRecyclerViewAdapter calls with the tapped
 * member.
 */
package co.eldenor.android.messenger.mentions.adapter.listener;

import co.eldenor.android.sdk.model.view.ConversationMemberView;

/**
 * Told which conversation member the user picked from the mentions list.
 */
public interface SelectedMemberListener {

    void onSelectedMember(ConversationMemberView selectedMember);
}
