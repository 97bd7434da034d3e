/*
 * Supplies pages to a ViewPager from an in-memory list of Banner entries and keeps an optional
 * CircleIndicator in step with the list. addBanner, clearBanners and setBanner change the list and
 * then call notifyDataSetChanged. That method refreshes the pager, tells the indicator to re-read
 * its page count, and hides the indicator unless there are at least two pages. instantiateItem
 * inflates and fills a page view and returns it as the page key.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.viewpager.widget.PagerAdapter;

import com.bratavex.mirroring.util.connectsdkhelper.R;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import unnamed.AppUtils;

public class BannerAdapter extends PagerAdapter {

    /**
     * Pager positions index straight into this list, so getCount and instantiateItem both depend
     * on its order and size.
     */
    private final List<Banner> banners = new ArrayList<>();
    private Context context;
    private CircleIndicator indicator;

    public BannerAdapter(@NonNull Context context, CircleIndicator circleIndicator) {
        this.context = context;
        this.indicator = circleIndicator;
    }

    /**
     * True only when exactly one banner is showing and it has the same id. For example, with [id
     * 3] showing, a new banner with id 3 returns true, while [id 3, id 5] always returns false.
     */
    private boolean isSameBanner(Banner newBanner) {
        return newBanner != null && banners.size() == 1 && banners.get(0).getId() == newBanner.getId();
    }

    private void setTextIfPresent(TextView textView, @StringRes int resId) {
        if (textView != null) {
            textView.setText(resId);
        }
    }

    /**
     * A null banner is not added, but the pager and indicator are still notified.
     */
    public void addBanner(Banner banner) {

        if (banner != null) {
            banners.add(banner);
        }

        notifyDataSetChanged();
    }

    public void clearBanners() {
        banners.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces all pages with at most one banner, and a null banner leaves the list empty. If the
     * same single banner is already showing, it returns early so the page is not rebuilt.
     */
    void setBanner(Banner newBanner, PlayingActivity target){

        if (isSameBanner(newBanner)) {
            return;
        }

        banners.clear();
        if (newBanner != null) {
            banners.add(newBanner);
        }

        notifyDataSetChanged();
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, which isViewFromObject matches by
        // identity.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return banners.size();
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Banner data = banners.get(position);

        if (data == null) {
            AppUtils.logMessage(banners.toString());
        }

        // The view is inflated without attaching it, then added by hand so the pager gets exactly
        // this view back as the page key.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.v, container, false);
        container.addView(view);

        Button primaryButton = view.findViewById(R.id.R);
        Button secondaryButton = view.findViewById(R.id.S);

        TextView descriptionText = view.findViewById(R.id.W);

        ImageView image = view.findViewById(R.id.T);

        // Only the text views and buttons that the layout actually contains receive text, because
        // the helper skips any that are null.
        setTextIfPresent(primaryButton, data.getLongActionTitle());
        setTextIfPresent(secondaryButton, data.getShortActionTitle());
        setTextIfPresent(descriptionText, data.getLongDescription());

        image.setImageResource(data.getImageResource());

        // Both buttons share the banner's single listener, so either button triggers the same
        // action.
        if (primaryButton != null) {
            primaryButton.setOnClickListener(data.getOnClickListener());
        }

        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(data.getOnClickListener());
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (indicator != null) {
            // The indicator keeps its own page count, which changes only when its observer is told
            // about the change.
            indicator.getDataSetObserver().onChanged();

            // With 0 or 1 pages the dots are hidden, and from 2 pages on they are shown. For
            // example, setBanner always leaves the indicator GONE.
            if (getCount() <= 1){
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works as the test because instantiateItem returns the page view itself.
        return view == object;
    }

}
