/*
 * Shows an about screen inside the navigation-drawer layout. onCreate wires a set of buttons to
 * external links and one button to a feedback dialog, and the overrides hand the base activity the
 * resource ids it asks for.
 */
package com.bratavex.mirroring.bigscreen.about;

import android.os.Bundle;
import android.view.View;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.mirroring.bigscreen.NavDrawerActivity;

import unnamed.BugReportDialog;

public class AboutActivity extends NavDrawerActivity {

    /**
     * Each click hands the bound URL to DebugFlags.openUrl with this activity as context; the view
     * for viewId must exist in the content layout, or findViewById returns null and binding
     * throws.
     */
    private void bindLinkButton(int viewId, final String url) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugFlags.openUrl(AboutActivity.this, url);
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);



        // Each call pairs one view in the layout with the page it opens when tapped.
        bindLinkButton(com.sollano.adsforcast.R.id.material_motion_duration_long_2,"https://translations.example/profile/translator1");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_chip_anim_duration,"https://translations.example/profile/translator2");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_motion_duration_long2,"http://designer-one.example/");
        bindLinkButton(com.sollano.adsforcast.R.id.material_motion_duration_long_1,"https://designer-two.example/");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_motion_duration_long1,"https://github.com/PaoloRotolo/AppIntro");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_motion_duration_short1,"https://github.com/bumptech/glide");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_motion_path,"https://github.com/afollestad/material-dialogs");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_shape_large_corner_family,"http://square.github.io/okhttp/");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_shape_medium_corner_family,"http://www.opensubtitles.org");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_motion_duration_short2,"https://translations.example/project/app-translation/invite");
        bindLinkButton(com.sollano.adsforcast.R.id.m3_sys_shape_small_corner_family,"https://www.app-vendor.example/privacypolicy");

        findViewById(com.sollano.adsforcast.R.id.m3_sys_motion_duration_medium2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a feedback dialog that does not ask for an email address; onSent is empty,
                // so nothing further happens here once the report is sent.
                new BugReportDialog.Builder(AboutActivity.this, new BugReportDialog.Options() {
                    @Override
                    public boolean expectsEmail() {
                        return false;
                    }

                    @Override
                    public void onSent() {

                    }
                }).setHint(com.jirbo.adcolony.R.string.Base_TextAppearance_AppCompat_Widget_ActionBar_Menu)
                        .setMessage(com.jirbo.adcolony.R.string.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle)
                        .setSubject("FAQ Feedback for")
                        .show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen's entry as selected in the drawer each time the screen returns to the
        // foreground.
        getNavDrawerHelper().setSelectedItem(2131362656);
    }

    @Override
    protected int getBannerLayoutId() {
        return 2131361883;
    }

    @Override
    protected int getCastButtonId() {
        // Unlike the bookmarks screen, which returns -1, this screen supplies a cast button id.
        return 2131362045;
    }

    @Override
    protected int getContentLayoutId() {
        return 2131558428;
    }

    @Override
    protected int getMiniControllerId() {
        return 2131362526;
    }

    @Override
    protected int getToolbarId() {
        // The toolbar id comes from a library R class, while the other ids here are numeric
        // constants.
        return com.mopub.mobileadsadapters.R.id.toolbar;
    }

    @Override
    protected boolean isYoutubeShowing() {
        return false;
    }

    @Override
    protected int getDrawerLayoutId() {
        return 2131362224;
    }

    @Override
    protected int getNavigationViewId() {
        return 2131362665;
    }
}
