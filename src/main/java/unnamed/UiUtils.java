/*
 * Static helpers for Android UI code: thread checks and posting to the main thread, keyboard and
 * visibility handling, dp and px conversion, view geometry, snackbar, ripple and tap-target
 * styling, and device checks. The main Handler is created on first use and shared by runOnUiThread
 * and runOnUiThreadOrNow. The tablet answer is cached after the first lookup that has a context.
 * When debugEnabled is set at class load, those two posting helpers time each task and log its
 * duration with a caller frame taken from the posting thread's stack.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.snackbar.Snackbar;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.R;

public class UiUtils {
    /**
     * Read once when the class loads, so later flag changes do not switch the posting helpers
     * between their plain and timed paths.
     */
    public static final boolean debugEnabled = DebugFlags.isDebugEnabled();
    private static final String TAG = UiUtils.class.getSimpleName();
    private static Handler mainHandler = null;
    /**
     * Stays null until isTablet is first called with a context; after that, the resource value is
     * kept for the life of the process.
     */
    private static Boolean isTabletCache = null;

    private UiUtils() {

    }

    public static void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) view.setOnClickListener(listener);
    }

    /**
     * The exception is reported through AppUtils before being thrown, so it is recorded even if a
     * caller catches it.
     */
    public static void assertBackgroundThread() {
        if (isOnUiThread()) {
            final IllegalStateException illegalStateException = new IllegalStateException(
                    "Call requires that you call it from a thread " +
                            "other than the UI thread. ");
            AppUtils.logException(illegalStateException);
            throw illegalStateException;
        }
    }

    public static void assertUiThread() {
        if (!isOnUiThread()) {
            final IllegalStateException illegalStateException = new IllegalStateException(
                    "Call requires that you call it from the UI thread. ");
            AppUtils.logException(illegalStateException);
            // Unlike the background check, this also logs an event that describes the application.
            AppUtils.logEvent("ui_thread_ex", DebugFlags.describeApplication(AppUtils.getAppUtilsApplication().getApplication()), null);
            throw illegalStateException;
        }
    }

    /**
     * Only descendants change; the root's own enabled state is left as it is. Nested groups are
     * handled depth first by recursion.
     */
    public static void setEnabledRecursive(boolean enabled, @NonNull ViewGroup root) {
        for(int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup)child);
            }

        }
    }

    /**
     * Uses the system display density and truncates, e.g. 10 dp at density 2.625 gives 26.25,
     * returned as 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Runs the task on the current thread and logs its wall-clock time in milliseconds with the
     * given frame's class, method and line.
     */
    protected static void runLogged(Runnable runnable, StackTraceElement stackTraceElement) {
        long sinceLast = System.currentTimeMillis();
        runnable.run();
        long diff = System.currentTimeMillis() - sinceLast;
        Log.i(TAG, "UIThread took " + stackTraceElement.getClassName() + "." +
                stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber()
                + " = " + diff);
    }

    @SuppressLint("NewApi")
    public static void pulseRipple(final View v) {
        try {
            final Drawable background = v.getBackground();
            // Only acts when the flag is on and the background is a RippleDrawable; other
            // backgrounds are left alone.
            if (DebugFlags.rippleEnabled && background instanceof RippleDrawable) {
                final RippleDrawable ripple = (RippleDrawable) background;
                ripple.setState(new int[] {
                        android.R.attr.state_pressed,
                        android.R.attr.state_enabled
                });
                // new Handler() binds to the calling thread's looper, so the reset to an empty
                // state runs on that thread after 300 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ripple.setState(new int[]{});
                    }
                }, 300);
            }
        } catch (Throwable e) {
            // Any failure, including one from the Handler constructor, is logged and reported
            // instead of propagated.
            Log.w(TAG, "Error starting ripple", e);
            AppUtils.logException(e);
        }
    }

    public static void configureSnackbarText(Snackbar snackbar, int maxLines) {
        TextView actionView = snackbar.getView().findViewById(
                com.google.android.material.R.id.snackbar_action);
        actionView.setEllipsize(TextUtils.TruncateAt.END);
        // The action label is always limited to one line. The message is limited only when
        // maxLines is positive; otherwise its existing limit stays.
        actionView.setMaxLines(1);

        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (maxLines > 0) {
            textView.setMaxLines(maxLines);
        }
    }

    private static int[] getWindowLocation(View view) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        return pos;
    }

    public static int getVerticalOffset(View view, View anchor) {
        int[] viewPos = getWindowLocation(view);
        int[] anchorPos = getWindowLocation(anchor);
        // Both positions are in window coordinates, so the result is the anchor's top minus the
        // view's top, e.g. 340 and 100 give 240. It is negative when the anchor is above the view.
        return anchorPos[1] - viewPos[1];
    }

    public static Handler getMainHandler() {
        // Created lazily with the main looper, so it posts to the UI thread whichever thread first
        // calls this.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = activity.getCurrentFocus();
        // Nothing happens when no view in the activity has focus, since there is then no window
        // token to pass.
        if (currentView != null) {
            inputManager.hideSoftInputFromWindow(currentView.getApplicationWindowToken(), 0);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) return false;
        boolean shouldLoad = true;
        // isDestroyed() is only available from API 17 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17 only isFinishing is checked.
            if (activity.isFinishing()) {
                shouldLoad = false;
            }
        } else {
            shouldLoad = !activity.isFinishing() && !activity.isDestroyed();
        }
        return shouldLoad;
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isTablet(Context context) {
        // A null context before anything is cached returns false without caching, so a later call
        // that has a context still reads the resource.
        if (isTabletCache == null && context != null)
            isTabletCache = context.getResources().getBoolean(R.bool.a);
        return isTabletCache == null ? false : isTabletCache;
    }

    public static boolean isVisible(@NonNull View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    public static void enableMarquee(TextView view) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.requestFocus();
        view.setSelected(true);
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // This also truncates, so conversions do not round-trip: 10 dp becomes 26 px at density
        // 2.625, and 26 px comes back as 9 dp.
        return (int) (px / displayMetrics.density);
    }

    public static void runOnUiThread(final Runnable runnable) {
        if (!debugEnabled) {
            // Always posts, even when already on the UI thread, so the task runs after the current
            // message has finished.
            getMainHandler().post(runnable);
        } else {
            // The stack is captured here on the posting thread, and element 3 of it is what
            // runLogged reports when the task later runs.
            final StackTraceElement[] elms = Thread.currentThread().getStackTrace();
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    runLogged(runnable, elms[3]);
                }
            });
        }
    }

    public static void runOnUiThreadOrNow(final Runnable runnable) {
        if (!debugEnabled) {
            // Runs inline when already on the UI thread, so the task finishes before this method
            // returns; otherwise it is queued.
            if (isOnUiThread()) {
                runnable.run();
            } else {
                runOnUiThread(runnable);
            }
        } else {
            final StackTraceElement[] elms = Thread.currentThread().getStackTrace();
            if (isOnUiThread()) {
                runLogged(runnable, elms[3]);
            } else {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runLogged(runnable, elms[3]);
                    }
                });
            }
        }
    }

    public static void scrollToBottom(final View view, final ScrollView scrollView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // view.getBottom() is read when the posted task runs, not when scrollToBottom is
                // called.
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });

    }

    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (view != null) {
            // The flag picks between setBackground and the older setBackgroundDrawable, and both
            // receive the same drawable.
            if (DebugFlags.useSetBackground) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        } else {
            // A null view is reported rather than thrown.
            AppUtils.logException(new Exception("Keep trying to set background on null view"));
        }
    }

    public static void setVisibilityAll(int visibility, View... views) {
        // null entries are skipped, so callers can pass optional views.
        for (View view : views)
            if (view != null)
                view.setVisibility(visibility);
    }

    public static void setVisibleAll(boolean visible, View... views) {
        // false maps to GONE, which frees the layout space, not to INVISIBLE.
        setVisibilityAll(visible ? View.VISIBLE : View.GONE, views);
    }

    public static TapTargetView showTapTarget(Activity activity, View view, int title, int description, @Nullable TapTargetView.Listener tapTargetViewListener) {
        // title and description are string resource ids, resolved through the activity.
        com.getkeepsafe.taptargetview.TapTarget target = com.getkeepsafe.taptargetview.TapTarget.forView(view,
                activity.getString(title), activity.getString(description));
        final int colorId = R.color.a;
        // The outer and target circles share one color resource, and the target is cancelable,
        // tinted and drawn with a shadow.
        return TapTargetView.showFor(activity,
                target
                        .outerCircleColor(colorId)
                        .targetCircleColor(colorId)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false)
                        .targetRadius(60),
                tapTargetViewListener);
    }


    /** Running on a TV (Android TV, Fire TV): the UI mode is television. */
    public static boolean isTvDevice(Context context) {
        // A missing UiModeManager is treated as not a TV.
        android.app.UiModeManager uiModeManager = (android.app.UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Lets the screen follow the system brightness: drops any brightness override of the window. */
    public static void adjustScreenBrightness(Activity activity) {
        android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // The changed params take effect only when they are written back with setAttributes.
        activity.getWindow().setAttributes(params);
    }
}
