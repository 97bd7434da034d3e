// Replacement for AppIntro's slide fragment (com.github.paolorotolo:appintro is not in this build),
// written from the project's Intro screen: a title, an image and a text on a coloured page; the darker
// shade colours the status bar while the slide is shown.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class AppIntroFragment extends Fragment {

    /** Either text may be null; the description shown is the first non-null of the two. */
    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor,
                                               int titleColor, int descColor, int bgDarkColor, CharSequence altDescription) {
        AppIntroFragment slide = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("desc", description != null ? description : altDescription);
        args.putInt("drawable", imageDrawable);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descColor);
        args.putInt("bg_dark_color", bgDarkColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout page = new LinearLayout(requireContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(args.getInt("bg_color"));
        TextView title = new TextView(requireContext());
        title.setText(args.getCharSequence("title"));
        title.setTextColor(args.getInt("title_color"));
        ImageView image = new ImageView(requireContext());
        image.setImageResource(args.getInt("drawable"));
        TextView description = new TextView(requireContext());
        description.setText(args.getCharSequence("desc"));
        description.setTextColor(args.getInt("desc_color"));
        page.addView(title);
        page.addView(image);
        page.addView(description);
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().getWindow().setStatusBarColor(requireArguments().getInt("bg_dark_color"));
    }
}
