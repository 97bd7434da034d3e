/*
 * Shows a compact playback bar that reads its title, pause state and media type from
 * CastController and sends its button clicks back to that controller. refresh posts updateView to
 * the UI thread. updateView then waits for an asynchronous battery-warning check, which either
 * shows the cast icon, starts its colour pulse and tries the one-time hint, or hides the icon and
 * tears both down. The hint reference and the animator are the shared state. dismissDozeWarning
 * clears them, and it runs when the warning no longer applies, when hideDozeWarning is called, or
 * when the view becomes GONE. onClick routes each tap by view id to playback commands, the playing
 * screen or the warning dialog.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.connectsdk.core.MediaInfo;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;
import com.bratavex.mirroring.util.connectsdkhelper.control.MediaHelperKtx;

import java.lang.ref.WeakReference;

import unnamed.AppUtils;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import unnamed.DozeWarningDialog;
import unnamed.MirroringPrefs;
import unnamed.UiUtils;

/**
 * Compact playback bar with title, play/pause, next, thumbnail and a cast icon. The icon shows and
 * pulses only while shouldShowBatteryWarning reports true for non-image media. It can also anchor a tap-target
 * hint that is shown once.
 */
public class MiniController extends RelativeLayout implements View.OnClickListener {

    private AppCompatImageView playPauseButton;

    private AppCompatImageView nextButton;
    private TextView titleView;

    private View container;


    private ImageView thumbnailView;

    private ImageView castIconView;

    private static final String logTag = MiniController.class.getName();

    /**
     * The field initializer runs before the constructor body, so the controller exists before
     * bindViews wires any listener.
     */
    private CastController controller = CastController.getInstance(null);

    /**
     * Non-null while a hint is showing. showTutorial creates a new hint only when this is null at
     * call time.
     */
    private TapTargetView tapTargetView;

