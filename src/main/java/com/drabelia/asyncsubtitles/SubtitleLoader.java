/*
 * Runs subtitle login, search and download on AsyncTask threads and reports each outcome through
 * SubtitleCallback on the main thread. LoginTask and SearchTask both write the shared token and
 * lastLoginTime, and SearchTask logs in again first when the last login is more than 15 minutes
 * old. setParams must be called before startSearch, which also refuses to start while a previous
 * search is pending or running. A search gathers track lists from a local file, a URL, name, movie
 * id and title lookups, then merges them with the token into results.
 */
package com.drabelia.asyncsubtitles;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.SubtitleException;
import unnamed.SubtitleParams;
import unnamed.SubtitleTrack;

public class SubtitleLoader {
    private static final String TAG = "a";
    /**
     * Reset to an empty list when each search starts and replaced by the merged list on success,
     * so after a failed search it stays empty.
     */
    public ArrayList<SubtitleTrack> results;
    private SubtitleCallback callback;
    private Context context;
    private SubtitleClient client;
    private SubtitleParams params;
    /**
     * Kept only so startSearch can check whether the previous search has finished.
     */
    private AsyncTask<Void, Void, ArrayList<SubtitleTrack>> searchTask;
    /**
     * Set by each successful client.login and passed to mergeResults.
     */
    private String token;

    private String username = "";
    private String password = "";
    /**
     * Starts at 0, so the first login or search always logs in, since now - 0 exceeds 900000 ms.
     */
    private long lastLoginTime;

    public SubtitleLoader(
            Context context,
            SubtitleCallback callback,
            String realUsername,
            String realPassword
    ) throws MalformedURLException {
        this.context = context;
        this.callback = callback;
        this.client = new SubtitleClient();
        this.username = realUsername;
        this.password = realPassword;
    }

    /**
     * The task runs with the stored credentials, and its result arrives through onLogin.
     */
    public AsyncTask<String, Void, Boolean> login() {
        return new LoginTask().execute(getUsername(), getPassword());
    }

    public void setParams(SubtitleParams subtitleParams) {
        this.params = subtitleParams;
    }

    /**
     * Starts loading subtitles
     *
     * @return if loading was started
     */
    public boolean startSearch() {
        // A task whose status is PENDING or RUNNING blocks a new search, while a FINISHED one is
        // replaced.
        if (params == null) {
            return false;
        } else if (searchTask != null && !searchTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            return false;
        }

        searchTask = new SearchTask().execute();

        return true;
    }

