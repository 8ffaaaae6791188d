// Stand-in for the TUN device under Robolectric: VpnService.Builder.establish() has no device
// to create here, so it hands back a working file descriptor (a file standing in for the
// interface) and records what the builder was given, so runs can print it.
package standin;

import android.content.pm.PackageManager;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Told of each establish, with what the builder was given. */
    public static volatile Consumer<JSONObject> onEstablish;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, JSONException {
        Object config = field(realBuilder, "mConfig");
        JSONObject given = new JSONObject()
                .put("session", field(config, "session"))
                .put("mtu", field(config, "mtu"))
                .put("addresses", strings((List<?>) field(realBuilder, "mAddresses")))
                .put("routes", routes((List<?>) field(realBuilder, "mRoutes")))
                .put("dnsServers", strings((List<?>) field(config, "dnsServers")))
                .put("allowedApplications", strings((List<?>) field(config, "allowedApplications")))
                .put("disallowedApplications",
                        strings((List<?>) field(config, "disallowedApplications")));
        Consumer<JSONObject> listener = onEstablish;
        if (listener != null) listener.accept(given);
        File device = File.createTempFile("tun", ".dev");
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /** An allowed or disallowed app must be installed: asked of this device's package manager. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    private static JSONArray strings(List<?> values) {
        JSONArray out = new JSONArray();
        if (values != null) for (Object value : values) out.put(String.valueOf(value));
        return out;
    }

    /** Included routes only: an excluded route's type marks it as a throw route. */
    private static JSONObject routes(List<?> values) throws JSONException {
        JSONArray included = new JSONArray();
        JSONArray excluded = new JSONArray();
        if (values != null) {
            for (Object value : values) {
                RouteInfo route = (RouteInfo) value;
                (route.getType() == RouteInfo.RTN_UNICAST ? included : excluded)
                        .put(route.getDestination().toString());
            }
        }
        return new JSONObject().put("included", included).put("excluded", excluded);
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("VpnService.Builder has no " + name, e);
        }
    }
}
