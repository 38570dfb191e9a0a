/*
 * Serves files from the cache "share" directory through content URIs built by uri, where the
 * encoded file name is the last path segment. fileFor maps a URI back to a file, rejecting names
 * that Shell.safe refuses and paths that are not existing files. openFile and query both rely on
 * it, and insert, update and delete change nothing.
 */
package com.lorvabex.parallax;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves files from the app's cache "share" directory, read-only,
    with names checked before they are resolved. */
public final class ShareProvider extends ContentProvider {
    static final String AUTH = "com.example.parallax.share";

    /**
     * The name is URI-encoded, and getLastPathSegment decodes it again in fileFor.
     */
    static Uri uri(File f) {
        return Uri.parse("content://" + AUTH + "/" + Uri.encode(f.getName()));
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A missing segment or a name refused by Shell.safe is reported as a missing file.
        if (name == null || !Shell.safe(name)) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "share"), name);
        // Directories and absent files are rejected the same way.
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(
                fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s,
                                  String[] a, String o) {
        try {
            File f = fileFor(uri);
            MatrixCursor c = new MatrixCursor(
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // The type comes only from the name: ".png" gives image/png, and any other name, even an
        // unknown one, gives image/jpeg.
        return n != null && n.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Write operations are accepted but change nothing.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
