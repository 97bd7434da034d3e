/*
 * A CastController.ConnectCallback that holds a name, an ExtraInfoMediaInfo target and an enabled
 * flag, each passed to the constructor and read back through the getters.
 */
package unnamed;

import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

public class ConnectPendingAction extends CastController.ConnectCallback {
    /**
     * Not final, but only the constructor assigns target and enabled.
     */
    private ExtraInfoMediaInfo target;
    private final String name;
    private boolean enabled;
    public ExtraInfoMediaInfo getTarget() {
        // This is null when the constructor was given a null target.
        return target;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
    /**
     * target and enabled end up holding the arguments. The earlier assignments are overwritten.
     */
    public ConnectPendingAction(String name, ExtraInfoMediaInfo target, boolean enabled) {
        this.target = null;
        this.enabled = AppSettings.isKeepPlayingInBackground();
        this.target = target;
        this.enabled = enabled;
        this.name = name;
    }
}
