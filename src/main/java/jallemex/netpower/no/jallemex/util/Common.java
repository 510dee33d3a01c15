/*
 * Shows OK-only alerts built from string resources. It also turns a content URI the user picked
 * into a file of the same name in the data folder, streaming the bytes across in 64 KB chunks.
 */
package jallemex.netpower.no.jallemex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jallemex.netpower.no.jallemex.R;

public class Common {

    public static void showAlertWithOkButtonAndTitleKey(Activity activity, int titleId, int messageId) {
        // A null listener makes OK only dismiss the dialog.
        showAlertWithOkButtonAndTitleKey(activity, titleId, messageId, null);
    }

    public static void showAlertWithOkButtonAndTitleKey(Activity activity, int titleId, int messageId, DialogInterface.OnClickListener onOk) {
        // show needs the UI thread; failedToConnectToServer in BaseFragment calls this through
        // runOnUiThread.
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.Ok, onOk)
                .show();
    }

    /**
     * Copies the picked content into the data folder under its display name. Returns the copy's
     * path, or null when the content can't be read.
     */
    public static String processPickFile(Activity activity, Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }

        String name = uri.getLastPathSegment();
        // query may return null; try-with-resources skips closing a null cursor, and the check
        // below covers it.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        if (name == null) {
            return null;
        }

        // Only the name's last element, so a name with folders stays in the data folder
        File file = new File(AppSettings.getDataDirPath(), new File(name).getName());
        // FileOutputStream truncates an existing file, so picking a file with the same name again
        // replaces the earlier copy.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // Only the count just read is written, since the last chunk usually fills part of
                // the buffer.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
