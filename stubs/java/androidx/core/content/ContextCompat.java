// Stand-in for androidx.core.content.ContextCompat: only registerReceiver with export flags,
// handed straight to the API 33+ Context.registerReceiver(receiver, filter, flags).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ContextCompat {
    /** Same value as Context.RECEIVER_NOT_EXPORTED. */
    public static final int RECEIVER_NOT_EXPORTED = 4;

    protected ContextCompat() {}

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
