// Plain stand-in for the LeakCanary debug tool (a developer tool, not part of this build): nothing is installed.
package unnamed;

import android.app.Application;

public final class LeakCanaryHelper {
    private LeakCanaryHelper() {
    }

    public static void install(Application application) {
    }
}
