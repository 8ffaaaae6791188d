// Stand-in for the system's side of a quick-settings tile under Robolectric: a tile that
// collapses the panel to open an activity through a PendingIntent (API 34+) has it sent, as the
// system UI would. Robolectric's own shadow covers only the Intent form.
package standin;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowSystemTileService extends ShadowTileService {

    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent)
            throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