    public void downloadSubtitle(final SubtitleTrack subtitle, String outputPath, boolean convertToSrt, boolean convertToVtt) {
        Log.i(TAG, "About to download subtitle to " + outputPath);
        // execute only queues the task, so completion and the saved path arrive later through
        // onDownloaded.
        new DownloadTask(subtitle, convertToSrt, convertToVtt).execute(outputPath);
        Log.i(TAG, "Downloaded subtitle to " + outputPath);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public interface SubtitleCallback {
        void onError(Throwable error);

        void onResults(List<SubtitleTrack> subtitles);

        void onLogin(boolean success);

        void onDownloaded(boolean success, String path, SubtitleTrack track);
    }

    public class LoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            final String email = params[0];
            final String password = params[1];

            try {
                // log in again only when the last login is older than 15 minutes
                if (System.currentTimeMillis() - lastLoginTime > 900000L) {
                    token = client.login(email, password);
                    lastLoginTime = System.currentTimeMillis();
                    return true;
                }
                // Inside the window no login is attempted and false is returned, so onLogin(false)
                // is reported even though the earlier token is kept.
                return false;
            } catch (SubtitleException exc) {
                Log.w(TAG, "Unable to log in", exc);
                return false;
            } catch (Exception exc) {
                Log.w(TAG, "Error loging in", exc);
                AppUtils.logException(exc);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loggedIn) {
            super.onPostExecute(loggedIn);
            callback.onLogin(loggedIn);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class SearchTask extends AsyncTask<Void, Void, ArrayList<SubtitleTrack>> {
        private Throwable error = null;

        @Override
        protected ArrayList<SubtitleTrack> doInBackground(Void... voids) {
            try {
                // Same 15-minute rule as LoginTask. A failing login throws into the catch below
                // and fails the whole search.
                if (System.currentTimeMillis() - lastLoginTime > 900000L) {
                    token = client.login(username, password);
                    lastLoginTime = System.currentTimeMillis();
                }

                // Each source that applies adds one list, in the order local file, URL, name,
                // movie id, title.
                List<ArrayList<SubtitleTrack>> result = new ArrayList<>();

                String path = params.getFilePath();
                // A null file path makes new File throw a NullPointerException, which the catch
                // turns into a failed search.
                File file = new File(path);
                if (file.exists())
                    result.add(client.parseLocalFile(file, params.getLanguage()));

                if (params.getFileUrl() != null) {
                    result.add(client.downloadFromUrl(params.getFileUrl(), params.getLanguage()));
                }

                String name = params.getName();
                if (!TextUtils.isEmpty(name)) {
                    result.add(client.searchByName(name, params.getLanguage(),
                            params.getSeason(), params.getEpisode(), params.getYear()));
                }

                // Any negative id skips this lookup, while 0 is still searched.
                if (params.getMovieId() >= 0)
                    result.add(client.searchByMovieId(params.getMovieId(), params.getLanguage()));

                String title = params.getTitle();
                if (!TextUtils.isEmpty(title))
                    result.add(client.searchByTitle(title, params.getLanguage()));

                results = client.mergeResults(token, result);
            } catch (Exception exc) {
                Log.w(TAG, "Error searching", exc);
                AppUtils.logException(exc);
                error = exc;
                return null;
            }

            // Returns the shared results field, so callers of onResults and the loader hold the
            // same list.
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<SubtitleTrack> subtitles) {
            super.onPostExecute(subtitles);
            // Null is returned only from the catch, in which case error holds the exception that
            // was thrown.
            if (subtitles != null)
                callback.onResults(subtitles);
            else {
                callback.onError(error);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so results is empty while the search
            // is in progress.
            results = new ArrayList<>();
        }
    }

    public class DownloadTask extends AsyncTask<String, Void, Boolean> {
        private final SubtitleTrack subtitle;
        private boolean toVtt = false;
        private boolean toSrt = true;
        /**
         * Stays null unless the write succeeds, so every failure reports a null path to
         * onDownloaded.
         */
        private String savedPath = null;

        public DownloadTask(SubtitleTrack subtitle, boolean toSrt, boolean toVtt) {
            this.subtitle = subtitle;
            this.toSrt = toSrt;
            this.toVtt = toVtt;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                byte[] bytes = client.downloadBytes(context, subtitle, toSrt, toVtt);

                // A null download becomes a SubtitleException, which the outer catch turns into
                // false.
                if (bytes == null)
                    throw new SubtitleException("Null download");

                String savePath = strings[0];

                String ext = com.bratavex.android.utils.FileUtils.getFileExtension(savePath);
                // Treating a missing extension as empty and appending a dot lets the substring
                // below cut zero characters. The "vtt" comparison is case-sensitive, so a path
                // ending in .VTT is still rewritten.
                if (ext == null) { ext = ""; savePath += "."; }

                // The last ext.length() characters are replaced, so "a.txt" (or "a") becomes "a.srt"
                // when toSrt is set and "a.vtt" otherwise. A ".vtt" path is kept in both cases.
                if (toSrt && !"vtt".equals(ext)) {
                    savePath = savePath.substring(0, savePath.length() - ext.length()) + "srt";
                }

                if (!toSrt && !"vtt".equals(ext)) {
                    savePath = savePath.substring(0, savePath.length() - ext.length()) + "vtt";
                }

                File file = new File(savePath);

                if (file.exists())
                    file.delete();

                try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                    // Recorded only after the bytes have been written and flushed.
                    savedPath = file.getAbsolutePath();
                    Log.i(TAG, "Downloaded subtitle to " + savedPath + " and file has size of " + file.length());
                    return true;
                } catch (IOException exc) {
                    Log.w(TAG, "Unable to save sub", exc);
                    AppUtils.logException(exc);
                    return false;
                }
            } catch (NumberFormatException exc) {
                Log.w(TAG, "Error converting number", exc);
                AppUtils.logException(exc);
                return false;
            } catch (SubtitleException exc) {
                Log.w(TAG, "Error downloading subtitles " + subtitle, exc);
                AppUtils.logException(exc);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread with the saved absolute path, or with null on failure.
            callback.onDownloaded(success, savedPath, subtitle);
        }

    }
}
