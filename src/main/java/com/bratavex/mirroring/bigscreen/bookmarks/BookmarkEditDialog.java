/*
 * Shows a dialog for entering or editing a bookmark's title and URL, and reports the result to a
 * listener only when both fields are filled. Starting values come from the caller, and the dialog
 * is only shown if the activity is still alive.
 */
package com.bratavex.mirroring.bigscreen.bookmarks;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jirbo.adcolony.R;
import com.bratavex.android.utils.DialogHelper;

import unnamed.UiUtils;

public class BookmarkEditDialog {


    public static void show(Activity activity, String url, String title, OnBookmarkSavedListener listener) {

        final LayoutInflater layoutInflater = activity.getLayoutInflater();

        final com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity);
        builder.setTitle(R.string.Base_TextAppearance_AppCompat_Widget_Switch);

        View view = layoutInflater.inflate(2131558440, null);
        builder.setView(view);

        final TextView titleView = (TextView) view.findViewById(2131362009);
        final TextView urlView = (TextView) view.findViewById(2131362003);
        // A null title or URL leaves that field empty for the user to fill in.
        titleView.setText(title);
        urlView.setText(url);

        builder.setPositiveButton(com.connectsdk.R.string.ok_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With either field empty the user sees an error instead and the listener is not
                // called, so nothing is saved.
                if (TextUtils.isEmpty(titleView.getText()) || TextUtils.isEmpty(urlView.getText())) {
                    DialogHelper.showErrorDialogAsync(activity, activity.getString(com.connectsdk.R.string.generic_error_dialog_title), activity.getString(R.string.Base_Widget_AppCompat_ActionBar_Solid), null);
                } else {
                    listener.onSaved(titleView.getText().toString(), urlView.getText().toString());
                }
            }
        });
        builder.setNegativeButton(com.connectsdk.R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Builds the dialog but skips showing it when isActivityAlive reports the activity is not
        // alive.
        if (UiUtils.isActivityAlive(activity)) {
            builder.create().show();
        }
    }

    public interface OnBookmarkSavedListener {
        void onSaved(String title, String url);
    }
}
