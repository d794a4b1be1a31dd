/*
 * Lets the message list swap the map after the click handler is built. The handler asks the holder
 * on every lookup, so it always reads the map set last.
 */
package co.eldenor.android.messenger.message;

import co.eldenor.android.sdk.model.view.ConversationAttachmentView;

import java.util.List;
import java.util.Map;

/**
 * Holds the attachments of the loaded messages, by message id, for the message list and its
 * attachment click handler.
 */
public class AttachmentMapHolder {

    private Map<Long, List<ConversationAttachmentView>> mAttachmentMap;

    /**
     * The map is kept by reference, not copied.
     */
    public void setAttachmentMap(Map<Long, List<ConversationAttachmentView>> attachmentMap) {
        mAttachmentMap = attachmentMap;
    }

    /**
     * Null when no map is set or the message has no entry.
     */
    public List<ConversationAttachmentView> getAttachmentsForMessage(long messageId) {
        // messageId is boxed to Long for the lookup, so the map's keys must be Long.
        return mAttachmentMap == null ? null : mAttachmentMap.get(messageId);
    }
}
