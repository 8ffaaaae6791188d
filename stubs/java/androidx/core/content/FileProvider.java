// Stand-in for androidx.core.content.FileProvider: names files under the app's cache dir as
// content://<authority>/cache/<relative path> Uris. Only the "cache" root (<cache-path> in
// res/xml/file_paths.xml) is supported.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String CACHE_ROOT = "cache";

    public static Uri getUriForFile(Context context, String authority, File file) {
        if (authority == null || authority.isEmpty()) {
            throw new IllegalArgumentException("Missing authority");
        }
        String base;
        String path;
        try {
            base = context.getCacheDir().getCanonicalPath();
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
        if (!path.startsWith(base + File.separator)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        Uri.Builder b = new Uri.Builder().scheme("content").authority(authority).appendPath(CACHE_ROOT);
        for (String segment : path.substring(base.length() + 1).split(File.separator)) {
            b.appendPath(segment);
        }
        return b.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null here, while the library's FileProvider throws UnsupportedOperationException
        // for insert and update.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0 in this stub; the library's FileProvider deletes the file and returns 1 when it
        // was removed.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
