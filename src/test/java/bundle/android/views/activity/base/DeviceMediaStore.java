/*
 * Registers itself as the provider for the MediaStore authority and keeps pictures as a list of
 * files whose Uris are their 1-based positions under the external images Uri. addPicture and the
 * "scan_file" call append a file and return its Uri, while fileOf and query map a Uri back to its
 * file through its last path segment. insert, delete and update change nothing. All state lives in
 * the one instance install returns, so a test must keep that instance to add or find pictures.
 */
package bundle.android.views.activity.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's media store: its pictures, each a content Uri whose DATA column is its file.
 * The system has a file that an app hands the camera scanned into it, and gives the camera the
 * picture's Uri instead.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * A picture's position is its identity: index i is Uri segment i+1, and nothing is ever
     * removed, so every Uri handed out keeps pointing at its file.
     */
    private final List<File> pictures = new ArrayList<File>();

    /** Puts the device's media store in place; its gallery starts empty. */
    public static DeviceMediaStore install() {
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds the picture to the gallery; the Uri the gallery hands out for it. */
    public Uri addPicture(File file) {
        pictures.add(file);
        // The size after adding is the new picture's number, so the first picture gets segment 1
        // and the second gets segment 2.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(pictures.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            // The file path arrives as arg and the new Uri goes back under EXTRA_STREAM; any other
            // method name gets an empty Bundle.
            out.putParcelable(Intent.EXTRA_STREAM, addPicture(new File(arg)));
        }
        return out;
    }

    /** The file of the picture with that Uri, where a camera writes it. */
    public File fileOf(Uri uri) {
        // Segment 1 maps to index 0; an out-of-range or non-numeric segment throws here, unlike in
        // query.
        return pictures.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        // Uses the same mapping as fileOf, but an unknown number gives an empty cursor that still
        // has the DATA column; a non-numeric segment still throws NumberFormatException.
        int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
        if (index >= 0 && index < pictures.size()) {
            cursor.addRow(new Object[] {pictures.get(index).getAbsolutePath()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports image/png, whatever its file holds.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
