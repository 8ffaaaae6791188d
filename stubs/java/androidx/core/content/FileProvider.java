// Stand-in for androidx.core.content.FileProvider: shares files under the app's cache dir as
// content://<authority>/cache/<relative path> Uris and serves them read-only through openFile.
// Only the "cache" root (<cache-path> in res/xml/file_paths.xml) is supported.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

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

    /** Maps a Uri from getUriForFile back to its file, or null if it is not under the cache dir. */
    private File fileForUri(Uri uri) throws IOException {
        Context context = getContext();
        List<String> segments = uri.getPathSegments();
        if (context == null || segments.size() < 2 || !CACHE_ROOT.equals(segments.get(0))) {
            return null;
        }
        File base = context.getCacheDir().getCanonicalFile();
        File file = base;
        for (String segment : segments.subList(1, segments.size())) {
            file = new File(file, segment);
        }
        file = file.getCanonicalFile();
        return file.getPath().startsWith(base.getPath() + File.separator) ? file : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new SecurityException("Only read access is granted: " + mode);
        }
        File file;
        try {
            file = fileForUri(uri);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (file == null) {
            throw new FileNotFoundException("No shared file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) return type;
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
