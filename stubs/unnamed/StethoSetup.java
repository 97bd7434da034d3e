// Plain stand-in for the Stetho debug bridge (a developer tool, not part of this build): nothing is set up.
package unnamed;

import android.app.Application;

public final class StethoSetup {
    private StethoSetup() {
    }

    public static void init(Application application) {
    }
}
