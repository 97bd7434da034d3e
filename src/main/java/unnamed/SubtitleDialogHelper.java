/*
 * Runs a subtitle search dialog. showSubtitleDialog fills the form from its arguments or from
 * values saved in MirroringPrefs, sets up the language spinner, and may search at once. Searches
 * go through onSearchClicked, which saves the inputs and calls startSubtitleSearch. Its callback
 * lists srt and vtt results, shows a progress dialog while a picked track downloads, then passes
 * the data to the listener. The static languages list and the spinner share one order, because
 * spinner positions index into it.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drabelia.asyncsubtitles.SubtitleLoader;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.widgets.RecyclerViewLinearLayout;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SubtitleDialogHelper {
    /**
     * Log tag shared by every warning and error log in this class.
     */
    private static final String TAG = "yk0";
    /**
     * Static, so all instances share it. Each populateLanguageSpinner call replaces it, and any
     * spinner position is read against the most recently built list.
     */
    private static List<LanguageSettings> languages;
    private final Context context;
    /**
     * Progress dialog for the download in flight. It is set when a track is picked, set back to
     * null by its own dismiss listener, and closed by onDownloaded if still showing.
     */
    private MaterialDialog subtitleDialog;

    public interface OnSubtitleClickListener {
        void onSubtitleSelected(SubtitleTrack subtitleTrack, int i);
    }

    public SubtitleDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Dismisses first, then reports that nothing was chosen by passing null name, null data and
     * false to the listener.
     */
    public void onCancelClicked(DialogInterface dialog, final SubtitlesManager.SubtitleListener listener) {
        dialog.dismiss();
        listener.onSubtitleSelected(null, null, false);
    }

    /**
     * Clears the stored password through SubtitlesManager before asking it to show the login. Any
     * of the listed crypto or encoding exceptions is logged and reported, and the login is still
     * shown.
     */
    public void onConfirmClicked(DialogInterface dialog, final SubtitlesManager.SubtitleListener listener) {
        dialog.dismiss();
        try {
            SubtitlesManager.getInstance().clearPassword();
        } catch (NoSuchPaddingException | InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.w(TAG, "Error clearing password", e);
            AppUtils.logException(e);
        }
        SubtitlesManager.getInstance().showLogin(this.context, listener);
    }

    /**
     * Puts the form into search mode: it shows the H2 view, hides the list and the no-results
     * image, and shows the progress bar. The callback below restores visibility when results or an
     * error arrive, and the code at the end does so if the search fails to start. year goes
     * through untouched, and language is sent in its toString form.
     */
    private void startSubtitleSearch(final Dialog materialDialog, View view, final SubtitlesManager.SubtitleListener listener, final String name, final String season, final String episode, String year, final long duration, final String fileHash, final LanguageSettings language, final boolean addHI) {
        view.findViewById(R.id.H2).setVisibility(View.VISIBLE);
        final View noResultsImage = view.findViewById(R.id.O0);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.d3);
        final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.c2);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        noResultsImage.setVisibility(View.GONE);
        SubtitleLoader.SubtitleCallback callback = new SubtitleLoader.SubtitleCallback() {
            @Override
            public void onResults(List<SubtitleTrack> results) {
                // Logs every raw result before filtering, but only when debug logging is on.
                if (DebugFlags.isDebugEnabled()) {
                    for (SubtitleTrack r : results) {
                        Log.w(TAG, "Subs " + r.toString());
                    }
                }
                // Keeps a track only if its lower-cased format is exactly srt or vtt; for example,
                // SRT passes and ass is dropped.
                final ArrayList<SubtitleTrack> filteredResults = new ArrayList<>();
                for (SubtitleTrack member : results) {
                    String ext = member.getFormat().toLowerCase();
                    if (ext.equals("srt") || ext.equals("vtt")) {
                        filteredResults.add(member);
                    }
                }
                // Tracks matching the requested duration come first, then by numeric rating, highest first.
                Collections.sort(filteredResults, new Comparator<SubtitleTrack>() {
                    @Override
                    public int compare(SubtitleTrack lhs, SubtitleTrack rhs) {
                        long lhsDuration = lhs.getDuration();
                        long rhsDuration = rhs.getDuration();
                        // A duration difference decides only when exactly one side equals the
                        // requested duration, and that side sorts first. For example, requested
                        // 5400 with lhs 5400 and rhs 5000 gives -1. Equal durations, or neither
                        // matching, fall through to the ratings.
                        if (lhsDuration != rhsDuration) {
                            if (rhsDuration == duration) {
                                return 1;
                            }
                            if (lhsDuration == duration) {
                                return -1;
                            }
                        }
                        String lhsRating = lhs.getRating();
                        String rhsRating = rhs.getRating();
                        if (lhsRating == null && rhsRating == null) {
                            return 0;
                        }
                        // Numeric ratings sort highest first. For lhs 7.5 and rhs 8.1, 8.1 is
                        // compared to 7.5 and the positive result puts rhs first. A null rating
                        // makes parseDouble throw NullPointerException and non-numeric text throws
                        // NumberFormatException, and both are caught below.
                        try {
                            Double lhsValue = Double.parseDouble(lhsRating);
                            return Double.valueOf(Double.parseDouble(rhsRating)).compareTo(lhsValue);
                        } catch (NumberFormatException | NullPointerException e) {
                            // Fallback when a rating is not numeric. Two non-null ratings compare
                            // as strings in reverse order. When only one side is null, the
                            // returned -1 or 1 puts the null-rated track first.
                            if (lhsRating != null && rhsRating != null) {
                                return rhsRating.compareTo(lhsRating);
                            }
                            if (rhsRating != null && lhsRating == null) {
                                return -1;
                            }
                            if (lhsRating != null && rhsRating == null) {
                                return 1;
                            }
                            AppUtils.logException(new Exception("Strange compare between: " + lhsRating + " and " + rhsRating));
                            return 0;
                        }
                    }
                });
                // Shows the list and hides the progress bar before the adapter is set. The check
                // below then swaps in the no-results image when nothing survived the filter.
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                SubtitleAdapter adapter = new SubtitleAdapter(filteredResults, new OnSubtitleClickListener() {
                    @Override
                    public void onSubtitleSelected(SubtitleTrack sub, int position) {
                        // Each pick builds a new indeterminate progress dialog and stores it in
                        // subtitleDialog so onDownloaded can close it. The addHI choice made at
                        // search time is passed on to the download.
                        SubtitleDialogHelper.this.subtitleDialog = new MaterialDialog.Builder(SubtitleDialogHelper.this.context).progressIndeterminateStyle(false).title(R.string.q0).content(R.string.p0).progress(true, 100).build();
                        // Setting the field back to null on dismiss keeps onDownloaded from
                        // touching a dialog that is already gone.
                        SubtitleDialogHelper.this.subtitleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                SubtitleDialogHelper.this.subtitleDialog = null;
                            }
                        });
                        SubtitleDialogHelper.this.subtitleDialog.show();
                        SubtitlesManager.getInstance().downloadSubtitle(sub, addHI);
                    }
                });
                recyclerView.setLayoutManager(new RecyclerViewLinearLayout(SubtitleDialogHelper.this.context));
                recyclerView.setAdapter(adapter);
                // An empty filtered list still gets an adapter, but the list is hidden and the
                // no-results image shown.
                if (filteredResults.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    noResultsImage.setVisibility(View.VISIBLE);
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                noResultsImage.setVisibility(View.GONE);
            }

            @Override
            public void onDownloaded(boolean success, String data, SubtitleTrack chosenSubtitle) {
                // Closes the download progress dialog first, then the search dialog.
                // IllegalArgumentException from either dismiss is caught and logged, so the result
                // still reaches the listener or the toast.
                if (SubtitleDialogHelper.this.subtitleDialog != null && SubtitleDialogHelper.this.subtitleDialog.isShowing()) {
                    try {
                        SubtitleDialogHelper.this.subtitleDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "odd excpetion ", e);
                    }
                }
                Dialog dialog = materialDialog;
                if (dialog != null && dialog.isShowing()) {
                    try {
                        materialDialog.dismiss();
                    } catch (IllegalArgumentException e2) {
                        Log.w(TAG, "Error closing dialog", e2);
                        AppUtils.logException(e2);
                    }
                }
                // On success the listener gets the track's file name, the downloaded data and
                // false. On failure the listener is not called; only a long toast is shown,
                // through the application context.
                if (success) {
                    listener.onSubtitleSelected(chosenSubtitle.getFileName(), data, false);
                    return;
                }
                Log.w(TAG, "Error downloading subtitle");
                Context context = AppUtils.getAppUtilsApplication().getApplication();
                Toast.makeText(context, R.string.t0, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLogin(boolean success) {
                // Only a failed login shows anything: an error dialog built from string resources.
                if (!success) {
                    DialogHelper.showErrorDialogFromResources(SubtitleDialogHelper.this.context, R.string.U0, R.string.w0);
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.w(TAG, "Subtitles error ", error);
                Context context = AppUtils.getAppUtilsApplication().getApplication();
                // When an error object is given, its message follows the base text after a space.
                // The list is made visible again and the progress bar hidden, keeping whatever the
                // list held before.
                Toast.makeText(context, SubtitleDialogHelper.this.context.getString(R.string.A0) + (error == null ? "" : " " + error.getMessage()), Toast.LENGTH_LONG).show();
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        };
        // When searchSubtitles returns false, the progress state is reset here and an error dialog
        // is shown in place of results.
        boolean initiated = SubtitlesManager.getInstance().searchSubtitles(name, season, episode, year, duration, fileHash, callback, language.toString());
        if (!initiated) {
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            DialogHelper.showErrorDialogFromResources(this.context, R.string.U0, R.string.z0);
        }
    }

    public void onSearchClicked(AppCompatEditText nameInput, AppCompatEditText seasonInput, AppCompatEditText episodeInput, AppCompatEditText yearInput, final Dialog materialDialog, final SubtitlesManager.SubtitleListener listener, final long duration, final String fileHash, final AppCompatSpinner languageSpinner, final boolean addHI, View view) {
        // Saves each field before searching so the next dialog can prefill it: name and year as
        // strings, season and episode as ints. An empty season or episode removes its saved value.
        // Text that does not parse, such as 3a, is logged and leaves the old saved value, though
        // the raw text is still used for the search. Year is neither trimmed nor parsed.
        String nameStr = nameInput.getText().toString().trim();
        MirroringPrefs.savePrefString(view.getContext(), "pref_last_used_name", nameStr);
        String seasonStr = seasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(seasonStr)) {
            try {
                MirroringPrefs.savePrefInt(view.getContext(), "pref_last_used_SEASON", Integer.parseInt(seasonStr));
            } catch (NumberFormatException nfe) {
                Log.w(TAG, "Error converting number ", nfe);
                AppUtils.logException(nfe);
            }
        } else {
            MirroringPrefs.removePref(materialDialog.getContext(), "pref_last_used_SEASON");
        }
        String episodeStr = episodeInput.getText().toString().trim();
        if (!TextUtils.isEmpty(episodeStr)) {
            try {
                MirroringPrefs.savePrefInt(view.getContext(), "pref_last_used_episode", Integer.parseInt(episodeStr));
            } catch (NumberFormatException nfe2) {
                Log.w(TAG, "Error converting number ", nfe2);
                AppUtils.logException(nfe2);
            }
        } else {
            MirroringPrefs.removePref(materialDialog.getContext(), "pref_last_used_episode");
        }
        String yearStr = yearInput.getText().toString();
        MirroringPrefs.savePrefString(view.getContext(), "pref_last_used_YEAR", yearStr);
        // The spinner position indexes the static languages list, which populateLanguageSpinner
        // built in the same order as the spinner's labels.
        startSubtitleSearch(materialDialog, view, listener, nameStr, seasonStr, episodeStr, yearStr, duration, fileHash, languages.get(languageSpinner.getSelectedItemPosition()), addHI);
    }

    private void populateLanguageSpinner(final AppCompatSpinner languageSpinner) {
        // Starts from every LanguageSettings value except undefined, sorted by display name.
        languages = new ArrayList<>(Arrays.asList(LanguageSettings.values()));
        languages.remove(LanguageSettings.undefined);
        Collections.sort(languages, new Comparator<LanguageSettings>() {
            @Override
            public int compare(LanguageSettings lhs, LanguageSettings rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        List<String> languageNames = new ArrayList<>();
        String usedLanguages = MirroringPrefs.getPrefs(languageSpinner.getContext()).getString("subtitles_common_langs", null);
        // Each code in the saved comma-separated list is inserted at index 0, so the last code
        // ends up first. For example, eng,fre gives fre, eng, then the full sorted list. Those
        // languages therefore appear twice, and codes that fromCode does not recognise are
        // skipped.
        if (usedLanguages != null) {
            for (String lang : usedLanguages.split(",")) {
                LanguageSettings language = LanguageSettings.fromCode(lang, false);
                if (language != null) {
                    languages.add(0, language);
                }
            }
        }
        // Labels have the form Name (code) and are built from the final list, so label i always
        // matches languages.get(i).
        for (LanguageSettings language2 : languages) {
            languageNames.add(language2.getName() + " (" + language2.getCode() + ")");
        }
        languageSpinner.setAdapter(new ArrayAdapter(languageSpinner.getContext(), R.layout.o, languageNames));
        // Preselects the saved language, or else the device locale's three-letter ISO 639-2 code.
        // indexOf returns the first match, which is the copy at the front when that language is
        // among the common ones.
        String lang2 = MirroringPrefs.getPrefs(languageSpinner.getContext()).getString("subtitles_lang", null);
        if (TextUtils.isEmpty(lang2)) {
            lang2 = Locale.getDefault().getISO3Language();
        }
        if (!TextUtils.isEmpty(lang2)) {
            LanguageSettings locale = LanguageSettings.fromCode(lang2, false);
            if (locale != null) {
                int pos = languages.indexOf(locale);
                if (pos >= 0 && pos < languageNames.size()) {
                    languageSpinner.setSelection(pos);
                }
            }
        }
        // Each selection saves the chosen language and adds it to the common list used to order
        // the spinner next time.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lang = SubtitleDialogHelper.languages.get(position).toString();
                MirroringPrefs.savePrefString(languageSpinner.getContext(), "subtitles_lang", lang);
                String usedLanguages = MirroringPrefs.getPrefs(languageSpinner.getContext()).getString("subtitles_common_langs", null);
                if (usedLanguages != null) {
                    // The check is a plain substring test on the saved string. A code not found is
                    // appended after a comma, and the next populateLanguageSpinner call then
                    // places it first.
                    if (!usedLanguages.contains(lang)) {
                        usedLanguages = usedLanguages + "," + lang;
                    }
                } else {
                    usedLanguages = lang;
                }
                MirroringPrefs.savePrefString(languageSpinner.getContext(), "subtitles_common_langs", usedLanguages);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows one row per filtered track, with its title, rating and file name. A click passes the
     * track and its adapter position to the listener.
     */
    private class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder> {
        private final OnSubtitleClickListener listener;
        private final List<SubtitleTrack> subtitles;

        SubtitleAdapter(List<SubtitleTrack> subtitles2, OnSubtitleClickListener listener2) {
            this.subtitles = subtitles2;
            this.listener = listener2;
        }

        @Override
        public void onBindViewHolder(SubtitleViewHolder holder, int position) {
            SubtitleTrack sub = this.subtitles.get(position);
            holder.titleView.setText(sub.getTitle());
            // The r0 and b1 format strings take the rating and the file name as their single
            // argument.
            holder.detailView.setText(SubtitleDialogHelper.this.context.getString(R.string.r0, new Object[]{sub.getRating()}));
            holder.countView.setText(SubtitleDialogHelper.this.context.getString(R.string.b1, new Object[]{sub.getFileName()}));
        }

        @Override
        public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubtitleViewHolder(LayoutInflater.from(SubtitleDialogHelper.this.context).inflate(R.layout.r, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.subtitles.size();
        }

        public class SubtitleViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView detailView;
            private final TextView countView;

            public SubtitleViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.b4);
                this.detailView = (TextView) itemView.findViewById(R.id.L0);
                this.countView = (TextView) itemView.findViewById(R.id.g1);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it reflects the holder's current
                        // place in the adapter rather than the position it was bound at.
                        int position = SubtitleViewHolder.this.getAdapterPosition();
                        SubtitleAdapter.this.listener.onSubtitleSelected((SubtitleTrack) SubtitleAdapter.this.subtitles.get(position), position);
                    }
                });
            }
        }
    }

    /**
     * Returns the shown dialog, or null when the context is not a live Activity or show throws
     * DialogException. The form is built, and an automatic search may already have started, before
     * that check.
     */
    public Dialog showSubtitleDialog(final SubtitlesManager.SubtitleListener listener, String name, Integer season, Integer episode, String year, final long duration, final String fileHash) {
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder materialDialogBuilder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(this.context).setTitle(R.string.q1);
        final View view = LayoutInflater.from(this.context).inflate(R.layout.t, null, false);
        // The H2 view stays hidden until a search starts in startSubtitleSearch.
        view.findViewById(R.id.H2).setVisibility(View.GONE);
        materialDialogBuilder.setView(view);
        materialDialogBuilder.setNegativeButton(R.string.W, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SubtitleDialogHelper.this.onCancelClicked(dialog, listener);
            }
        });
        materialDialogBuilder.setPositiveButton(R.string.e1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SubtitleDialogHelper.this.onConfirmClicked(dialog, listener);
            }
        });
        final Button searchButton = (AppCompatButton) view.findViewById(R.id.G2);
        final AppCompatSpinner languageSpinner = (AppCompatSpinner) view.findViewById(R.id.i1);
        populateLanguageSpinner(languageSpinner);
        final AppCompatEditText nameInput = (AppCompatEditText) view.findViewById(R.id.z4);
        final AppCompatEditText seasonInput = (AppCompatEditText) view.findViewById(R.id.I2);
        final AppCompatEditText episodeInput = (AppCompatEditText) view.findViewById(R.id.P0);
        final AppCompatEditText yearInput = (AppCompatEditText) view.findViewById(R.id.U4);
        final AppCompatCheckBox addHI = (AppCompatCheckBox) view.findViewById(R.id.Q);
        SharedPreferences preferences = MirroringPrefs.getPrefs(this.context);
        String savedName = preferences.getString("pref_last_used_name", null);
        // For each field an explicit argument wins over the saved value. Season and episode use -1
        // to mean nothing was saved, so only saved values of 0 or more are filled in.
        if (name != null) {
            nameInput.setText(name);
        } else if (savedName != null) {
            nameInput.setText(savedName);
        }
        int savedSeason = preferences.getInt("pref_last_used_SEASON", -1);
        if (season != null) {
            seasonInput.setText(String.valueOf(season));
        } else if (savedSeason >= 0) {
            seasonInput.setText(String.valueOf(savedSeason));
        }
        int savedEpisode = preferences.getInt("pref_last_used_episode", -1);
        if (episode != null) {
            episodeInput.setText(String.valueOf(episode));
        } else if (savedEpisode >= 0) {
            episodeInput.setText(String.valueOf(savedEpisode));
        }
        String savedYear = preferences.getString("pref_last_used_YEAR", null);
        if (year != null) {
            yearInput.setText(year);
        } else if (savedYear != null) {
            yearInput.setText(savedYear);
        }
        // The dialog is created before the search paths run so both of them can pass it along, and
        // onDownloaded can dismiss it.
        final Dialog materialDialog = materialDialogBuilder.create();
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubtitleDialogHelper.this.onSearchClicked(nameInput, seasonInput, episodeInput, yearInput, materialDialog, listener, duration, fileHash, languageSpinner, addHI.isChecked(), view);
                // Hides the keyboard using the focused view's window token. When nothing has
                // focus, it falls back to treating the context as an Activity.
                View currentFocus = materialDialog.getWindow().getCurrentFocus();
                if (currentFocus != null) {
                    UiUtils.hideKeyboard(SubtitleDialogHelper.this.context, currentFocus.getWindowToken());
                } else {
                    UiUtils.hideKeyboardFromActivity((Activity) SubtitleDialogHelper.this.context);
                }
            }
        });
        // Searches at once if a name is prefilled or a duration is given. For example, duration -1
        // with an empty name waits for the button, while duration 0 searches immediately.
        if (!TextUtils.isEmpty(nameInput.getText()) || duration >= 0) {
            onSearchClicked(nameInput, seasonInput, episodeInput, yearInput, materialDialog, listener, duration, fileHash, languageSpinner, addHI.isChecked(), view);
        }
        Context context2 = this.context;
        // Showing a dialog needs a live Activity, so any other context returns null without
        // showing anything.
        if (!(context2 instanceof Activity) || !UiUtils.isActivityAlive((Activity) context2)) {
            return null;
        }
        try {
            materialDialog.show();
            return materialDialog;
        } catch (MaterialDialog.DialogException e) {
            return null;
        }
    }
}
