package co.eldenor.android.messenger.gallery;

/**
 * Interface for integrating callbacks for gallery item click events
 * into a gallery for handling item click events.
 */
public interface GalleryItemListener {

    /**
     * Callback for notifying the user clicked more button.
     *
     * @param conversationId The conversation id for which more button was clicked
     * @param contentSubject The conversation subject for which more button was clicked
     */
    boolean onGalleryMoreClick(Long conversationId, String contentSubject);

    /**
     * Callback for notifying the user clicked item.
     *
     * @param attachmentId The attachment id for the item that was clicked
     */
    boolean onGalleryItemClick(Long attachmentId);

    /**
     * Check whether the attachment/gallery item is currently selected.
     *
     * @param attachmentId The attachment id to check selection state
     */
    boolean isItemSelected(Long attachmentId);

    /**
     * Callback for notifying the item was selected.
     *
     * @param attachmentId The attachment id for the item to select
     */
    boolean onGalleryItemSelect(Long attachmentId);

    /**
     * Callback for notifying the item was deselected.
     *
     * @param attachmentId The attachment id for the item to deselect
     */
    boolean onGalleryItemDeselect(Long attachmentId);
}
