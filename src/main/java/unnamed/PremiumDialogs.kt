/*
 * Builds the premium upsell dialogs and sends their buttons into the application's purchase flow.
 * Where a price is needed, the code reads the application's current offer and uses its discount
 * price when there is one, else its regular price. The fullscreen PremiumDialog switches between a
 * promotion layout and a plain one. For a promotion it starts a one-second timer whose task
 * redraws the countdown until the dialog closes or the promotion line is hidden.
 * showWhatIsPremiumDialog can lead into showPurchaseDialog, which registers a purchase status
 * listener for as long as the fullscreen dialog is open.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bratavex.android.utils.DialogHelper
import com.bratavex.android.utils.FeedbackHelper
import com.bratavex.mirroring.bigscreen.BaseCastActivity
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication
import com.sollano.adsforcast.R
import java.util.Timer
import java.util.TimerTask

object PremiumDialogs {

    /**
     * Records the requires-premium event and refreshes browser state, then shows the premium
     * prompt with up to three actions: explain premium, buy at the current offer price, and start
     * a trial. The trial action is passed as null unless the activity is a BaseCastActivity, since
     * showTrialDialog is called on that smart-cast type.
     */
    @JvmStatic
    fun showPremiumRequired(
        activity: Activity,
        placement: String?,
        onPremiumListener: ConfirmListener?,
        subText: String?,
        onDismiss: DialogInterface.OnDismissListener?
    ) {
        getCastApplication(activity).trackAnalyticsEvent("requires_premium", placement, null)
        getCastApplication(activity).refreshBrowserState()
        FeedbackHelper.showPremiumDialog(
            activity,
            View.OnClickListener {
                getCastApplication(activity).showWhatIsPremium(
                    activity,
                    "prem_req",
                    placement,
                    onDismiss,
                    onPremiumListener
                )
            },
            View.OnClickListener {
                val offer = (activity.application as WebVideoCasterApplication).currentOffer
                // The discount price wins when set; with a null discount the regular price is
                // charged.
                val price = offer.discountPrice ?: offer.regularPrice
                getCastApplication(activity).startPurchase(
                    activity,
                    price,
                    onPremiumListener,
                    "prem_req",
                    placement
                )
            },
            if (activity !is BaseCastActivity) null else View.OnClickListener {
                activity.showTrialDialog()
            },
            "support@app.example",
            subText
        )
    }

    /**
     * This is an unchecked cast, so it throws ClassCastException if the activity's application is
     * not a WebVideoCasterApplication.
     */
    fun getCastApplication(activity: Activity) = activity.application as WebVideoCasterApplication

    interface ConfirmListener {
        fun onConfirm()
    }

    /**
     * The dialog's contents are filled in onCreate from the application's current offer. The
     * binding must be the one inflated for the view passed to the superclass, as
     * showPurchaseDialog does.
     */
    class PremiumDialog(
        private val application: WebVideoCasterApplication,
        private val activity: Activity,
        private val binding: PremiumDialogBinding,
        private val onPremiumListener: ConfirmListener?,
        private val placement: String?,
        view: RelativeLayout
    ) : FullscreenDialog(activity, view) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            val offer = application.currentOffer
            val promoPrice = offer.discountPrice
            val regularPrice = offer.regularPrice
            val price = promoPrice ?: regularPrice
            val priceString = price.formatted()
            val whatYouGetString = activity.getString(R.string.premium_what_you_get_message, priceString)

            val regularPriceString = regularPrice.formatted()
            binding.whatYouGet.text = whatYouGetString
            // A non-null discount price selects the promotion layout, with price and discount
            // lines, the discount icon and a live countdown. Otherwise only the plain what-you-get
            // text and the upgrade icon show. Both branches set the same five views, so the result
            // does not depend on which layout was shown before.
            if (promoPrice != null) {
                binding.whatYouGet.visibility = View.GONE
                binding.priceText.visibility = View.VISIBLE
                binding.priceText.text =
                    context.getString(R.string.ThemeOverlay_MaterialComponents, priceString)
                val discount = discountPercent(promoPrice, regularPrice)
                binding.discountText.visibility = View.VISIBLE
                binding.discountText.text = context.getString(R.string.discount_promo, discount, regularPriceString)
                binding.icon.setImageResource(R.drawable.ic_discount)
                val promoTextView = binding.promotionLine
                showTimeLeft(offer, promoTextView)
                binding.promotionLine.visibility = View.VISIBLE
                val timer = Timer("premiumPrice")
                // The first tick comes after 1000 ms, then one every 1000 ms. The task cancels
                // this timer itself, since no other code keeps a reference to it.
                timer.schedule(PriceRefreshTask(this, binding, this, offer, timer), 1000, 1000)
            } else {
                binding.promotionLine.visibility = View.GONE
                binding.whatYouGet.visibility = View.VISIBLE
                binding.discountText.visibility = View.GONE
                binding.priceText.visibility = View.GONE
                binding.icon.setImageResource(R.drawable.ic_upgrade)
            }
            binding.buyButton.text =
                activity.getString(R.string.ThemeOverlay_MaterialComponents_MaterialCalendar_Fullscreen, priceString)
            // Wrapping the caller's listener makes a confirmed purchase also close this dialog.
            val listener = DismissAwareListener(onPremiumListener, this, this)
            binding.buyButton.setOnClickListener {
                application.startPurchase(activity, price, listener, "wht_prm_dlg", placement)
            }
            binding.closeButton.setOnClickListener {
                FeedbackHelper.showMessageDialog(activity, null, null)
            }
        }

        // Refreshes the promotion countdown every second until the dialog closes or the promotion ends.
        class PriceRefreshTask(
            private val dialog: FullscreenDialog,
            private val binding: PremiumDialogBinding,
            private val premium: PremiumDialog,
            private val offer: WebVideoCasterApplication.PremiumOffer,
            private val timer: Timer
        ) :
            TimerTask() {
            /**
             * TimerTask.run executes on the Timer's background thread, so the view checks and
             * updates are posted to the UI thread.
             */
            override fun run() {
                UiUtils.runOnUiThread {
                    // The timer is cancelled once the dialog is no longer showing, or once
                    // showTimeLeft has hidden the line after the offer ran out, and that ends the
                    // refresh loop.
                    if (dialog.isShowing && binding.promotionLine.visibility == View.VISIBLE) {
                        premium.showTimeLeft(offer, binding.promotionLine)
                    } else {
                        timer.cancel()
                    }
                }
            }
        }

        /**
         * Writes the remaining time as elapsed-time text: 3,725,000 ms becomes 3725 s, shown as
         * 1:02:05. At zero or below the line is hidden instead, which the refresh task treats as
         * its signal to stop.
         */
        private fun showTimeLeft(
            offer: WebVideoCasterApplication.PremiumOffer,
            promoTextView: TextView
        ) {
            val timeLeft = offer.remainingMillis
            val formattedTimeLeft = DateUtils.formatElapsedTime(timeLeft / 1000)
            if (timeLeft > 0) {
                promoTextView.text = activity.getString(R.string.special_promotion, formattedTimeLeft)
            } else {
                promoTextView.visibility = View.GONE
            }
        }

        /**
         * Calls the wrapped listener first, then dismisses asynchronously only if the dialog is
         * still showing. In PremiumDialog both dialog arguments are the same instance.
         */
        class DismissAwareListener(
            private val listener: ConfirmListener?,
            private val premiumDialog: PremiumDialog,
            private val dialog: FullscreenDialog
        ) : ConfirmListener {
            override fun onConfirm() {
                listener?.onConfirm()
                if (premiumDialog.isShowing) {
                    DialogHelper.dismissDialogAsync(dialog)
                }
            }
        }
    }

    @JvmStatic
    fun discountPercent(starterPrice: Price, regularPrice: Price): String {
        return Math.round(((1 - (starterPrice.amount().toDouble() / regularPrice.amount())) * 100).toDouble()).toInt()
            .toString() + "%"
    }

    @JvmStatic
    fun showPurchaseDialog(
        activity: Activity,
        application: WebVideoCasterApplication,
        placement: String?,
        dismissListener: DialogInterface.OnDismissListener?,
        confirm: ConfirmListener?
    ) {
        // The binding's root is handed to PremiumDialog so that the dialog's view and its binding
        // match.
        val binding = PremiumDialogBinding.inflate(activity.layoutInflater)
        val container = binding.root
        val dialog = PremiumDialog(application, activity, binding, confirm, placement, container)
        // Listens to purchase progress while the dialog is open. Any status code is shown as an
        // error dialog with that code and message. A finished flow closes the dialog only if
        // premium is now owned.
        val purchaseListener = object : PhoneAudioHost.StatusListener {
            override fun onStatus(code: Int, message: String) {
                DialogHelper.showErrorDialogAsync(
                    activity,
                    activity.getString(com.connectsdk.R.string.generic_error_dialog_title),
                    activity.getString(com.connectsdk.R.string.purchase_error_message, "$code", message),
                    null
                )
            }

            override fun onFinished() {
                if (WebVideoCasterApplication.isPremiumPurchased()) {
                    dialog.dismiss()
                }
            }
        }
        // The status listener is removed in the dismiss listener, so it stays registered only as
        // long as the shown dialog.
        application.addStatusListener(purchaseListener)
        // The dialog is shown only while the activity is still alive.
        if (UiUtils.isActivityAlive(activity)) {
            dialog.setOnDismissListener { d ->
                dismissListener?.onDismiss(d)
                application.removeStatusListener(purchaseListener)
            }
            dialog.show()
        }
    }

    @JvmStatic
    fun showWhatIsPremiumDialog(
        activity: Activity,
        application: WebVideoCasterApplication,
        placement: String?,
        onDismissListener: DialogInterface.OnDismissListener?,
        onPremiumListener: ConfirmListener?
    ) {
        // The price in the message text and the price charged by the positive button are both the
        // discount price when present, else the regular price.
        val offer = application.currentOffer
        val promoPrice = offer.discountPrice
        val regularPrice = offer.regularPrice
        val originalPrice = promoPrice ?: regularPrice
        val priceString = originalPrice.formatted()

        // The neutral button leads to the fullscreen purchase dialog with the same placement and
        // listeners. The positive button skips that dialog and starts the purchase directly,
        // tagged "small_learn_".
        val dialog = MaterialDialog.Builder(activity)
            .neutralText(R.string.Widget_Design_NavigationView)
            .onNeutral { d, _ ->
                d.dismiss()
                showPurchaseDialog(
                    activity,
                    application,
                    placement,
                    onDismissListener,
                    onPremiumListener
                )
            }
            .positiveText(R.string.Base_Widget_Material3_Light_ActionBar_Solid)
            .onPositive { d, _ ->
                d.dismiss()
                application.startPurchase(
                    activity,
                    originalPrice,
                    onPremiumListener,
                    "small_learn_",
                    placement
                )
            }
            .title(activity.getString(R.string.what_is_premium_dialog_title))
        // The caller's dismiss listener is attached only when one is given.
        if (onDismissListener != null) {
            dialog.dismissListener(onDismissListener)
        }
        val view = activity.layoutInflater.inflate(R.layout.dialog_text, null)
        val binding = MessageTextBinding.bind(view)
        binding.messageText.text =
            activity.getString(R.string.Base_Theme_MaterialComponents_Dialog_FixedSize, priceString)
        dialog.customView(view, true)

        DialogHelper.tryShowDialog(dialog.build(), activity)
    }
}
