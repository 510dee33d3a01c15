/*
 * Holds attachment metadata parsed from JSON and maps it to a file in the download directory. The
 * stored name is the id plus the lower-cased extension from the display name, unless the id
 * already contains a dot, and the resulting path is checked to lie inside that directory. exists()
 * also compares the file's length with the declared size by default.
 */
package jallemex.netpower.no.jallemex.model;

import android.view.View;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import jallemex.netpower.no.jallemex.util.AppSettings;

public class Attachment {
    public String id;
    public String attachmentId;
    public String name;
    public String mimeType;
    public int size;
    public String messageId;
    public boolean isAlreadyAttached;
    public View view;

    public static Attachment createFromDictionary(JSONObject attachmentJson) {
        Attachment a = new Attachment();
        // optString and optInt give "" and 0 for missing keys; attachmentId, messageId and
        // isAlreadyAttached are not set here.
        a.id = attachmentJson.optString("id");
        a.name = attachmentJson.optString("name");
        a.mimeType = attachmentJson.optString("mimeType");
        a.size = attachmentJson.optInt("size");
        return a;
    }

    public boolean exists() {
        return exists(true);
    }

    public boolean exists(boolean compareSize) {
        File file = new File(getStoredPath());
        // With compareSize, a partly written file whose length differs from size counts as
        // missing.
        return file.exists() && (!compareSize || file.length() == size);
    }

    public String getStoredPath() {
        String ext = null;
        // For example, name "Report.PDF" with id "abc" gives "abc.pdf", while id "abc.txt" keeps
        // no added extension.
        if (name != null && name.length() != 0 && name.contains(".")) {
            ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        }

        if (ext != null && id.contains(".")) {
            ext = null;
        }
        String baseDir = AppSettings.getDownloadDirPath() + File.separator;
        String path = baseDir
                +  id
                + ((ext == null || ext.length() == 0) ? "" : '.' + ext);
        requireInsideDir(baseDir, path);
        return path;
    }

    /**
     * Canonical paths resolve ".." segments and links, so an id such as "../x" fails here; the
     * trailing separator stops a sibling like "dl2" matching base "dl". An IOException is rethrown
     * as IllegalStateException.
     */
    private static void requireInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!new File(path).getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Attachment path is outside the download directory");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
