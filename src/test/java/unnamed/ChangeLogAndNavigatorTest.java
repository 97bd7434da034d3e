/*
 * Uses a bare Activity as host for CookieSetup.showIfNew, which returns the shown dialog or null
 * when nothing is shown. The decision rests on the changes.dialog.lastversion default preference.
 * VideoNavigator is built over a one-column cursor with no rows.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The "what's new" dialog shows once after the app's version changes, and the local playlist
 * navigator copes with an empty list of paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeLogAndNavigatorTest {
    @Test
    public void whatsNewShowsOnceAfterAnUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no stored version, as on a first install, nothing is shown.
        assertNull(CookieSetup.showIfNew(activity));
        // Storing an older version imitates an update; commit writes synchronously, so the next
        // call sees it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("changes.dialog.lastversion", "0.0.1").commit();
        Dialog dialog = CookieSetup.showIfNew(activity);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog was never dismissed, so the stored version must already be updated when the
        // dialog is shown.
        assertNull(CookieSetup.showIfNew(activity));
    }

    @Test
    public void navigatorOverNoPathsIsEmpty() {
        // The cursor has a path column and no rows.
        VideoNavigator navigator = new VideoNavigator(new MatrixCursor(new String[]{"path"}), 0);
        assertTrue(navigator.getPaths().isEmpty());
    }
}
