/*
 * Logs in two users, has the second create and upload a 16x16 avatar, start a conversation with
 * the first and sync, then starts the first user's sync work and polls the local avatar table. It
 * passes once exactly one of the first user's avatar rows has its content bytes.
 */
package co.eldenor.android.sdk.service;

import android.graphics.Bitmap;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.operation.AvatarOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;

/**
 * The profile picture of someone who writes to the user arrives with the user's sync, and the
 * sync's follow-up work downloads its content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class AvatarTransferServiceTest {

    @Test
    public void writersAvatarIsDownloaded() throws Exception {
        SdkContext ann = AppTestSupport.logInNewUser("face-ann", "secret-1");
        SdkContext ben = AppTestSupport.logInAnotherNewUser("face-ben", "secret-1");
        // Ben picks a profile picture (as CreateAvatarOperation and UploadAvatarOperation do)
        AvatarModel avatar = AvatarOperations.create(ben, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888),
                "image/jpeg");
        // The upload runs through AppTestSupport.onBackground and must give a non-null result
        // before the conversation is started.
        assertNotNull(AppTestSupport.onBackground(() -> AvatarOperations.upload(ben, avatar.getLocalId(), true)));
        // addContact's result is passed straight to startConversation, so the conversation is
        // Ben's with Ann. Ben's sync comes after both the upload and the conversation, so Ann's
        // sync, started next, has them to fetch.
        AppTestSupport.startConversation("Hello", "Hi Ann", AppTestSupport.addContact(ben, "face-ann"));
        AppTestSupport.sync(ben);

        // Ann's sync, as the app starts it (e.g. on reconnecting)
        SdkServiceLauncher.startUserSyncWork(RuntimeEnvironment.getApplication(), ann.getUserId());

        // Counts only rows under Ann's user id whose content_bytes column is filled. An avatar row
        // synced without its image does not pass, and one row is expected since Ben uploaded a
        // single avatar.
        AppTestSupport.waitUntil("Ben's avatar downloaded for Ann", () -> EldeNorOrm.avatarModelAccess()
                .getAll(ann.getUserId(), null, "content_bytes IS NOT NULL", null, null, false).size() == 1);
    }
}
