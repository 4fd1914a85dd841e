/*
 * Checks that AttachmentFactory turns a file URI into a FileAttachment and a content URI into a
 * ContentAttachment, and reads each one's bytes back. Other schemes and null are rejected:
 * createAttachmentOrNull returns null, and createAttachment throws UnknownAttachmentTypeException.
 */
package com.sylaza.beluga.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.sylaza.beluga.testing.BelugaTestSupport;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentFactoryTest {
    @Test
    public void contentAndFileUrisAreAttachmentsOthersAreNot() throws Exception {
        AttachmentFactory factory = BelugaTestSupport.get(AttachmentFactory.class);

        // A real temporary file with exactly three bytes, so reading the attachment back must
        // yield a length of 3.
        File file = File.createTempFile("attach", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        Attachment fromFile = factory.createAttachment(Uri.fromFile(file));
        assertTrue(fromFile instanceof FileAttachment);
        assertEquals(3, ByteStreams.toByteArray(fromFile.getInputSupplier().getInput()).length);

        Uri content = Uri.parse("content://media/external/images/media/3");
        // Robolectric's content resolver holds no data of its own. Registering a two-byte stream
        // under the URI gives the ContentAttachment something to read.
        shadowOf(BelugaTestSupport.app().getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream(new byte[] {4, 5}));
        Attachment fromContent = factory.createAttachmentOrNull(content);
        assertTrue(fromContent instanceof ContentAttachment);
        assertEquals(2, ByteStreams.toByteArray(fromContent.getInputStream()).length);

        // An http URI is neither a file nor a content URI, so it must not become an attachment.
        Uri web = Uri.parse("http://www.podservice.example/a.jpg");
        assertNull(factory.createAttachmentOrNull(web));
        assertNull(factory.createAttachmentOrNull(null));
        // The throwing variant must raise UnknownAttachmentTypeException for the same URI. fail()
        // catches the case where it returns quietly instead.
        try {
            factory.createAttachment(web);
            fail();
        } catch (UnknownAttachmentTypeException expected) {
        }
    }
}
