/*
 * Builds the help screen: a list of FAQ questions, each with a nested list of answer lines that
 * opens or closes when its title or arrow is tapped. onCreate reads an optional StreamIssue from
 * the launching intent and passes it to buildQuestions, which flags the matching question as
 * expanded. QuestionAdapter sees that flag on its first bind, opens the row, scrolls the outer
 * NestedScrollView to it, then clears the flag. Answer lines reach the screen through
 * StringListAdapter and TextViewHolder. A link at the bottom opens a bug report dialog, and the
 * remaining overrides give NavDrawerActivity this screen's layout and view ids.
 */
package com.bratavex.mirroring.bigscreen.help;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavex.android.utils.StreamIssue;
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout;
import com.bratavex.mirroring.bigscreen.NavDrawerActivity;
import com.bratavex.mirroring.bigscreen.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BugReportDialog;
import unnamed.FaqQuestion;
import unnamed.UiUtils;

/**
 * A navigation-drawer screen whose content is the FAQ list; the drawer's help entry is marked as
 * selected while the screen is showing.
 */
public class FAQActivity extends NavDrawerActivity {

    private RecyclerView recyclerView;
    private NestedScrollView scrollView;

    /**
     * These four are assigned inside buildQuestions rather than in a constructor, so every call to
     * buildQuestions replaces them with new objects.
     */
    private FaqQuestion videoScanItem;
    private FaqQuestion formatItem;
    private FaqQuestion videoFailedItem;
    private FaqQuestion error500Item;

