/*
 * Builds the cast server as a FlavorHelperImpl, initialised before it is returned as the
 * WebCastController; warmUp does nothing.
 */
package unnamed;

import android.content.Context;

import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;

public class CastServerFactory {

    public static WebCastController createServer(WebVideoCasterApplication application) {
        FlavorHelperImpl flavorHelper = new FlavorHelperImpl(application);
        flavorHelper.init();
        return flavorHelper;
    }

    public static void warmUp(Context context) {
    }
}
