/*
 * mirror appends each event as one JSON line to a size-rotated file and also logs it, but only
 * while isOn reports that the switch file exists. The switch lookup is cached for a few seconds in
 * volatile static fields, which also hold the resolved directory. When a lookup finds the switch,
 * it also checks for a snapshot request and, if there is one, copies the app's internal logs
 * folder into a timestamped folder on a background daemon thread. Exceptions are caught and
 * dropped throughout, so mirroring never throws into its callers.
 */
package com.lannora.vpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Mirrors diagnostic events to a file under the app's external files directory
 * and to logcat while the {@code mirror.on} switch file exists there.
 */
final class DiagLogMirror {
    static final String LOGCAT_TAG = "BrametecDiag";

    /**
     * Maximum number of an event's characters copied into one logcat entry.
     */
    private static final int LOGCAT_LINE_LIMIT = 900;
    private static final String DIR_NAME = "diag";
    private static final String SWITCH_NAME = "mirror.on";

    // One rotated generation is kept beside the current file.
    private static final long MAX_EVENTS_BYTES = 32L * 1024 * 1024;
    private static final String EVENTS_NAME = "events-mirror.jsonl";
    private static final String PREVIOUS_EVENTS_NAME = "events-mirror.1.jsonl";
    private static final String SNAPSHOT_REQUEST_NAME = "snapshot.req";

    private static final long SWITCH_RECHECK_MS = 5000L;

    /**
     * Covers rotation and append together, so within the process a rename cannot interleave with
     * another thread's write.
     */
    private static final Object WRITE_LOCK = new Object();
    /**
     * A single daemon thread runs snapshot copies one at a time, off the caller's thread, without
     * keeping the process alive.
     */
    private static final ExecutorService SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "brametec-diag-mirror");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Cached switch state, time of the last lookup (0 means none yet) and the resolved directory,
     * written by isOn and read without a lock.
     */
    private static volatile boolean enabled = false;
    private static volatile long checkedAt = 0L;
    private static volatile File diagDir = null;

    private DiagLogMirror() {}

    static void mirror(Context context, JSONObject event) {
        if (context == null || event == null) return;
        try {
            if (!isOn(context)) return;
            // Read once into a local, since another thread's lookup may replace the field.
            File dir = diagDir;
            if (dir == null) return;
            String line = event.toString();
            appendLine(new File(dir, EVENTS_NAME), line);
            // Logcat gets the full line or a shortened summary of it.
            Log.i(LOGCAT_TAG, shorten(event, line));
        } catch (Exception ignored) {}
    }

    // The switch file is looked up at most once per SWITCH_RECHECK_MS.
    private static boolean isOn(Context context) {
        long now = System.currentTimeMillis();
        long lastCheck = checkedAt;
        // A checkedAt of 0 forces a lookup. Otherwise, after a lookup at 10000, calls up to 14999
        // reuse the cached answer and a call at 15000 looks again.
        if (now - lastCheck < SWITCH_RECHECK_MS && lastCheck != 0L) {
            return enabled;
        }
        checkedAt = now;
        File dir = resolveDir(context);
        diagDir = dir;
        // A missing directory counts as off. Snapshot requests are checked only on real lookups,
        // not on cached answers.
        boolean on = dir != null && new File(dir, SWITCH_NAME).exists();
        enabled = on;
        if (on) takeSnapshotIfRequested(context, dir);
        return on;
    }

    private static File resolveDir(Context context) {
        try {
            File external = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, which keeps
            // mirroring off until a later lookup succeeds.
            if (external == null) return null;
            File dir = new File(external, DIR_NAME);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // If mkdirs failed, anything that is not a directory yields null.
            return dir.isDirectory() ? dir : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void appendLine(File into, String line) {
        // Encoding happens outside the lock, so the lock covers only rotation and the append.
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (WRITE_LOCK) {
            try {
                rotateIfLarge(into);
                // Append mode. The file is reopened for each line and is recreated if rotation
                // just moved it away.
                try (FileOutputStream stream = new FileOutputStream(into, true)) {
                    stream.write(bytes);
                    stream.flush();
                }
            } catch (Exception ignored) {}
        }
    }

    private static void rotateIfLarge(File into) {
        // The size check runs before appending, so the file can pass 32 MiB by one line and is
        // rotated on the next write. The older generation is deleted first so the rename target is
        // free.
        if (!into.exists() || into.length() < MAX_EVENTS_BYTES) return;
        File previous = new File(into.getParentFile(), PREVIOUS_EVENTS_NAME);
        //noinspection ResultOfMethodCallIgnored
        previous.delete();
        //noinspection ResultOfMethodCallIgnored
        into.renameTo(previous);
    }

    private static String shorten(JSONObject event, String line) {
        // A 1500-character line becomes its level, event name and first 900 characters followed by
        // an ellipsis; shorter lines pass unchanged.
        if (line.length() <= LOGCAT_LINE_LIMIT) return line;
        String name = event.optString("event", "");
        String level = event.optString("level", "");
        return level + " " + name + " " + line.substring(0, LOGCAT_LINE_LIMIT) + "…";
    }

    private static void takeSnapshotIfRequested(Context context, File dir) {
        File request = new File(dir, SNAPSHOT_REQUEST_NAME);
        // The request file is removed before copying, so each request produces at most one
        // snapshot even if the copy fails.
        if (!request.exists()) return;
        //noinspection ResultOfMethodCallIgnored
        request.delete();
        File logs = new File(context.getFilesDir(), "logs");
        // The folder is named from wall-clock milliseconds, and both paths are fixed on the
        // calling thread.
        File target = new File(dir, String.format(Locale.ROOT, "snapshot-%d", System.currentTimeMillis()));
        SNAPSHOT_EXECUTOR.execute(() -> {
            try {
                copyRecursively(logs, target);
                // The log record names only the snapshot folder, not its full path.
                Log.i(LOGCAT_TAG, "{\"event\":\"diag.snapshot\",\"path\":\"" + target.getName() + "\"}");
            } catch (Exception ignored) {}
        });
    }

    private static void copyRecursively(File source, File target) throws IOException {
        // A source that does not exist, such as a logs folder never created, copies nothing.
        if (source == null || !source.exists()) return;
        if (source.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            target.mkdirs();
            File[] children = source.listFiles();
            // listFiles returns null on an I/O error, and the target folder then stays empty.
            if (children == null) return;
            for (File child : children) {
                copyRecursively(child, new File(target, child.getName()));
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // An existing target file is overwritten. An IOException stops the rest of the copy and is
        // dropped by the snapshot task.
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            output.flush();
        }
    }
}
