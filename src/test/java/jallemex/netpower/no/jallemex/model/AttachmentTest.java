/*
 * Checks how an Attachment built from the server's JSON, or by the attachment helper, is mapped to
 * a path under AppSettings.getDownloadDirPath() and how it reports whether that file is on disk.
 * Each test compares getStoredPath() with the download folder plus File.separator plus the
 * expected file name.
 */
package jallemex.netpower.no.jallemex.model;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import jallemex.netpower.no.jallemex.AppTestBase;
import jallemex.netpower.no.jallemex.util.AppSettings;

public class AttachmentTest extends AppTestBase {

    /**
     * Sets only id and name and leaves every other field at its default, so the path rules can be
     * tested without size or mime type.
     */
    private static Attachment attachment(String id, String name) {
        Attachment attachment = new Attachment();
        attachment.id = id;
        attachment.name = name;
        return attachment;
    }

    @Test
    public void attachmentFromTheServersJsonIsStoredInTheDownloadFolder() throws Exception {
        Attachment attachment = Attachment.createFromDictionary(
                new JSONObject("{\"id\":\"7\",\"name\":\"Report.PDF\",\"mimeType\":\"application/pdf\",\"size\":4}"));
        assertEquals("application/pdf", attachment.mimeType);
        String path = attachment.getStoredPath();
        // The stored name here is the id plus the name's extension in lower case: id "7" with name
        // "Report.PDF" gives "7.pdf".
        assertEquals(AppSettings.getDownloadDirPath() + File.separator + "7.pdf", path);

        assertFalse(attachment.exists());
        // Creates the folders so that the Files.write below has a parent directory to write into.
        AppSettings.createFolderStucture();
        Files.write(new File(path).toPath(), new byte[]{1, 2});
        // A 2-byte file fails exists() against the declared size of 4 but passes exists(false).
        // Rewriting it with 4 bytes then makes exists() true.
        assertFalse(attachment.exists());
        assertTrue(attachment.exists(false));
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
        assertTrue(attachment.exists());
    }

    @Test
    public void storedPathExtensionRule() {
        String folder = AppSettings.getDownloadDirPath() + File.separator;
        // An id that already has an extension is kept as it is, and the name's ".pdf" is not
        // added.
        assertEquals(folder + "7.ics", attachment("7.ics", "invite.pdf").getStoredPath());
        // With no name, a name without a dot, or a name ending in a dot, the path is the bare id.
        assertEquals(folder + "7", attachment("7", null).getStoredPath());
        assertEquals(folder + "7", attachment("7", "README").getStoredPath());
        assertEquals(folder + "7", attachment("7", "notes.").getStoredPath());
    }

    @Test
    public void idsLeavingTheDownloadFolderAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> attachment("../secret", "a.txt").getStoredPath());
        // A sibling folder whose name only starts with the download folder's name, such as
        // "<folder>2", is also refused. A plain string-prefix check would therefore fail this
        // test.
        String sibling = "../" + new File(AppSettings.getDownloadDirPath()).getName() + "2/x";
        assertThrows(IllegalArgumentException.class, () -> attachment(sibling, null).getStoredPath());
        // A ".." that still resolves inside the folder is accepted and kept unnormalised in the
        // returned path.
        assertEquals(AppSettings.getDownloadDirPath() + File.separator + "a/../b", attachment("a/../b", null).getStoredPath());
    }
}
