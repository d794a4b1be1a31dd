/*
 * Declares the callback through which a loader hands back the active conversations it found,
 * together with the first contact it loaded.
 */
package co.eldenor.android.messenger.conversation;

import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.view.ActiveConversationView;

import java.util.List;

public interface ExistingConversationLoaderCallback {
    void loadComplete(List<ActiveConversationView> existingConversationList, ContactModel firstLoadedContact);
}
