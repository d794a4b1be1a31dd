/*
 * Loader IDs for tag queries, all distinct (1, 2, 4, 6) so loaders do not collide, plus the ID
 * keys for tagging conversations, messages and attachments.
 */
package co.eldenor.android.sdk.constants;

public class TagConstants {

    public static final int LOADER_ID_TAG_GROUP_GET_ALL = 1;
    public static final int LOADER_ID_SELECTED_TAGS_FOR_CONVO = 2;
    public static final int LOADER_ID_SELECTED_TAGS_FOR_MESSAGE = 4;
    public static final int LOADER_ID_SELECTED_TAGS_FOR_ATTACHMENT = 6;

    public static final String TAG_ITEM_CONVERSATION = "conversation_id";
    public static final String TAG_ITEM_MESSAGE = "message_id";
    public static final String TAG_ITEM_ATTACHMENT = "attachment_id";
}
