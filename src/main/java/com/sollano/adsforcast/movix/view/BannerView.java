/*
 * Shows a banner ad inside this RelativeLayout: initView inflates a layout and keeps its inner
 * FrameLayout, then createNativeAd either hides that container when the stored "vip" flag is true
 * or schedules a Runnable that loads a fresh AdMob banner at once and every 15 seconds after. When
 * an AdMob load fails and the stored "showbanner" value is not "1", the same container gets an
 * AppLovin MAX banner instead. The Handler and Runnable are shared with the attach and detach
 * callbacks, which stop the cycle off-window and restart it on reattach. Only the AttributeSet
 * constructors call initView, so nova_layout_native is set only on those paths.
 */
package com.sollano.adsforcast.movix.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;

public class BannerView extends RelativeLayout
{
    /**
     * Inflating with attachToRoot true returns this view itself, so this is used only to look up
     * the container.
     */
    private View view_ads;
    private Context mcontext;
    private LayoutInflater mInflater;
    /**
     * Holds the current banner; every path empties it before adding, so at most one banner sits in
     * it at a time.
     */
    FrameLayout nova_layout_native;
    public BannerView(Context context) {
        super(context);
        this.mcontext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Storing the ad unit here makes createNativeAd skip the "max_banner" lookup; like the plain
     * Context constructor, it does not call initView.
     */
    public BannerView(Context context, String adunit) {
        super(context);
        this.mcontext = context;
        this._adunit = adunit;

        mInflater = LayoutInflater.from(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mcontext = context;
        mInflater = LayoutInflater.from(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int
            defStyle) {
        super(context, attrs, defStyle);
        this.mcontext = context;
        mInflater = LayoutInflater.from(context);
        initView();
    }

    /**
     * MAX ad unit for the fallback banner, read from "max_banner" only when still null at
     * createNativeAd time.
     */
    String _adunit;
    /**
     * Both stay null until createNativeAd takes the non-VIP path, which the null checks in the
     * attach and detach callbacks rely on.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mHandler != null && mRunnable != null) {
            // Removing before posting leaves a single pending run, so reattaching does not start a
            // second 15-second cycle beside one already queued.
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandler != null && mRunnable != null) {
            // Only a run reposts itself, so dropping the pending post stops all banner loading
            // until the view is attached again.
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDetachedFromWindow();
    }

    public void initView() {
        view_ads = mInflater.inflate(R.layout.nova_layout_nativeads, this, true);
        nova_layout_native = view_ads.findViewById(R.id.nova_layout_native);
        createNativeAd(getContext());
    }

    public interface Callback {
        void onSuccess();

        void onFail();
    }

    public void createNativeAd(Context context) {
        // Ads load only when the "vip" flag read through Logx is false, and a missing flag
        // defaults to false, so ads show.
        boolean add = !new Logx(context).getBoolean("vip", false);
        if (add) {
            if (_adunit == null) {
                _adunit = new Logx(context).getString("max_banner", "");
            }
            // The no-argument Handler binds to the calling thread's Looper, so createNativeAd has
            // to run on a thread that has one, normally the main thread where the ad views are
            // touched.
            final Handler handler = new Handler();
            // loads an AdMob banner now and again every 15 seconds
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each tick rereads "admob_banner" and builds a new AdView, so a changed
                    // stored value applies from the next cycle.
                    final String banner = new Logx(getContext()).getString("admob_banner", "");
                    final AdView adView = new AdView(getContext());
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId(banner);
                    adView.loadAd(new AdRequest.Builder().build());
                    adView.setAdListener(
                            new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    // The previous banner, AdMob or MAX, is swapped out only once
                                    // the new one has content, so the slot is not blanked while
                                    // loading.
                                    nova_layout_native.removeAllViews();
                                    nova_layout_native.addView(adView);
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    System.out.println("#load "+_adunit);


                                    // falls back to an AppLovin MAX banner unless "showbanner" is "1"
                                    if (new Logx(getContext()).getString("showbanner", "1").equals("1"))
                                        return;
                                    // Builds the fallback from _adunit and the context passed to
                                    // createNativeAd; this local hides the AdMob adView of the
                                    // enclosing run.
                                    MaxAdView adView = new MaxAdView(_adunit, context);

                                    adView.setListener(new MaxAdViewAdListener() {
                                        @Override
                                        public void onAdExpanded(MaxAd ad) {
                                        }

                                        @Override
                                        public void onAdCollapsed(MaxAd ad) {
                                        }

                                        @Override
                                        public void onAdLoaded(MaxAd ad) {

                                        }

                                        @Override
                                        public void onAdDisplayed(MaxAd ad) {
                                        }

                                        @Override
                                        public void onAdHidden(MaxAd ad) {
                                        }

                                        @Override
                                        public void onAdClicked(MaxAd ad) {
                                        }

                                        @Override
                                        public void onAdLoadFailed(String adUnitId, MaxError error) {
                                        }

                                        @Override
                                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                                        }
                                    });
                                    adView.setRevenueListener(new MaxAdRevenueListener() {
                                        @Override
                                        public void onAdRevenuePaid(MaxAd ad) {
                                        }
                                    });

                                    // Stretch to the width of the screen for banners to be fully functional
                                    boolean isTablet = AppLovinSdkUtils.isTablet(context);
                                    // Height is 90dp on tablets and 50dp otherwise; at a display
                                    // density of 2.0, 50dp becomes 100 pixels, while the width
                                    // fills the container.
                                    int heightDp = isTablet ? 90 : 50;
                                    int heightPx = AppLovinSdkUtils.dpToPx(context, heightDp);

                                    adView.setLayoutParams(new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT, heightPx));


                                    // Unlike the AdMob path, the MAX view is added before loadAd,
                                    // so the container is emptied at once and shows nothing until
                                    // MAX fills it.
                                    nova_layout_native.removeAllViews();
                                    nova_layout_native.addView(adView);
                                    adView.loadAd();
                                }

                                @Override
                                public void onAdOpened() {

                                }

                                @Override
                                public void onAdClosed() {

                                }

                                @Override
                                public void onAdClicked() {

                                }
                            }
                    );
                    // Reposts right after starting the request, whatever the load's outcome, so a
                    // new AdView is built every 15 seconds while the view stays attached.
                    handler.postDelayed(this, 15000);
                }
            };
            mHandler = handler;
            // Delay 0 runs the first load on the next pass of the Looper; if the view is attached
            // afterwards, onAttachedToWindow removes and reposts it, so only one cycle runs.
            handler.postDelayed(mRunnable, 0);


        } else {
            // VIP users get no Handler or Runnable, so the container is collapsed and the attach
            // and detach callbacks do nothing.
            nova_layout_native.removeAllViews();
            nova_layout_native.setVisibility(View.GONE);
        }
    }
}
