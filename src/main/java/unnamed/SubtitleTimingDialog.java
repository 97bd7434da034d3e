/*
 * Shows a dialog for shifting subtitle timing by a chosen step. Four option views act as a
 * single-choice group, and each one's tag holds a step in seconds. The plus and minus buttons feed
 * two PublishSubjects: every click shows a toast with the running total, and once clicks pause for
 * 500 ms the burst is sent as one millisecond offset to CastController. bindOptionViews and the
 * preselecting click must run before any plus or minus click, since both streams read
 * selectedView.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Notification;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

/**
 * This class creates a dialog which presents options to change subtitle delay in seconds.
 * Dialog can help to plus or minus subtitle timing.
 */

public class SubtitleTimingDialog {
    /**
     * Set by bindOptionViews and read as the step size. The dialog preselects a view before any
     * click, so this is non-null once show has run.
     */
    private View selectedView = null;
    /**
     * Each plus click emits true; the value is never read, and only the number of emissions per
     * burst matters.
     */
    private PublishSubject<Boolean> plusClicks = PublishSubject.create();
    private PublishSubject<Boolean> minusClicks = PublishSubject.create();
    /**
     * Counts clicks in the burst not yet sent; it drives the toast total and resets to zero when
     * the burst is flushed.
     */
    private int plusCount = 0;
    private int minusCount = 0;
    /**
     * Held so that a new toast cancels the one still showing instead of queueing behind it.
     */
    private Toast toast = null;

    private void bindOptionViews(View layout, int... ids) {
        // Each listener marks the clicked view as selected and repaints the whole group, using one
        // colour for it and the other colour for the rest, so only one option looks selected.
        for (final int id : ids) {
            layout.findViewById(id).setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               for (int tid : ids) {
                                                                   View tview = layout.findViewById(tid);
                                                                   if (tid == v.getId()) {
                                                                       selectedView = v;
                                                                       tview.setBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.i));
                                                                   } else {
                                                                       tview.setBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.d));
                                                                   }
                                                               }
                                                           }
                                                       }
            );
        }
    }

    private void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @NonNull
    public Double readStepValue(View v) {
        // The tag must be a decimal string. A non-String tag throws ClassCastException, and a
        // non-numeric one throws NumberFormatException.
        String tag = (String) v.getTag();

        return Double.parseDouble(tag);
    }

    public void show(final Context context) {
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);

        View layout = LayoutInflater.from(context)
                .inflate(R.layout.E, null, false);
        builder.setView(layout);
        builder.setTitle(R.string.V1);
        builder.setPositiveButton(R.string.k0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Listeners are bound before the click below, so the preselection goes through them and
        // sets selectedView.
        bindOptionViews(layout, R.id.X3, R.id.Y3, R.id.Z3, R.id.a4);

        layout.findViewById(R.id.Z3).callOnClick();

        // Buffering against a debounced copy of the same subject closes a batch whenever clicks
        // pause for 500 ms, so a quick burst arrives as one list, which observeOn delivers on the
        // main thread.
        plusClicks.doOnEach(new Consumer<Notification<Boolean>>() {
                    @Override
                    public void accept(Notification<Boolean> booleanEmission) throws Exception {
                        plusCount++;
                        double time = readStepValue(selectedView);
                        // Truncates to whole milliseconds for display: three clicks at 0.1 s give
                        // (int) 300.00000000000006 = 300, shown as "+0.3".
                        double ret = (int) (plusCount * time * 1000);
                        ret /= 1000.0;
                        showToast(context, "+" + ret);
                    }
                })
                .buffer(plusClicks.debounce(500, TimeUnit.MILLISECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Boolean>>() {
                    @Override
                    public void accept(List<Boolean> booleans) throws Exception {
                        plusCount = 0;
                        double time = readStepValue(selectedView);
                        // The step is truncated to milliseconds before it is multiplied, so a 0.5
                        // s step with three buffered clicks sends 500 * 3 = 1500.
                        int timeInt = (int) (time * 1000);
                        timeInt = timeInt * booleans.size();
                        CastController.getInstance(null).changeSubtitleTiming(context, timeInt);
                        // Clearing the field means the first toast of the next burst does not
                        // cancel the one still showing.
                        toast = null;
                    }

                });

        // Mirrors the plus stream except that the sent offset is negated, so two clicks at 0.25 s
        // send -500.
        minusClicks
                .doOnEach(new Consumer<Notification<Boolean>>() {
                    @Override
                    public void accept(Notification<Boolean> booleanEmission) throws Exception {
                        minusCount++;
                        double time = readStepValue(selectedView);
                        double ret = (int) (minusCount * time * 1000);
                        ret /= 1000.0;
                        showToast(context, "-" + ret);
                    }
                })
                .buffer(minusClicks.debounce(500, TimeUnit.MILLISECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Boolean>>() {
                    @Override
                    public void accept(List<Boolean> booleans) throws Exception {
                        minusCount = 0;
                        double time = readStepValue(selectedView);
                        int timeInt = (int) (time * 1000);
                        timeInt = timeInt * booleans.size();
                        CastController.getInstance(null).changeSubtitleTiming(context, timeInt * -1);
                        toast = null;
                    }
                });

        layout.findViewById(R.id.e).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusClicks.onNext(true);
            }
        });
        layout.findViewById(R.id.l3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusClicks.onNext(true);
            }
        });

        DialogHelper.setDialogWidthOnShowListener(dialog, UiUtils.pxToDp(context.getResources().getDimensionPixelSize(R.dimen.b)), false);
        // The dialog is shown only for a live Activity context, but the subscriptions above are
        // set up either way.
        if (context instanceof Activity && UiUtils.isActivityAlive((Activity) context)) {
            dialog.show();
        }
    }
}
