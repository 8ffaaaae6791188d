// Stand-in for the system UI's side of a request to add a quick-settings tile under Robolectric
// (StatusBarManager.requestAddTileService, Android 13+), which Robolectric's own shadow lacks:
// it tells a listener of the request and holds the callback until the user's answer is given,
// which it hands over on the caller's executor.
package standin;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStatusBarManager;

@Implements(StatusBarManager.class)
public class ShadowSystemUiTileRequest extends ShadowStatusBarManager {
    /** Told of each request, with the tile's component and label. */
    public static volatile Consumer<JSONObject> onRequest;
    private static Executor executor;
    private static Consumer<Integer> callback;

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon,
                                         Executor executor, Consumer<Integer> callback)
            throws JSONException {
        // Told before the request waits, so whoever sees it waiting has heard of it.
        Consumer<JSONObject> listener = onRequest;
        if (listener != null) {
            listener.accept(new JSONObject().put("component", tile.getClassName())
                    .put("label", String.valueOf(label)));
        }
        synchronized (ShadowSystemUiTileRequest.class) {
            ShadowSystemUiTileRequest.executor = executor;
            ShadowSystemUiTileRequest.callback = callback;
        }
    }

    public static synchronized boolean isWaiting() {
        return callback != null;
    }

    /** The user's answer to the waiting request; false when none waits. */
    public static synchronized boolean answer(int resultCode) {
        if (callback == null) return false;
        Consumer<Integer> waiting = callback;
        executor.execute(() -> waiting.accept(resultCode));
        executor = null;
        callback = null;
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        ShadowStatusBarManager.reset();
        executor = null;
        callback = null;
    }
}