    private ValueAnimator tintAnimator;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating into this view attaches the children, so bindViews must run afterwards to find
        // them by id.
        LayoutInflater.from(context).inflate(R.layout.p, this);
        bindViews();

    }

    /**
     * Walks the chain of wrapped contexts until it reaches an Activity, and returns null if the
     * chain ends first, for example with an application context. showTutorial checks for null, but
     * openDialog passes the result on unchecked.
     */
    private Activity getActivity() {
        Context context = getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    /**
     * Once tapTargetView is null, only the tint animation is stopped. Clearing it lets a later showTutorial create a new
     * hint. If the hide call throws, the exception is logged, and the reference and tint animation
     * are left as they were.
     */
    private void dismissDozeWarning() {
        if(tapTargetView != null) {
            try {
                
                tapTargetView.dismiss(false);
                tapTargetView = null;
                stopTintAnimation();
            } catch (NullPointerException e) {
                Log.w(logTag, "Exception while hiding doze warning", e);
                AppUtils.logException(e);
            }
        } else {
            stopTintAnimation();
        }
    }

    private void bindViews() {

        container = findViewById(R.id.r1);
        titleView = (TextView) findViewById(R.id.t1);
        playPauseButton = (AppCompatImageView) findViewById(R.id.u1);
        nextButton = (AppCompatImageView) findViewById(R.id.s1);

        thumbnailView = (ImageView) findViewById(R.id.v1);

        castIconView = (ImageView) findViewById(R.id.q1);

        // The bar and all its children share one listener, and onClick tells them apart by id.
        setOnClickListener(this);

        container.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);

        castIconView.setOnClickListener(this);

    }

    private void updateView() {
        // Nothing is updated while the bar is not VISIBLE, so the display stays stale until
        // refresh is called again after it is shown.
        boolean visible = getVisibility() == View.VISIBLE;
        if (visible) {
            String title = controller.getMediaTitle();
            // Both an empty title and the literal text "null" are shown as a blank title.
            if (TextUtils.isEmpty(title) || "null".equals(title)) {
                title = "";
            }
            titleView.setText(title);

            MediaInfo currentMedia = controller.getCurrentMediaInfo();
            // Captured as final so the asynchronous callback below sees the media type from the
            // moment of this call.
            final boolean isImage = currentMedia != null && currentMedia.getType() == MediaInfo.MediaType.IMAGE;


            MediaHelperKtx.accessor.getInstance().shouldShowBatteryWarning(new Continuation<Boolean>() {
                @Override
                public CoroutineContext getContext() {
                    return EmptyCoroutineContext.INSTANCE;
                }

                @Override
                public void resumeWith(Object result) {
                    boolean needsDeviceAuthentication = (Boolean) result;
                    if (needsDeviceAuthentication && !isImage) {
                        // The icon is made visible before showTutorial runs, because showTutorial
                        // requires a visible icon before it will anchor a hint to it.
                        castIconView.setVisibility(View.VISIBLE);
                        startTintAnimation();
                        showTutorial();
                    } else {
                        castIconView.setVisibility(View.GONE);
                        dismissDozeWarning();
                    }
                }
            });

            // setPlaybackPaused also runs updateControls, which hides play/pause for image media.
            setPlaybackPaused(controller.isPaused());
        }
    }

    private void updateControls() {
        MediaInfo media = controller.getCurrentMediaInfo();
        // Play/pause is shown when no media is loaded or the media is not an image, and hidden
        // only for images.
        UiUtils.setVisibleAll(media == null || media.getType() != MediaInfo.MediaType.IMAGE, playPauseButton);
    }

    private void startTintAnimation() {
        int from = ContextCompat.getColor(getContext(), R.color.e);
        int to = ContextCompat.getColor(getContext(), R.color.m);

        // Stopping first means repeated calls never leave an older animator running that also
        // tints the icon.
        stopTintAnimation();
        tintAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        // With a 1000 ms duration and infinite reversing, the tint moves from the first colour to
        // the second and back every 2 seconds.
        tintAnimator.setDuration(1000);
        tintAnimator.setRepeatMode(ValueAnimator.REVERSE);
        tintAnimator.setRepeatCount(ValueAnimator.INFINITE);

        tintAnimator.addUpdateListener(new TintUpdateListener(castIconView));

        tintAnimator.start();
    }

    private void openDialog() {
        DozeWarningDialog.showDozeWarning(getActivity(), false, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    private void showTutorial() {
        Activity activity = getActivity();
        // These checks are taken before the asynchronous call, so the callback acts on the state
        // at call time, not at the time the result arrives.
        final boolean b = getVisibility() == View.VISIBLE;
        final boolean c = castIconView != null && castIconView.getVisibility() == View.VISIBLE;
        final boolean e = tapTargetView == null;
        final boolean dozeHintShown = MirroringPrefs.isShowedDozeMiniHint(AppUtils.getAppUtilsApplication().getApplication());

        MediaHelperKtx.accessor.getInstance().shouldShowBatteryWarning(new Continuation<Boolean>() {
            @Override
            public void resumeWith(Object result) {
                // The hint appears only when there is an Activity, the bar and icon were visible,
                // the hint was never recorded as shown, the check returns true, and no hint
                // already existed.
                if(activity != null && b && c && !dozeHintShown && ((boolean)result) && e) {
                    tapTargetView = UiUtils.showTapTarget(activity,
                            castIconView,
                            R.string.doze_hint_title,
                            R.string.z,
                            new TapTargetView.Listener() {
                        @Override
                        public void onTargetCancel(TapTargetView view) {
                            super.onTargetCancel(view);
                            // Cancelling, clicking the target or clicking the outer circle records
                            // the hint as shown, so it is not offered again. A plain dismissal
                            // records nothing.
                            MirroringPrefs.setShowedDozeMiniHint(AppUtils.getAppUtilsApplication().getApplication(), true);
                        }

                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            MirroringPrefs.setShowedDozeMiniHint(AppUtils.getAppUtilsApplication().getApplication(), true);
                            // Clicking the target also opens the warning dialog, in the same way
                            // as tapping the icon.
                            openDialog();
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean inside) {
                            super.onTargetDismissed(view, inside);

                        }

                        @Override
                        public void onOuterCircleClick(TapTargetView view) {
                            super.onOuterCircleClick(view);
                            MirroringPrefs.setShowedDozeMiniHint(AppUtils.getAppUtilsApplication().getApplication(), true);
                        }
                    });
                }
            }

            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }
        });
    }

    private void stopTintAnimation() {
        if(tintAnimator != null) {
            // Removing the listeners before end() stops the final animated value from being
            // applied, so the icon keeps the last tint it showed.
            tintAnimator.removeAllUpdateListeners();
            tintAnimator.end();
            tintAnimator = null;
        }
    }

    public void refresh() {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    public void hideDozeWarning() {
        dismissDozeWarning();
    }

    public void showTutorialIfNeeded() {
        showTutorial();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // This check is separate from the chain below, so a cast-icon click also passes through
        // that chain after the dialog opens.
        if (viewId == castIconView.getId()) {
            AppUtils.logEvent("traingle_mini","true", null);
            openDialog();


        }
        if (viewId == R.id.u1) {
            controller.getSubtitleHelper().refreshPlayState();
        } else if (viewId == R.id.s1) {
            controller.getSubtitleHelper().next();
        } else if (viewId == this.getId() || viewId == R.id.r1) {
            // A click on the bar itself or its container opens the playing screen without
            // transition options.
            controller.startPlayingActivity(getContext(), null, true);
        } else if (viewId == thumbnailView.getId()) {
            Bundle options = null;

            // The scene transition is used only when the debug flag is set and the host is not
            // visible. It pairs the thumbnail with a view that has the same transition name in the
            // started activity.
            if (DebugFlags.isLollipop && !controller.isHostVisible()) {
                ActivityOptions activityOptions = ActivityOptions
                        .makeSceneTransitionAnimation(getActivity(), thumbnailView, "play_action_view");
                options = activityOptions.toBundle();
            }
            controller.startPlayingActivity(getContext(), options, true);
        } else {
            Log.w(logTag, "uknown id " + viewId);
        }
    }

    public void setPlaybackPaused(boolean paused) {
        // One drawable is shown while playing and another while paused, and the control's
        // visibility is then re-checked for the media type.
        if (!paused) {
            playPauseButton.setImageResource(R.drawable.l);
        } else {
            playPauseButton.setImageResource(R.drawable.n);
        }
        updateControls();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Only GONE tears down the hint and the pulse, while INVISIBLE leaves both in place.
        if (visibility == GONE) {
            dismissDozeWarning();
        }
    }

    /**
     * The class is static and holds a weak reference, so the endlessly repeating animator does not
     * keep the icon view alive through its listener.
     */
    private static class TintUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private WeakReference<ImageView> viewRef;

        public TintUpdateListener(ImageView imageView) {
            viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {

            ImageView imageView = viewRef.get();

            if(imageView != null) {
                int color = (Integer) valueAnimator.getAnimatedValue();

                // The tint is applied to whichever drawable the icon holds on each frame, so a
                // replaced drawable picks up the pulse on the next update.
                DrawableCompat.setTint(imageView.getDrawable(), color);
            }
        }
    }
}
