/*
 * Checks that AppSettings values written through its setters are read back after loadSettings. It
 * also checks that the theme preference maps to ThemeMode and to the night mode of
 * AppCompatDelegate. TestHost.install runs before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.ThemeMode;
import com.bratavex.mirroring.util.connectsdkhelper.ui.AutoStartMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Context ctx;

    @Before
    public void setUp() {
        TestHost.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedValuesAreReadBack() {
        AppSettings.setPreferTvApp(ctx, AutoStartMode.NEVER);
        AppSettings.setDefaultPlayerMode(ctx, 2);
        // The setters store the values; the getters below return what loadSettings read back.
        AppSettings.loadSettings(ctx);

        assertEquals(AutoStartMode.NEVER, AppSettings.getPreferTvApp());
        assertEquals(2, AppSettings.getDefaultPlayerMode());
    }

    @Test
    public void themeSettingMapsToThemeMode() {
        AppSettings.setAppMode(ctx, ThemeMode.DARK);
        // setAppMode also applies the night mode globally: DARK gives MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The raw stored value "2" reads as LIGHT, while an unrecognised value such as "x" falls
        // back to SYSTEM.
        AppSettings.putStringPref(ctx, ctx.getString(R.string.pref_theme), "2");
        assertEquals(ThemeMode.LIGHT, AppSettings.getAppMode());
        AppSettings.putStringPref(ctx, ctx.getString(R.string.pref_theme), "x");
        assertEquals(ThemeMode.SYSTEM, AppSettings.getAppMode());
    }
}