    /**
     * Creates the questions in their display order, filling in the app name, the streaming device
     * label and the current media title where the strings take arguments. At most one question
     * comes back flagged as expanded. The caller must not pass null, because a switch on a null
     * enum throws a NullPointerException.
     */
    @NonNull
    private List<FaqQuestion> buildQuestions(StreamIssue streamIssue) {
        List<FaqQuestion> items = new ArrayList<>();

        // Read once here and reused as a format argument by several answers and by the subtitles
        // question.
        String streamingDeviceLabel = getString(R.string.streaming_device);

        FaqQuestion videoErrorMessage = new FaqQuestion(
                getString(R.string.question_video_error),
                getString(R.string.answer_video_error_0),
                getString(R.string.answer_video_error_1),
                getString(R.string.answer_video_error_2),
                getString(R.string.answer_video_error_3),
                getString(R.string.answer_video_error_4, streamingDeviceLabel));
        items.add(videoErrorMessage);

        // movieOrTvShow starts as a generic name and is replaced only when media is loaded and has
        // a non-empty title. For example, with media loaded but an empty title it keeps the
        // generic name.
        String appName = getString(R.string.app_name);
        String movieOrTvShow = getString(R.string.faq_short_generic_content_name);
        if (getMediaHelper().isMediaLoaded()) {
            String episodeName = getMediaHelper().getMediaTitle();
            if (!TextUtils.isEmpty(episodeName)) {
                movieOrTvShow = episodeName;
            }
        }

        FaqQuestion faqBuced = new FaqQuestion(
                getString(R.string.faq_question_buffering),
                getString(R.string.faq_question_buffering_answer, appName, movieOrTvShow));
        items.add(faqBuced);

        // The link text is lowercased before it goes into the second answer line so it reads as
        // part of the sentence.
        FaqQuestion faq2 = new FaqQuestion(
                getString(R.string.faq_question_connection_issues),
                getString(R.string.faq_question_connection_issues_answer_1),
                getString(R.string.faq_question_connection_issues_answer_2,
                        getString(R.string.faq_question_connection_issues_answer_2_link).toLowerCase()
                ),
                getString(R.string.faq_question_connection_issues_answer_3),
                getString(R.string.faq_question_connection_issues_answer_4),
                getString(R.string.faq_question_connection_issues_answer_5),
                getString(R.string.faq_question_connection_issues_answer_6));
        items.add(faq2);

        FaqQuestion noSoundMessage = new FaqQuestion(getString(R.string.question_no_sound),
                getString(R.string.answer_no_sound));
        items.add(noSoundMessage);

        FaqQuestion faq6 = new FaqQuestion(
                getString(R.string.faq_question_subtitles, streamingDeviceLabel),
                getString(R.string.faq_question_subtitles_answer));
        items.add(faq6);

        FaqQuestion faq3 = new FaqQuestion(
                getString(R.string.faq_question_disconnects),
                getString(R.string.faq_question_disconnects_answer_1),
                getString(R.string.faq_question_disconnects_answer_2),
                getString(R.string.faq_question_disconnects_answer_3),
                getString(R.string.faq_question_disconnects_answer_4));
        items.add(faq3);

        // The questions are added in the order they should appear, and the adapter shows them in
        // that same list order.
        videoScanItem = new FaqQuestion(
                getString(R.string.question_player_scanning),
                getString(R.string.answer_player_scanning_0),
                getString(R.string.answer_player_scanning_1),
                getString(R.string.answer_player_scanning_2),
                getString(R.string.answer_player_scanning_3,
                        getString(R.string.stop_casting)),
                getString(R.string.answer_player_scanning_4));
        items.add(videoScanItem);

        error500Item = new FaqQuestion(getString(R.string.question_default_error_500),
                getString(R.string.answer_default_error_500_0, streamingDeviceLabel),
                getString(R.string.answer_default_error_500_1, movieOrTvShow));
        items.add(error500Item);

        formatItem = new FaqQuestion(getString(R.string.question_format),
                getString(R.string.answer_format, streamingDeviceLabel));
        items.add(formatItem);

        videoFailedItem = new FaqQuestion(getString(R.string.question_default_error_1),
                getString(R.string.answer_default_error_1_0),
                getString(R.string.answer_default_error_1_1),
                getString(R.string.answer_default_error_1_2, movieOrTvShow),
                getString(R.string.answer_default_error_1_3, streamingDeviceLabel),
                getString(R.string.answer_default_error_1_4));
        items.add(videoFailedItem);

        FaqQuestion error2000Message = new FaqQuestion(getString(R.string.question_default_error_2000),
                getString(R.string.answer_default_error_2000, appName));
        items.add(error2000Message);

        FaqQuestion videoAdsItem = new FaqQuestion(getString(R.string.question_video_ads),
                getString(R.string.answer_video_ads));
        items.add(videoAdsItem);

        FaqQuestion reportFaq = new FaqQuestion(
                getString(R.string.faq_question_report),
                getString(R.string.faq_question_report_answer_1),
                getString(R.string.faq_question_report_answer_2),
                getString(R.string.faq_stop_casting_tip),
                getString(R.string.faq_question_report_answer_3),
                getString(R.string.faq_question_report_answer_4),
                getString(R.string.faq_question_report_answer_5));
        items.add(reportFaq);

        FaqQuestion premiumFaq = new FaqQuestion(
                getString(R.string.faq_question_premium),
                getString(R.string.already_have_premium_dialog_message));
        items.add(premiumFaq);

        FaqQuestion videoRestrictedMessage = new FaqQuestion(getString(R.string.question_video_restricted),
                getString(R.string.answer_video_restricted));
        items.add(videoRestrictedMessage);

        FaqQuestion videoGeoRestricted = new FaqQuestion(getString(R.string.question_video_geo_restricted),
                getString(R.string.answer_video_geo_restricted, getString(2131887563).toLowerCase()));
        items.add(videoGeoRestricted);

        FaqQuestion faqSkipping = new FaqQuestion(
                getString(R.string.faq_question_title_skipping),
                getString(R.string.faq_question_answer_skipping));
        items.add(faqSkipping);

        FaqQuestion faqInvestigateBadQuality = new FaqQuestion(
                getString(R.string.faq_question_buffering_bad_quality),
                getString(R.string.faq_question_buffering_bad_quality_answer));
        items.add(faqInvestigateBadQuality);

        FaqQuestion vpnMessage = new FaqQuestion(getString(R.string.question_vpn),
                getString(R.string.answer_vpn_turn_off),
                getString(R.string.answer_vpn_whitelist));
        items.add(vpnMessage);

        // Only the question that matches the issue is flagged. NONE, and any issue not listed
        // here, leave every question collapsed because there is no default branch.
        switch (streamIssue) {
            case VPN:
                vpnMessage.setExpanded(true);
                break;
            case VIDEO_ERROR:
                videoErrorMessage.setExpanded(true);
                break;
            case BUFFERING:
                faqBuced.setExpanded(true);
                break;
            case MISSING_STREAMING_DEVICE:
                faq2.setExpanded(true);
                break;
            case VIDEO_SCAN:
                videoScanItem.setExpanded(true);
                break;
            case NO_SOUND:
                noSoundMessage.setExpanded(true);
                break;
            case SKIPPING:
                faqSkipping.setExpanded(true);
                break;
            case BAD_QUALITY:
                faqInvestigateBadQuality.setExpanded(true);
                break;
            case DISCONNECTING:
                faq3.setExpanded(true);
                break;
            case VIDEO_ADS:
                videoAdsItem.setExpanded(true);
                break;
            case FORMAT:
                formatItem.setExpanded(true);
                break;
            case VIDEO_FAILED:
                videoFailedItem.setExpanded(true);
                break;
            case ERROR_500:
                error500Item.setExpanded(true);
                break;
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scrollView = (NestedScrollView) findViewById(R.id.faq_activity_scroll_view);
        // NONE is used when the intent carries no "FAQQuestionType" extra. If the extra is
        // present, it is cast to StreamIssue, so it must hold one.
        StreamIssue questionIndex = StreamIssue.NONE;
        if (getIntent().hasExtra("FAQQuestionType")) {
            questionIndex = (StreamIssue) getIntent().getSerializableExtra(
                    "FAQQuestionType");
        }
        // The questions are built before the adapter is attached, because the adapter reads each
        // question's expanded flag when it binds.
        List<FaqQuestion> questions = buildQuestions(questionIndex);


        recyclerView = (RecyclerView) findViewById(R.id.faq_activity_list_view);
        // The outer list sits inside a NestedScrollView, so scrolling to a question is done on the
        // scroll view and not on this RecyclerView.
        RecyclerView.LayoutManager manager = new RecyclerViewLinearLayout(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(
                new QuestionAdapter(
                        this,
                        questions));

        // Opens a bug report dialog with a fixed subject and the FAQ hint and description texts;
        // it does not ask for an email address.
        findViewById(R.id.faq_activity_still_need_help_text).setOnClickListener(v -> {

            new BugReportDialog.Builder(FAQActivity.this, new BugReportDialog.Options() {

                @Override
                public boolean expectsEmail() {
                    return false;
                }

                // Nothing happens after the report is sent, so the FAQ screen stays open.
                @Override
                public void onSent() {
                }
            })
                    .setHint(R.string.faq_contact_us_user_message_label)
                    .setMessage(R.string.faq_contact_us_user_message_long_description)
                    .setSubject("FAQ Feedback for")
                    .show();
        });

        // Only when no issue was asked for, the scroll view is reset to the top after layout. When
        // an issue was given, the expanded question's own posted scroll decides the position
        // instead.
        if (questionIndex == StreamIssue.NONE) {
            scrollView.post(() -> scrollView.scrollTo(0, 0));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the help entry is selected again each time the user comes
        // back to this screen.
        getNavDrawerHelper().setSelectedItem(R.id.nav_help);
    }

    /**
     * Shows one answer as a list with one row per string, each row inflated from item_faq_text.
     * The items list is kept as given, not copied.
     */
    public class StringListAdapter extends RecyclerView.Adapter<TextViewHolder> {

        private final Context context;
        private final List<String> items;

        public StringListAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, int position) {
            String item = items.get(position);
            holder.textView.setText(item);
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_faq_text, parent, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Binds each FaqQuestion to a row made from item_faq: a title, an arrow and a nested list of
     * its answers.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        private final Context context;
        private final List<FaqQuestion> items;

        /**
         * The answer list's visibility holds the open or closed state of a row. The arrow image is
         * changed together with it so the two stay in step.
         */
        public class QuestionViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final RecyclerView listView;
            private final View container;
            private final ImageView arrowView;

            public QuestionViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.faq_item_title);
                listView = (RecyclerView) itemView.findViewById(R.id.faq_item_list_view);
                container = itemView.findViewById(R.id.faq_item_container);
                arrowView = (ImageView) itemView.findViewById(R.id.faq_item_arrow);

                // Title and arrow share one toggle. Only GONE counts as closed, so a tap on a row
                // that is in any other state closes it. Opening a row by tap calls expand(false),
                // so a tap never moves the scroll position.
                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listView.getVisibility() == View.GONE) {
                            expand(false);
                        } else {
                            listView.setVisibility(View.GONE);
                            arrowView.setImageResource(R.drawable.ic_arrrow_right_materialicon);
                        }
                    }
                };

