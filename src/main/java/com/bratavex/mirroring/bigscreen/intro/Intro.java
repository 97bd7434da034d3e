/*
 * Builds a six-slide onboarding pager in onCreate and registers the slides with the base class in
 * build order. Each slide is made from a title string, an optional second string, a drawable and a
 * pair of background colors. The slide fields hold the same fragment objects that were registered.
 * Leaving the screen goes through finish, which resets the bar color outside debug mode before the
 * base class closes the activity.
 */
package com.bratavex.mirroring.bigscreen.intro;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.connectsdk.R;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.mirroring.bigscreen.SplashActivity;

/**
 * Onboarding screen built on AppIntro with six slides. Both overridden callbacks onSkipPressed and onDonePressed end by
 * opening the splash screen.
 */
public class Intro extends AppIntro {
    private Fragment firstSlide;
    private Fragment secondSlide;
    private Fragment thirdSlide;
    private Fragment fourthSlide;
    private Fragment fifthSlide;
    private Fragment sixthSlide;

    /**
     * Skip and done both lead here, so where the intro goes next only has to change in this one
     * place.
     */
    private void launchSplash() {
        SplashActivity.launch(this);
    }

    @Override
    public void finish() {
        // setBarColor(0) runs only when debug mode is off, and always before super.finish(). In debug mode
        // the screen closes without it.
        if (!DebugFlags.isDebugEnabled()) {
            setBarColor(0);
        }

        super.finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The base handling runs first and the splash launch comes after it. onDonePressed below follows the
        // same order.
        super.onSkipPressed(currentFragment);
        launchSplash();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        launchSplash();
    }

    /**
     * Adds nothing to the base behavior, so slide changes need no extra handling here.
     */
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // White is passed twice to every slide, right after that slide's own background color, so
        // all six slides share it.
        int white = ContextCompat.getColor(this, R.color.white);
        // The first slide's title is a format string with the app name put into it, so its text
        // follows the app_name resource.
        String slide1 = getString(2131887888, new Object[]{getString(R.string.app_name)});
        String slide2 = getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionBar_TabText_Inverse);
        // Despite their names, these hold blue_800 and blue_900. The fourth slide uses the same
        // pair again.
        int indigo_500 = ContextCompat.getColor(this, R.color.blue_800);
        int indigo_700 = ContextCompat.getColor(this, R.color.blue_900);
        // Each slide pairs a lighter background color with a darker one from the same palette,
        // passed as the last color argument.
        this.firstSlide = AppIntroFragment.newInstance(slide1, slide2, 2131231769, indigo_500, white, white, indigo_700, null);
        // Slides are built and handed to addSlide strictly first to sixth. A new slide must be built and
        // passed at the point in this sequence where it belongs.
        addSlide(this.firstSlide);
        // Slides two to five pass null as the second string and a string as the last argument, the
        // reverse of slides one and six.
        this.secondSlide = AppIntroFragment.newInstance(getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_DropDownItem_Spinner), null, 2131231711, ContextCompat.getColor(this, R.color.deep_purple_500), white, white, ContextCompat.getColor(this, R.color.deep_purple_700), getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionBar_TabView_Inverse));
        addSlide(this.secondSlide);
        this.thirdSlide = AppIntroFragment.newInstance(getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ListView_DropDown), null, 2131231712, ContextCompat.getColor(this, R.color.teal_300), white, white, ContextCompat.getColor(this, R.color.teal_700), getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionButton));
        addSlide(this.thirdSlide);
        this.fourthSlide = AppIntroFragment.newInstance(getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ListPopupWindow), null, 2131231713, ContextCompat.getColor(this, R.color.blue_800), white, white, ContextCompat.getColor(this, R.color.blue_900), getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionButton_Overflow));
        addSlide(this.fourthSlide);
        this.fifthSlide = AppIntroFragment.newInstance(getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_PopupMenu), null, 2131231714, ContextCompat.getColor(this, R.color.deep_purple_500), white, white, ContextCompat.getColor(this, R.color.deep_purple_700), getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionButton_CloseMode));
        addSlide(this.fifthSlide);
        this.sixthSlide = AppIntroFragment.newInstance(getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_PopupMenu_Overflow), getString(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActionMode_Inverse), 2131231770, ContextCompat.getColor(this, R.color.teal_300), white, white, ContextCompat.getColor(this, R.color.teal_700), null);
        addSlide(this.sixthSlide);
        // The skip button is switched off here, but its label is still set on the next line.
        showSkipButton(false);
        setSkipText(getText(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_AutoCompleteTextView));
        setDoneText(getText(com.jirbo.adcolony.R.string.Widget_AppCompat_Light_ActivityChooserView));
    }
}
