/*
 * Shows a changelog dialog once after the app's version name changes, and also on demand.
 * showIfNew reads the version name from the package manager and compares it with the one stored in
 * default shared preferences. It stores the current name whenever that name is non-empty, and
 * builds the dialog only when a different earlier value was stored, so a first run with nothing
 * stored shows nothing. The dialog lists entries loaded from a typed array of string-array
 * resources, flattened into headers and items that a RecyclerView adapter renders with two
 * layouts. Each public call makes a fresh instance, so no state outlives a call.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.AndroidUtils;
import com.bratavex.android.utils.R;
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CookieSetup {

    private static final String TAG = CookieSetup.class.getSimpleName();
    private final Context context;
    /**
     * Filled lazily from the package info in checkVersion(); stays null if the package lookup
     * fails.
     */
    private String versionName = null;

    /**
     * Preference key shared by getLastVersion() and saveVersion(); both must use it for the
     * comparison to work.
     */
    private static final String LAST_VERSION = "changes.dialog.lastversion";

    private CookieSetup(Context context) {
        this.context = context;
    }

    /**
     * Returns the last version saved in the preferences, or null.
     */
    private String getLastVersion() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(LAST_VERSION, null);
    }

    @NonNull
    private List<ChangeLogEntry> loadEntries() {
        // Builds a flat list in array order: a header, its items, the next header, its items, and
        // so on.
        List<ChangeLogEntry> entries = new ArrayList<>();
        Resources res = context.getResources();
        TypedArray ta = res.obtainTypedArray(R.array.changelog_versions);
        int num = ta.length();
        for (int i = 0; i < num; i++) {
            // A slot of the typed array that is not a resource reference yields the default 0,
            // which the else branch reports through AppUtils.logException and then skips.
            int id = ta.getResourceId(i, 0);
            if (id > 0) {
                // Turns the resource entry name into the header text by replacing the first
                // underscore with a space and every later one with a dot; e.g. version_2_1_0
                // becomes "version 2" plus "_1_0", then "version 2.1.0".
                String name = res.getResourceEntryName(id).replaceFirst("_", " ").replace("_", ".");
                HeaderEntry headerEntry = new HeaderEntry(name);
                entries.add(headerEntry);
                // Each referenced resource must itself be a string array; its strings become the
                // items under this header.
                String[] items = res.getStringArray(id);
                for (String item : items) {
                    entries.add(new ItemEntry(item, headerEntry));
                }
            } else {
                AppUtils.logException(new Exception("ID " + id + " didn't work on change log"));
            }
        }
        // The TypedArray is released only after every id has been read from it, as TypedArray
        // requires.
        ta.recycle();
        return entries;
    }

    private boolean hasVersionName() {
        return !TextUtils.isEmpty(versionName);
    }

    /**
     * Saves the current version into shared preferences so
     * we can compare it later
     */
    private void saveVersion() {
        // An empty or null version name is never written, so a failed lookup leaves the previously
        // stored value in place.
        if (hasVersionName()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                    .edit();
            editor.putString(LAST_VERSION, versionName);
            editor.apply();
        }
    }

    private Dialog buildDialog() {
        // Any Throwable during inflation, entry loading or showing is logged and turned into a
        // null return, so callers must accept null.
        try {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            final View view = inflater.inflate(R.layout.changelog_dialog, null);
            // Positive only dismisses; negative first opens the feedback dialog for the same
            // context, then dismisses this one.
            Dialog dialog = new MaterialDialog.Builder(this.context).customView(view, false).cancelable(true)
                    .positiveText(com.connectsdk.R.string.ok_dialog_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .negativeText(R.string.changelog_feedback)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            AndroidUtils.showFeedbackDialog(context);
                            dialog.dismiss();
                        }
                    }).title(R.string.changelog_title)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Resets the scroll view to the top each time the dialog appears, so
                            // the list opens at its first header.
                            final NestedScrollView contentView = view.findViewById(R.id.changelog_scroll);
                            contentView.scrollTo(0, 0);
                        }
                    })
                    .build();
            RecyclerView recyclerView = view.findViewById(R.id.changelog_list);
            recyclerView.setLayoutManager(new RecyclerViewLinearLayout(this.context));
            // The adapter is filled after the dialog is built but before it is shown, so the list
            // is complete when it first appears.
            final List<ChangeLogEntry> entries = loadEntries();
            final ChangeLogAdapter adapter = new ChangeLogAdapter(this.context, entries);
            recyclerView.setAdapter(adapter);
            // Shows the dialog only for an Activity that UiUtils.isActivityAlive accepts; for any
            // other context the dialog is built and returned unshown.
            if (context instanceof Activity && UiUtils.isActivityAlive((Activity) this.context))
                dialog.show();
            return dialog;
        } catch (Throwable e) {
            Log.w(TAG, "Error showing changes dialog", e);
            return null;
        }
    }

    /**
     * Checks the current version against the saved version.
     */
    private Dialog checkVersion() {
        // The version name is looked up once per instance; on NameNotFoundException it stays null
        // and the method falls through to return null.
        if (versionName == null) {
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "could not get version name from manifest!", e);
            }
        }

        if (hasVersionName()) {
            // The stored value is read before saveVersion() overwrites it; swapping these two
            // steps would make the comparison always equal and the dialog would never appear.
            String lastV = getLastVersion();
            saveVersion();
            // A null stored value means a first run, so no dialog. Any difference shows it,
            // including a downgrade; e.g. stored "2.1" and current "2.0" are not equal.
            if (lastV != null && !versionName.equals(lastV)) {
                return buildDialog();
            }
        }
        return null;
    }

    /**
     * Stores the current version as the last seen one, and shows the changes dialog when an earlier,
     * different version was seen before.
     *
     * @return the shown changes dialog, or null
     */
    public static Dialog showIfNew(Context context) {
        return new CookieSetup(context).checkVersion();
    }

    /**
     * Builds the changes dialog and shows it when the context is a usable activity.
     *
     * @return the created changes dialog, or null
     */
    public static Dialog showDialog(Context context) {
        return new CookieSetup(context).buildDialog();
    }


    private interface ChangeLogEntry {
        String getText();
    }

    /**
     * The adapter tells headers from items by this class alone.
     */
    private class HeaderEntry implements ChangeLogEntry {
        private String text;

        public HeaderEntry(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }
    }

    /**
     * One changelog line, placed in the list after its header.
     */
    private class ItemEntry implements ChangeLogEntry {
        private String text;

        public ItemEntry(String text, HeaderEntry parent) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }
    }

    private class ChangeLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ChangeLogEntry> items;
        private final Context context;

        public ChangeLogAdapter(Context context, List<ChangeLogEntry> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // View type 0 gets the header layout; any other type gets the item layout. This
            // matches the values returned by getItemViewType.
            switch (viewType) {
                case 0:
                    LayoutInflater inflater = LayoutInflater.from(context);
                    return new HeaderViewHolder(inflater.inflate(R.layout.changelog_header, parent, false));
                default:
                    inflater = LayoutInflater.from(context);
                    return new ItemViewHolder(inflater.inflate(R.layout.changelog_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ChangeLogEntry entry = items.get(position);
            // Chooses the text view by holder class; both kinds of holder show entry.getText().
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.textView.setText(entry.getText());
            } else { // instanceof HeaderViewHolder
                ((HeaderViewHolder) holder).textView.setText(entry.getText());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for headers and 1 for items; these values must stay in step with the
            // switch in onCreateViewHolder.
            return items.get(position) instanceof HeaderEntry ? 0 : 1;
        }

        public class ItemViewHolder extends
                RecyclerView.ViewHolder {
            private final TextView textView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.changelog_item_text);
                // Item text turns web links, e-mail addresses, phone numbers and map addresses
                // into tappable links; header text gets no linkification.
                textView.setAutoLinkMask(Linkify.ALL);
            }
        }

        public class HeaderViewHolder extends
                RecyclerView.ViewHolder {
            private final TextView textView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.changelog_header_text);
            }
        }
    }

}
