/*
 * Backs a Quick Settings tile that shows and toggles the VPN using a status string read from
 * preferences returned by SecurePrefs. When the tile starts listening, and after a disconnect tap,
 * refreshTile reads that status and draws the tile as active or inactive. A tap while the status
 * is active sends a disconnect command to NexusVpnService with the stored session id, attempt id
 * and generation. A tap while inactive asks the service to recover a stored validated target. In
 * either branch, MainActivity is opened when the tile cannot act on its own; this class only reads
 * the preference keys and never writes them.
 */
package com.lannora.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.UUID;

@TargetApi(24)
public class VpnQuickTileService extends TileService {
    private static final String KEY_STATUS = "status";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_ATTEMPT_ID = "attemptId";
    private static final String KEY_NATIVE_GENERATION = "nativeGeneration";

    /**
     * Connecting and disconnecting count as active, so a tap during either state sends a
     * disconnect instead of a recover; any other value, including null and the "disconnected"
     * default, counts as inactive.
     */
    static boolean isActiveServiceStatus(String status) {
        return "connected".equals(status)
            || "connecting".equals(status)
            || "disconnecting".equals(status);
    }

    @SuppressLint("StartActivityAndCollapseDeprecated")
    private void launchApp() {
        try {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
            // brings an existing MainActivity forward instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android 14 the call takes a PendingIntent, so the intent is wrapped as an
            // immutable one; older versions take the Intent directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(i);
            }
        } catch (Exception e) { /* ignore */ }
    }

    private SharedPreferences prefs() {
        return SecurePrefs.get(getApplicationContext());
    }

    private void refreshTile() {
        try {
            final SharedPreferences p = prefs();
            boolean active = isActiveServiceStatus(p.getString(KEY_STATUS, "disconnected"));
            setTileState(active);
        } catch (Exception ignored) {}
    }

    private void setTileState(boolean active) {
        Tile tile = getQsTile();
        // getQsTile returns null while the tile is not bound, and in that case nothing is drawn.
        if (tile == null) return;
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_tile_shield));
        tile.setLabel(getString(R.string.qs_tile_label));
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(getString(active ? R.string.qs_tile_subtitle_on : R.string.qs_tile_subtitle_off));
        }
        // None of the changes above show until updateTile is called.
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        try {
            SharedPreferences p = prefs();
            String status = p.getString(KEY_STATUS, "disconnected");
            if (isActiveServiceStatus(status)) {
                String sessionId = p.getString(KEY_SESSION_ID, "");
                String attemptId = p.getString(KEY_ATTEMPT_ID, "");
                // A negative stored generation is clamped to 0, which then fails the positive
                // check below.
                long generation = Math.max(0L, p.getLong(KEY_NATIVE_GENERATION, 0L));
                // Disconnect is sent only with a non-blank session id, a non-blank attempt id and
                // a positive generation; for example, status "connected" with an empty attemptId
                // opens the app instead.
                if (!sessionId.trim().isEmpty() && !attemptId.trim().isEmpty() && generation > 0L) {
                    Intent intent = new Intent(getApplicationContext(), NexusVpnService.class);
                    intent.setAction("com.lannora.vpn.ACTION_DISCONNECT");
                    intent.putExtra("sessionId", sessionId);
                    intent.putExtra("attemptId", attemptId);
                    intent.putExtra("nativeGeneration", generation);
                    // Each tap gets its own id, such as "tile-disconnect-7-" followed by a random
                    // UUID, even when the generation repeats.
                    intent.putExtra("commandId", "tile-disconnect-" + generation + "-" + UUID.randomUUID());
                    intent.putExtra("commandSource", "tile");
                    intent.putExtra("invalidateRecovery", true);
                    getApplicationContext().startService(intent);
                    // Redraws from the status as stored at this moment.
                    refreshTile();
                } else {
                    launchApp();
                }
                return;
            }

            // Try in-tile recovery. If VPN permission is needed or no recovery target
            // exists, the app activity is opened instead.
            long now = System.currentTimeMillis();
            // Recovery runs only when an eligible record exists for the current time and this
            // build's version code, and VPN permission is already granted, which is when
            // VpnService.prepare returns null.
            if (ValidatedRecoveryStore.loadEligible(p, now, BuildConfig.VERSION_CODE) == null
                    || VpnService.prepare(getApplicationContext()) != null) {
                launchApp();
                return;
            }
            Intent intent = new Intent(getApplicationContext(), NexusVpnService.class);
            intent.setAction("com.lannora.vpn.ACTION_RECOVER_VALIDATED");
            intent.putExtra("commandId",
                "tile-recover-" + UUID.randomUUID());
            intent.putExtra("commandSource", "tile");
            // From Android 8 a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(intent);
            } else {
                getApplicationContext().startService(intent);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Syncs the tile with the stored status each time it becomes visible.
        refreshTile();
    }
}
