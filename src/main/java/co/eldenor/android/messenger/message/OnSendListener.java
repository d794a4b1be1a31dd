/*
 * Gets the draft as a MessageModel; the boolean result is the only feedback the composer receives.
 */
package co.eldenor.android.messenger.message;

import co.eldenor.android.sdk.model.api.MessageModel;

/**
 * Takes over sending from the message composer. Returns true when the draft was sent, so the
 * composer can clear it.
 */
public interface OnSendListener {

    boolean onSend(MessageModel draftMessage);
}
