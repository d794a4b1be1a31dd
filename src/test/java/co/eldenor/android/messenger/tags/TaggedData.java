/*
 * Helpers shared by the tag screen tests. They create a conversation with a freshly created peer,
 * attach a label through TagOperations as the app's screen does, and tap the list row that holds a
 * given view.
 */
package co.eldenor.android.messenger.tags;

import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.operation.TagOperations;

/** Conversations and labels for the tag screens, made as the app makes them. */
public final class TaggedData {

    private TaggedData() {
    }

    /** A conversation of the user with a new account `peer`, with one message; its local id. */
    public static long conversation(SdkContext user, String peer, String subject) throws Exception {
        AppTestSupport.createUser(peer, "secret-1");
        // The peer account is created first, so addContact can add it. The new conversation with
        // that contact has one "Hello" message.
        return AppTestSupport.startConversation(subject, "Hello", AppTestSupport.addContact(user, peer));
    }

    /** Labels the item as the conversation tags screen's "add label" does. */
    public static void label(SdkContext user, String label, String itemKey, long itemId) {
        TagGroupModel group = new TagGroupModel();
        group.setValue(label);
        group.setType("label");
        // The label text goes into value with type "label". The item is named by a key and its
        // local id, for example "conversation_id" and the id returned by conversation.
        TagOperations.create(user, group, itemKey, itemId);
    }

    /** Taps the list row that holds the view. */
    public static void tap(View inRow) {
        View row = inRow;
        ViewParent parent = row.getParent();
        // Climbs the parent chain to the direct child of the RecyclerView, which is the row that
        // takes the click. The view must sit inside a RecyclerView row.
        while (!(parent instanceof RecyclerView)) {
            row = (View) parent;
            parent = row.getParent();
        }
        row.performClick();
    }
}
