/*
 * Robolectric test that an entry created with AttachmentProvider.createEntry can be read back
 * through the app's ContentResolver under its id. It checks the entry's MIME type and its
 * OpenableColumns name and size. A content URI with a different id gets no type and no cursor.
 */
package co.eldenor.android.messenger.provider.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import co.eldenor.android.sdk.model.api.MessageAttachmentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A decrypted attachment handed to a viewer app (AttachmentClickHandler): the provider serves the
 * latest entry under its attachment id, and nothing under any other id.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentProviderTest {

    @Test
    public void viewerReadsTheAttachmentHandedToIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MessageAttachmentModel attachment = new MessageAttachmentModel();
        // The ref starts with 42, and the test then looks the entry up under /42.
        attachment.setRef("42:message_attachments:0");
        attachment.setFileNamePlain("minutes.txt");
        attachment.setContentType("text/plain");
        // createEntry reports success with true. The content is the UTF-8 encoding of the
        // sentence.
        assertTrue(AttachmentProvider.createEntry(context, attachment,
                "Minutes of the meeting".getBytes(StandardCharsets.UTF_8)));

        ContentResolver viewer = context.getContentResolver();
        Uri uri = Uri.parse("content://" + AttachmentProvider.AUTHORITY + "/42");
        assertEquals("text/plain", viewer.getType(uri));
        // try-with-resources closes the cursor even when an assertion inside it fails.
        try (Cursor c = viewer.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("minutes.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // 22 is the UTF-8 byte length of "Minutes of the meeting": 7 + 1 + 2 + 1 + 3 + 1 + 7.
            assertEquals(22, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        Uri other = Uri.parse("content://" + AttachmentProvider.AUTHORITY + "/41");
        assertNull(viewer.getType(other));
        // For an unknown id the query gives null rather than an empty cursor.
        assertNull(viewer.query(other, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null));
    }
}
