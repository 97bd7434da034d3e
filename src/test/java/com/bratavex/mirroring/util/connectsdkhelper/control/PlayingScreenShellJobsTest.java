package com.bratavex.mirroring.util.connectsdkhelper.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.StreamIssue;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.util.connectsdkhelper.ui.PlayingActivity;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceDescription;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import unnamed.GdprManager;

/** The playing screen's consent dialog and troubleshooting, with a Roku answered on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayingScreenShellJobsTest {
    private HttpServer tv;

    @After
    public void stopTv() {
        tv.stop(0);
    }

    private PlayingActivity playingScreen() throws Exception {
        tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tv.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tv.start();
        CastController controller = CastController.getInstance(null);
        ShadowLooper.idleMainLooper();
        DiscoveryManager manager = controller.getDiscoveryManager();
        manager.registerDeviceService(RokuService.class, CastControllerTest.FedProvider.class);
        ServiceDescription description = new ServiceDescription(RokuService.ID, "uuid-tv", "127.0.0.1");
        description.setPort(tv.getAddress().getPort());
        description.setFriendlyName("Living room");
        for (Object provider : manager.getDiscoveryProviders()) {
            if (provider instanceof CastControllerTest.FedProvider) {
                ((CastControllerTest.FedProvider) provider).report(description);
            }
        }
        ShadowLooper.idleMainLooper();
        for (ConnectableDevice device : manager.getAllDevices().values()) {
            controller.connectToDevice(device, null, true);
        }
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(PlayingActivity.class).setup().get();
    }

    private static ViewPager bannerPager(View view) {
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) return (ViewPager) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = bannerPager(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void troubleshootingBannerOpensItsFaqQuestion() throws Exception {
        PlayingActivity playing = playingScreen();
        ViewPager pager = bannerPager(playing.getWindow().getDecorView());
        String noSound = playing.getString(R.string.no_sound_message);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            for (int c = 0; c < pager.getChildCount(); c++) {
                TextView description = pager.getChildAt(c).findViewById(R.id.W);
                if (description != null && noSound.contentEquals(description.getText())) {
                    pager.getChildAt(c).findViewById(R.id.R).performClick();
                    ShadowLooper.idleMainLooper();
                    Intent faq = shadowOf(playing).getNextStartedActivity();
                    assertEquals("com.bratavex.mirroring.bigscreen.help.FAQActivity", faq.getComponent().getClassName());
                    assertEquals(StreamIssue.NO_SOUND, faq.getSerializableExtra("FAQQuestionType"));
                    return;
                }
            }
        }
        throw new AssertionError("no troubleshooting banner for no sound");
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentDialogThenAdsAndAnalyticsSetUp() throws Exception {
        GdprManager.adsInitialized = false;
        PlayingActivity playing = playingScreen();
        Dialog consent = null;
        for (int i = 0; i < 60 && !(consent instanceof MaterialDialog && consent.isShowing()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            consent = ShadowDialog.getLatestDialog();
        }
        MaterialDialog dialog = (MaterialDialog) consent;
        dialog.getCustomView().findViewById(R.id.error_reporting_allow).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // one choice left open: the dialog stays and asks for all
        assertTrue(dialog.isShowing());
        dialog.getCustomView().findViewById(R.id.personalized_ads_reporting_disallow).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        assertTrue(GdprManager.INSTANCE.isGdprConsentDone(playing));
        assertTrue(GdprManager.adsInitialized);
    }
}
