package com.bratavex.mirroring.bigscreen

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bratavex.android.utils.DialogHelper
import com.sollano.adsforcast.R
import java.text.DateFormat
import java.util.Date
import unnamed.AnalyticsAndAdsInitializedListener
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.getLogTag
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

open class BaseCastActivity : AppCompatActivity() {

    class AutoRateObserver(
        private val ad_mode: LiveData<Int>,
        private val prefs: SharedPreferences, private val activity: BaseCastActivity
    ) : Observer<Int> {

        override fun onChanged(rating: Int) {
            // Removing itself on the first value makes each registration a one-shot check.
            ad_mode.removeObserver(this);

            val autoRateShown = prefs.getBoolean("webvideo.auto_rate_shown", false);
            val autoRateShownFinal = prefs.getBoolean("webvideo.auto_rate_shown.final", false);

            // The first request needs a count above 2 with the flag unset. After that flag is set,
            // every later count goes to the final-request branch.
            if (!autoRateShown && rating > 2) {
                observeVideoAdModeFrom(activity, false);
                AppUtils.logEvent("auto_rate", "first", null)
            } else {
                // The final request is only shown on a random one in ten of the later counts
                val nextInt = getRandom().nextInt(10)

                // Needs a count above 10, the final flag unset and a draw of 5 from 0..9.
                if (!autoRateShownFinal && rating > 10 &&
                    nextInt == 5
                ) {
                    observeVideoAdModeFrom(activity, true);
                    AppUtils.logEvent("auto_rate", "final", null);
                    AppUtils.logEvent("auto_rate_rand", rating.toString(), null);
                }
            }
        }

    }

    class DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    class AdLoggingCallback : DTBAdCallback {

        /**
         * Failures are only logged, and success needs no handling.
         */
        override fun onFailure(p0: AdError) {
            Log.w(this.getLogTag(), "Error " + p0.message + " : " + p0.code)
        }

        override fun onSuccess(dtbAdResponse: DTBAdResponse) {}
    }

    class PrivacyConsentListener : AnalyticsAndAdsInitializedListener {
        override fun getPrivacyPolicyUrl(): String {
            return "http://www.mirrorplayer.example/privacypolicy"
        }

        override fun applyConsent(
            context: Context, hasConsent: Boolean,
            requiredPartners: Boolean
        ) {
            // Consent is passed straight to AppSettings; this listener keeps no state.
            AppSettings.applyInjectSettings(context, hasConsent, requiredPartners)
        }

        override fun initializeAnalyticsAndAds(
            context: Context, oneAdUnitID: String,
            analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, hasConsent: Boolean?
        ) {
            WebVideoCasterApplication.initSdks(
                context, oneAdUnitID, analyticsAndAdsInitializedListener,
                hasConsent
            )
        }

        override fun onAnalyticsAndAdsInitialized() {}
    }

    class BidLoggingCallback : DTBAdCallback {

        override fun onFailure(p0: AdError) {
            Log.w(this.getLogTag(), "Error " + p0.message + " : " + p0.code)
        }

        override fun onSuccess(dtbAdResponse: DTBAdResponse) {}
    }

    class ShortcutClickListener(
        private val input: EditText,
        private val pageUrl: String?, private val bitmap: Bitmap?, private val activity: BaseCastActivity
    ) :
        DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // The dialog closes before any work, so later errors surface as a separate dialog or
            // toast.
            dialog.dismiss()
            try {
                val text = input.getText()
                // An empty name does nothing: no shortcut and no message.
                if (!TextUtils.isEmpty(text)) {
                    if (pageUrl != null) {

                        // A supplied page bitmap skips the favicon download.
                        if (bitmap != null) {
                            createShortcutIconFromActivity(activity, bitmap, pageUrl, text)
                        } else {
                            // Google's favicon service is queried with the whole page url as the
                            // domain parameter.
                            val baseUrl: String = "http://www.google.com/s2/favicons?domain=" + pageUrl

                            var favIconUrl: String = baseUrl


                            // Pages on google.com use a fixed Google icon instead.
                            if (pageUrl.contains("https://www.google.com")) {
                                favIconUrl =
                                    "https://www.google.com/images/branding/product/ico/googleg_lodp.ico"
                            }

                            val options = RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)

                            // The icon loads asynchronously, and ShortcutIconTarget creates the
                            // shortcut from the result.
                            Glide.with(activity)
                                .asBitmap()
                                .load(favIconUrl)
                                .apply(options)
                                .into(
                                    ShortcutIconTarget(
                                        activity,
                                        pageUrl, text
                                    )
                                )
                        }
                    } else {
                        Log.w(this.getLogTag(), "Showing unexpected error because page url is null")
                        Toast.makeText(
                            activity,
                            (activity.getString(R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1007"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, including one from shortcut creation, ends in the generic error
                // dialog.
                Log.w(this.getLogTag(), "Error making shortcut ", e)
                DialogHelper.showErrorDialogFromResources(
                    activity,
                    R.string.obtaining_media,
                    R.string.obtaining
                );
            }
        }

        class ShortcutIconTarget(
            private val activity: BaseCastActivity,
            private val pageUrl: String, private val input: Editable
        ) : SimpleTarget<Bitmap>() {

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)

                // Uses the bundled wvc_shortcut image so a shortcut is still created without a
                // favicon.
                val b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wvc_shortcut);
                createShortcutFromActivity(activity, pageUrl, input.toString(), b)
            }

            override fun onResourceReady(resource: Bitmap, oc: Transition<in Bitmap>?) {
                createShortcutIconFromActivity(activity, resource, pageUrl, input)
            }
        }

    }

    class WelcomeMessageObserver(
        private val ad_mode: LiveData<Int>,
        private val activity: BaseCastActivity,
        private val rateFlag: Boolean
    ) : Observer<Int> {

        override fun onChanged(welcomeCount: Int) {
            // One-shot: the observer detaches on the first value.
            ad_mode.removeObserver(this);


            // Above 5, the message quotes the count and the first-open date in the locale's medium
            // date format. Otherwise the rate dialog shows no message.
            if (welcomeCount > 5) {
                val openTimeMillis = WebVideoCasterApplication.getFirstOpenTime()


                val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
                val message =
                    activity.getString(R.string.sent_videos_welcome_message, welcomeCount.toString(), dateFormat.format(
                        Date(openTimeMillis)
                    ));
                showRateDialogFrom(activity, rateFlag, message)
            } else {
                showRateDialogFrom(activity, rateFlag, null)
            }
        }
    }
}
