/*
 * Holds four values passed to its constructor (a display name, a conversation subject, a UserModel
 * and a BaseConferenceCallEvent) and returns each through a getter. No setters exist, so the
 * values never change after construction.
 */
package co.eldenor.android.messenger.call.model;

import co.eldenor.android.sdk.event.BaseConferenceCallEvent;
import co.eldenor.android.sdk.model.api.UserModel;

public class IncomingCallModel {

    private String displayName;
    private String conversationSubject;
    private UserModel userModel;
    private BaseConferenceCallEvent mCallEvent;

    /**
     * No argument is checked, so any of the four may be null, and its getter then returns null.
     */
    public IncomingCallModel(String displayName, String conversationSubject, UserModel userModel,
                             BaseConferenceCallEvent callEvent) {
        this.displayName = displayName;
        this.conversationSubject = conversationSubject;
        this.userModel = userModel;
        this.mCallEvent = callEvent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getConversationSubject() {
        return conversationSubject;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public BaseConferenceCallEvent getCallEvent() {
        return mCallEvent;
    }
}
