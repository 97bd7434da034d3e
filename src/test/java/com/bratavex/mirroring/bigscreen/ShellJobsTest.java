/*
 * Exercises app-wide screens and dialogs by driving them as a user would and reading the intents,
 * dialogs and settings they produce. Screens are reached by tapping navigation-drawer items on a
 * HistoryActivity, through a StreamIssue dialog or by launching the activity directly. The next
 * screen is then built from the intent the shadow activity recorded. Dialog tests press
 * MaterialDialog action buttons and check which dialog stays showing, which error the input layout
 * shows and what intent leaves. GdprManager.adsInitialized is cleared before the consent test so
 * its final check reflects that test alone.
 */
package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.StreamIssue;
import com.bratavex.mirroring.bigscreen.about.AboutActivity;
import com.bratavex.mirroring.bigscreen.help.FAQActivity;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.intro.Intro;
import com.sollano.adsforcast.HomeMainActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unnamed.AppSettings;
import unnamed.CheckBoxDialog;
import unnamed.GdprManager;

/** The app-wide screens and dialogs: about, help, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    @Test
    public void aboutFromDrawerOpensItsLinks() {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // tapDrawerItem returns the intent the drawer tap started, which builds the about screen
        // here.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, NavDrawerJobsTest.tapDrawerItem(screen, R.id.nav_about)).setup().get();
        // The view id comes from the com.sollano.adsforcast R class, not the app's own.
        about.findViewById(com.sollano.adsforcast.R.id.m3_sys_motion_duration_short1).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The tapped entry has to open this exact address with ACTION_VIEW.
        assertEquals("https://github.com/bumptech/glide", link.getDataString());
    }

    @Test
    public void faqOpensTheQuestionOfTheIssue() {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Showing the help for a buffering issue starts the FAQ screen, which is then built from
        // that recorded intent.
        screen.getApp().showDialog(screen, StreamIssue.BUFFERING);
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Lets the RecyclerView bind and lay out its rows before they are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView questions = faq.findViewById(R.id.faq_activity_list_view);
        int open = 0;
        // Only attached children are checked, so the buffering question must be among the rows
        // laid out on screen.
        for (int i = 0; i < questions.getChildCount(); i++) {
            View row = questions.getChildAt(i);
            // A row counts as open when its answer view is visible.
            boolean expanded = row.findViewById(R.id.faq_item_list_view).getVisibility() == View.VISIBLE;
            if (expanded) {
                open++;
                assertTrue(((TextView) row.findViewById(R.id.faq_item_title)).getText().toString()
                        .equals(faq.getString(R.string.faq_question_buffering)));
            }
        }
        // Exactly one row may be open, and it must be the buffering question.
        assertEquals(1, open);
    }

    @Test
    public void feedbackRefusesEmptyTextAndMailsTheReport() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        faq.findViewById(R.id.faq_activity_still_need_help_text).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.getCustomView().findViewById(com.bratavex.android.utils.R.id.f);
        TextInputLayout layout = dialog.getCustomView().findViewById(com.bratavex.android.utils.R.id.g);
        // Sending an empty field keeps the dialog and shows the empty-report error.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(faq.getString(com.bratavex.android.utils.R.string.bug_report_empty), String.valueOf(layout.getError()));
        // An e-mail address as the only text is refused with its own error while the dialog stays
        // up.
        input.setText("me@example.org");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(faq.getString(com.bratavex.android.utils.R.string.bug_report_no_email_here), String.valueOf(layout.getError()));
        assertTrue(dialog.isShowing());
        input.setText("the video stops");
        // Real text closes the dialog and hands the report to a mail app through ACTION_SENDTO.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent mail = shadowOf(faq).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body carries the typed text after a colon, and the subject starts with the fixed
        // feedback prefix.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(": the video stops"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("FAQ Feedback for"));
    }

    @Test
    public void checkBoxDialogButtonsKeepTheirPlacesAndCodes() {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // A one-element array lets the lambdas write the result; the negative listener stores the
        // negated code, so the sign shows which listener ran.
        int[] clicked = {0};
        MaterialDialog dialog = (MaterialDialog) new CheckBoxDialog.Builder(screen).setTitle("T").setMessage("M")
                .setPositiveButton(R.string.yes_dialog_button, (d, which, checked) -> clicked[0] = which)
                .setNegativeButton(R.string.no_dialog_button, (d, which, checked) -> clicked[0] = -which)
                .setNeutralButton(R.string.close).show();
        // Each label must land on the button of the slot it was set for.
        assertEquals(screen.getString(R.string.yes_dialog_button), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(screen.getString(R.string.close), dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // BUTTON_POSITIVE is -1; a positive value here would mean the negative listener ran, since
        // it stores -which.
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }

    @Test
    public void preloadFontsIsStoredUnderTheKeyItIsReadFrom() {
        Context context = RuntimeEnvironment.getApplication();
        // Writes false and then reloads everything from preferences; reading false back shows the
        // setter and the loader use the same key.
        AppSettings.setPreloadFonts(context, false);
        AppSettings.loadSettings(context);
        assertFalse(AppSettings.isPreloadFonts());
        // isUseSafeMode must read true after loading.
        assertTrue(AppSettings.isUseSafeMode());
    }

    @Test
    public void introDoneHandsOnThroughSplashToHome() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // The intro's root layout: child 0 is the ViewPager and child 1 the button bar.
        ViewGroup root = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        ((androidx.viewpager.widget.ViewPager) root.getChildAt(0)).setCurrentItem(5);
        ViewGroup bar = (ViewGroup) root.getChildAt(1);
        // The done button is the last child of the bar.
        Button done = (Button) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        // The intro must both finish and start SplashActivity; the splash then forwards to the
        // home screen.
        assertTrue(intro.isFinishing());
        Intent splash = shadowOf(intro).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity start = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(HomeMainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentDialogThenAdsAndAnalyticsSetUp() {
        GdprManager.adsInitialized = false;
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        Dialog consent = null;
        // Polls for up to 60 rounds of 100 ms of looper time, because the consent dialog may
        // appear only after posted work runs.
        for (int i = 0; i < 60 && !(consent instanceof MaterialDialog && consent.isShowing()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            consent = ShadowDialog.getLatestDialog();
        }
        MaterialDialog dialog = (MaterialDialog) consent;
        // Answers only the error-reporting question and leaves the personalized-ads question open.
        dialog.getCustomView().findViewById(R.id.error_reporting_allow).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // one choice left open: the dialog stays and asks for all
        assertTrue(dialog.isShowing());
        dialog.getCustomView().findViewById(R.id.personalized_ads_reporting_disallow).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Runs what the closing dialog posted before consent and ads state are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(GdprManager.INSTANCE.isGdprConsentDone(screen));
        assertTrue(GdprManager.adsInitialized);
    }
}