                titleView.setOnClickListener(onClick);
                arrowView.setOnClickListener(onClick);
            }

            /**
             * Shows the answers and points the arrow down. When scrollView is true, it also
             * scrolls the outer scroll view to the vertical offset that UiUtils.getVerticalOffset
             * returns for the title.
             */
            private void expand(final boolean scrollView) {
                listView.setVisibility(View.VISIBLE);
                arrowView.setImageResource(R.drawable.ic_arrow_down_materialicon);
                if (scrollView) {
                    final TextView title = titleView;
                    // The scroll is posted so that it runs after the newly shown answers have been
                    // laid out; measured earlier, the offset could be wrong.
                    FAQActivity.this.scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int offset = UiUtils.getVerticalOffset(FAQActivity.this.scrollView, title);
                            FAQActivity.this.scrollView.scrollTo(0, offset);
                        }
                    });
                }
            }
        }

        public QuestionAdapter(Context context, List<FaqQuestion> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            FaqQuestion item = items.get(position);
            holder.titleView.setText(item.getTitle());
            // A new layout manager and StringListAdapter are set on every bind, because a recycled
            // holder may still show another question's answers.
            holder.listView.setLayoutManager(new RecyclerViewLinearLayout(context));
            holder.listView.setAdapter(new StringListAdapter(context, item.getAnswers()));
            // The question requested by the caller is expanded and scrolled to only once.
            if (item.isExpanded()) {
                holder.expand(true);
                item.setExpanded(false);
            }

        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.item_faq, parent, false);

            return new QuestionViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the single text view of one answer row; StringListAdapter sets its text on each bind.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.faq_item_text);
        }
    }

    /**
     * These overrides return the layout and view ids that NavDrawerActivity uses for this screen's
     * drawer, toolbar, cast button, mini controller and banner.
     */
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_faq;
    }

    /**
     * Returns false, since no video player is shown on the FAQ screen.
     */
    @Override
    protected boolean isYoutubeShowing() {
        return false;
    }

    @Override
    protected int getMiniControllerId() {
        return R.id.miniController;
    }

    @Override
    protected int getDrawerLayoutId() {
        return R.id.drawerLayout;
    }

    @Override
    protected int getNavigationViewId() {
        return R.id.navigationView;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getCastButtonId() {
        return R.id.mediaRouteButton;
    }

    @Override
    protected int getBannerLayoutId() {
        return R.id.bannerLinearLayout;
    }

}
