package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.StreamIssue;
import com.bratavex.mirroring.bigscreen.about.AboutActivity;
import com.bratavex.mirroring.bigscreen.help.FAQActivity;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app-wide screens and dialogs: about, help, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    @Test
    public void aboutFromDrawerOpensItsLinks() {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, NavDrawerJobsTest.tapDrawerItem(screen, R.id.nav_about)).setup().get();
        about.findViewById(com.sollano.adsforcast.R.id.m3_sys_motion_duration_short1).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://github.com/bumptech/glide", link.getDataString());
    }

    @Test
    public void faqOpensTheQuestionOfTheIssue() {
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        screen.getApp().showDialog(screen, StreamIssue.BUFFERING);
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView questions = faq.findViewById(R.id.faq_activity_list_view);
        int open = 0;
        for (int i = 0; i < questions.getChildCount(); i++) {
            View row = questions.getChildAt(i);
            boolean expanded = row.findViewById(R.id.faq_item_list_view).getVisibility() == View.VISIBLE;
            if (expanded) {
                open++;
                assertTrue(((TextView) row.findViewById(R.id.faq_item_title)).getText().toString()
                        .equals(faq.getString(R.string.faq_question_buffering)));
            }
        }
        assertEquals(1, open);
    }

    @Test
    public void feedbackRefusesEmptyTextAndMailsTheReport() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        faq.findViewById(R.id.faq_activity_still_need_help_text).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.getCustomView().findViewById(com.bratavex.android.utils.R.id.f);
        TextInputLayout layout = dialog.getCustomView().findViewById(com.bratavex.android.utils.R.id.g);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(faq.getString(com.bratavex.android.utils.R.string.bug_report_empty), String.valueOf(layout.getError()));
        input.setText("me@example.org");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(faq.getString(com.bratavex.android.utils.R.string.bug_report_no_email_here), String.valueOf(layout.getError()));
        assertTrue(dialog.isShowing());
        input.setText("the video stops");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent mail = shadowOf(faq).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(": the video stops"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("FAQ Feedback for"));
    }
}
