/*
 * Keeps the app-wide collection of detected web videos in two stores: videos reported by the proxy
 * in one list kept newest first, and videos found on a page in one list per tag. Mutations are
 * posted to the UI thread through UiUtils.runOnUiThread, and most getters assert that thread, so
 * the shared lists are changed and read on one thread. Adding videos drops sources that match
 * blocked URL patterns and merges headers into videos already held. It then fetches HLS master
 * playlists on a background TaskQueue and hands the sized variants back through publishVariants on
 * the UI thread. Listeners hear of changes through onChanged.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.android.utils.StringUtils;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class VideoManager {

    private final static String TAG = "hj1";
    /**
     * Single instance returned by getInstance; the constructor is private.
     */
    private final static VideoManager INSTANCE = new VideoManager();
    /**
     * Shared background queue on which searchPlaylistVariants fetches and parses playlists,
     * keeping network reads off the UI thread.
     */
    private final static TaskQueue worker = new TaskQueue();

    /**
     * A plain list, so addListener, removeListener and notifyListeners are meant to run on the UI
     * thread.
     */
    private List<Listener> listeners = new ArrayList<>();
    /**
     * Page videos keyed by VideoTag. VideoTag does not override equals or hashCode, so lookups
     * match only the exact tag object.
     */
    private Map<VideoTag, List<WebVideo>> videosByTag = Collections.synchronizedMap(new HashMap<>());
    /**
     * Proxy videos, sorted newest first by added time in addProxyVideo; getProxyVideos depends on
     * that order.
     */
    private List<WebVideo> videos = Collections.synchronizedList(new ArrayList<>());
    /**
     * Tags registered by addTag, searched by findTagByName and removed by clearVideos.
     */
    private List<VideoTag> tags = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read once when the class loads, unlike the isDebugMode calls elsewhere, which check on every
     * use.
     */
    private static boolean loggingEnabled = WebVideoCasterApplication.isDebugMode();
    /**
     * URLs of variant playlists that had no width or height. Sources with these URLs are stripped
     * from videos, and this class only ever adds to the list.
     */
    private List<String> childPlaylists = Collections.synchronizedList(new ArrayList<>());

    /**
     * Callback run after the stored videos change.
     */
    public interface Listener {
        void onChanged();
    }

    /**
     * Identifies one page load by a random 16-character name, used by findTagByName, and a time
     * that marks which proxy videos belong to it.
     */
    public static class VideoTag {

        private final String name;
        private final long time;
        private boolean selected = false;

        /**
         * time is compared against WebVideo added times in getProxyVideos, so it has to come from
         * the same clock.
         */
        public VideoTag(long time) {
            this.time = time;
            this.name = StringUtils.randomAlphanumeric(16);
        }

        public String getName() {
            return name;
        }

        public long getTime() {
            return time;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private VideoManager() {
    }

    /**
     * True only for a non-empty URL that the database has flagged bad, contains dailymotion.com
     * and has a query starting with auth=. A flagged URL ending in ?auth=x gives true, while
     * ?id=1&auth=x gives false because auth= is not at the start. A malformed URL is logged and
     * gives false.
     */
    private boolean isDailymotionAuth(String url) {
        if (!TextUtils.isEmpty(url)) {
            boolean bad = AppDatabase.isBadVideo(url);
            if (url.contains("dailymotion.com") && bad) {
                try {
                    URL u = new URL(url);
                    String query = u.getQuery();
                    if (query != null && query.startsWith("auth=")) {
                        return true;
                    }
                } catch (MalformedURLException e) {
                    Log.w(TAG, e);
                }
            }
        }
        return false;
    }

    /**
     * Posted to the UI thread. It first strips sources that are known child playlists or
     * auth-restricted URLs from the proxy list and from every tag list, dropping any video left
     * without sources. It then adds each sized variant URL as an HLS source to the video it came
     * from and notifies listeners.
     */
    private void publishVariants(Map<String, WebVideo> variants, VideoTag tag) {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Iterates over copies of the video and source lists because removeFromVideos
                // changes the originals inside the loop.
                List<WebVideo> allVideos = new ArrayList<>(getVideos());
                for (WebVideo v : allVideos) {
                    WebVideo v2 = v;
                    for (WebVideo.OtherSource c : new ArrayList<>(v2.getOtherSources())) {
                        if (childPlaylists.contains(c.getSourceUrl())) {
                            Log.i(TAG, "Removing child m3u8");
                            removeFromVideos(v2, c);
                        } else if (isDailymotionAuth(c.getSourceUrl())) {
                            Log.i(TAG, "Removing m3u8 " + c.getSourceUrl());
                            removeFromVideos(v, c);
                        }
                    }
                }

                // The map is copied so that removals from tag lists do not disturb this iteration,
                // and each tag's list is copied for the same reason.
                Map<VideoTag, List<WebVideo>> tmpMap = new HashMap<>(videosByTag);
                for (VideoTag videoTag : tmpMap.keySet()) {
                    for (WebVideo v : new ArrayList<>(tmpMap.get(videoTag))) {
                        WebVideo v2 = v;
                        for (WebVideo.OtherSource c : new ArrayList<>(v2.getOtherSources())) {
                            if (childPlaylists.contains(c.getSourceUrl())) {
                                Log.i(TAG, "Removing child m3u8");
                                removeFromTagMap(videoTag, v2, c);
                            } else if (isDailymotionAuth(c.getSourceUrl())) {
                                Log.i(TAG, "Removing m3u8 " + c.getSourceUrl());
                                removeFromTagMap(videoTag, v, c);
                            }
                        }
                    }
                }

                // Variants are added only after the cleanup above, each with the HLS content type.
                for (String url : variants.keySet()) {
                    WebVideo v = variants.get(url);
                    v.addSource(url, "application/x-mpegurl", -1, null, false, -1, -1, null);
                }
                notifyListeners();
            }

            // Removes the source, then removes the video from that tag's list once it has no
            // sources left.
            private void removeFromTagMap(VideoTag videoTag, WebVideo v, WebVideo.OtherSource c) {
                v.removeSource(c);
                if (v.getOtherSources().isEmpty()) {
                    videosByTag.get(videoTag).remove(v);
                }
            }

            private void removeFromVideos(WebVideo v2, WebVideo.OtherSource c) {
                WebVideo v = v2;
                v.removeSource(c);
                if (v.getOtherSources().isEmpty()) {
                    videos.remove(v);
                }
            }
        });
    }

    /**
     * Scans each video's HLS sources. Known child playlists and auth-restricted URLs are removed
     * from the video at once, and any other source whose URL does not start with / becomes a
     * candidate mapped to its video. Each video that has candidates gets its own task on the
     * worker queue, which fetches all of that video's candidates.
     */
    private void searchPlaylistVariants(VideoTag tag, WebVideo... videos) {
        for (WebVideo v : videos) {
            Map<WebVideo.OtherSource, WebVideo> candidates = new HashMap<>();
            List<WebVideo.OtherSource> otherSources = v.getOtherSources();
            // Iterates a copy because sources are removed from otherSources inside the loop.
            for (WebVideo.OtherSource c : new ArrayList<>(otherSources)) {
                if (MediaTypeUtils.isHls(c.getContentType(), c.getSourceUrl())) {

                    if (childPlaylists.contains(c.getSourceUrl())) {
                        Log.i(TAG, "Removing child m3u8");
                        otherSources.remove(c);
                        continue;
                    }

                    if (isDailymotionAuth(c.getSourceUrl())) {
                        Log.i(TAG, "Removing m3u8 " + c.getSourceUrl());
                        otherSources.remove(c);
                        continue;
                    }

                    if (!c.getSourceUrl().startsWith("/")) {
                        candidates.put(c, v);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Search var");

                        List<HlsMultivariantPlaylist.Variant> variants = new ArrayList<>();
                        Map<String, WebVideo> added = new HashMap<>();
                        boolean invalid = false;
                        for (WebVideo.OtherSource c : candidates.keySet()) {
                            WebVideo v = candidates.get(c);
                            // addr1 is the resolved address; it is the base URL for parsing and
                            // the key for the size and bad-video records.
                            String addr1 = VideoAddressHelper.resolveUrl(c.getSourceUrl());
                            // Fetches through the proxy URL with the source's headers, and
                            // try-with-resources closes the response whatever happens next. A null
                            // or unsuccessful response is passed over without marking anything
                            // invalid.
                            try (Response resp = NetUtils.getResponse(UrlBuilder.buildProxyUrl(c.getSourceUrl(), c.getHeaders(), false, null), c.getHeaders(), "GET", null, false)) {
                                if (resp != null && resp.isSuccessful()) {
                                    HlsPlaylist playlist = HlsPlaylistProxy.parsePlaylist(addr1, resp.body().byteStream());
                                    if (playlist instanceof HlsMultivariantPlaylist) {
                                        HlsMultivariantPlaylist master = (HlsMultivariantPlaylist) playlist;
                                        // Records the master address with -1 dimensions and a true
                                        // flag once it has at least one variant.
                                        if (master.variants.size() >= 1) {
                                            AppDatabase.saveVideoSize(addr1, -1, -1, true);
                                        }

                                        boolean hasAudio = master.audios != null && !master.audios.isEmpty();
                                        // When the internal browser setting is on and the master
                                        // lists separate audio renditions, this master's variants
                                        // are skipped and the next candidate is handled.
                                        if (AppSettings.isUseInternalBrowser() && hasAudio) {
                                            Log.w(TAG, "Ignoring variants");
                                            continue;
                                        }

                                        variants.addAll(master.variants);
                                        // Walks the accumulated variants list, which holds the
                                        // variants of every master handled so far in this task,
                                        // not only the current one.
                                        for (HlsMultivariantPlaylist.Variant variant : variants) {
                                            String url = variant.url.toString();
                                            url = VideoAddressHelper.resolveAddress(url);
                                            Format format = variant.format;
                                            // A variant with both width and height is saved with
                                            // its size and mapped to this video for publishing.
                                            // For example, a 1280x720 variant becomes a new
                                            // source, while a variant without a resolution goes
                                            // into childPlaylists and is later stripped.
                                            if (format != null && format.height != Format.NO_VALUE && format.width != Format.NO_VALUE) {
                                                AppDatabase.saveVideoSize(url, format.width, format.height, false);
                                                added.put(url, v);
                                            } else {
                                                childPlaylists.add(url);
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // A read or parse failure marks the resolved address bad and
                                // forces a publish even when nothing was added.
                                Log.w(TAG, e);
                                if (addr1 != null) {
                                    AppDatabase.addBadVideo(addr1);
                                }
                                invalid = true;
                            }
                        }

                        // childPlaylists keeps entries from earlier searches, so any entry it
                        // holds, old or new, is enough to trigger a publish.
                        if (!childPlaylists.isEmpty() || !added.isEmpty() || invalid) {
                            publishVariants(added, tag);
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes sources whose lower-cased URL matches the listed host and path patterns, and applies
     * each source's headers. Returns true when the video has no sources left so callers can drop
     * it. For example, a source ending in /embed/x.mp4 on a listed host is removed, while the same
     * path on another host stays.
     */
    private boolean pruneBlockedLinks(WebVideo v) {
        // Copied into an array because removeSource changes the source list during the loop.
        WebVideo.OtherSource[] sources = v.getOtherSources().toArray(new WebVideo.OtherSource[0]);
        for (WebVideo.OtherSource c : sources) {
            String url = c.getSourceUrl().toLowerCase();
            boolean remove = false;

            // oload start
            remove = (url.contains("oload.") || url.contains("openload.") || url.contains("oloadcdn.")) &&
                    ((url.contains("/embed/") || url.contains("/f") && url.endsWith(".mp4")));
            // oload end

            // streamango start
            remove |= url.contains("streamango.") && ((url.startsWith("/embed/") && url.endsWith(".mp4")) || (url.contains("f/") && url.endsWith("_mp4")));
            // streamango end

            // fruithosted start
            remove |= url.contains("fruithosted.") && (url.contains("/dash/") && url.endsWith(".mp4"));
            // fruithosted end

            // others
            remove |= url.equals("http://videojs.com/html5-video-support/");
            // end others

            if (remove) {
                v.removeSource(c);
            }

            // Runs for each source in the snapshot, whether or not it was removed above.
            WebVideo.Companion.applyHeaders(c.getHeaders(), c);
        }
        return v.getOtherSources().isEmpty();
    }

    @UiThread
    private List<WebVideo> getAllVideos() {
        List<WebVideo> videos = getVideos();
        List<WebVideo> allVideos = getTaggedVideos();

        List<WebVideo> listAll = new ArrayList<>(videos);
        listAll.addAll(allVideos);
        return listAll;
    }

    @UiThread
    private List<WebVideo> getTaggedVideos() {
        List<WebVideo> videos = new ArrayList<>();
        for (List<WebVideo> videoList : videosByTag.values()) {
            videos.addAll(videoList);
        }
        return Collections.unmodifiableList(videos);
    }

    public static VideoManager getInstance() {
        return INSTANCE;
    }

    @UiThread
    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Calls listeners on the caller's thread; each call inside this class comes from a Runnable
     * posted to the UI thread.
     */
    public void notifyListeners() {
        for (Listener l : listeners) {
            l.onChanged();
        }
    }

    /**
     * Stores duration in the file-size field of each matching source, proxy or tagged, whose size
     * is still negative. A source that already has a size of 0 or more keeps it, and listeners are
     * not notified.
     */
    public void updateDuration(String url, long duration) {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WebVideo v : getAllVideos()) {
                    for (WebVideo.OtherSource c : v.getOtherSources()) {
                        if (c.getFileSize() < 0 && url.equals(c.getSourceUrl())) {
                            c.setFileSize(duration);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posted to the UI thread, so findTagByName may not see the tag until that runnable has run.
     */
    public void addTag(VideoTag tag) {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tags.add(tag);
            }
        });
    }

    @UiThread
    public void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * Wraps the single video in a list and goes through addVideos.
     */
    public void addVideo(VideoTag tag, WebVideo video) {
        addVideos(tag, Arrays.asList(video));
    }

    /**
     * A video already in the proxy list only gets its added time and source headers refreshed.
     * Otherwise variants are searched, and a video already present under any tag only has its
     * headers merged. A video left with no sources after pruning is dropped, and any other video
     * is added and the list re-sorted newest first.
     */
    public void addProxyVideo(WebVideo video) {
        UiUtils.runOnUiThread(new Runnable() {
            public void run() {
                if (loggingEnabled) {
                    Log.i(TAG, "Adding videos for proxy with time " + video.getAddedTime());
                }

                // contains and indexOf use WebVideo.equals, so an equal but distinct object
                // refreshes the stored one; this path does not re-sort the list.
                if (videos.contains(video)) {
                    int i = videos.indexOf(video);
                    if (i >= 0 && i < videos.size()) {
                        WebVideo video1 = videos.get(i);
                        video1.setAddedTime(video.getAddedTime());
                        for (WebVideo.OtherSource c : video1.getOtherSources()) {
                            WebVideo.OtherSource found = video.findSource(c.getSourceUrl());
                            if (found != null) {
                                c.mergeHeaders(found.getHeaders());
                            }
                        }

                    }
                    return;
                }

                // Runs before the tag check below, so a video already on a page still has its
                // variants searched.
                searchPlaylistVariants(null, video);
                for (List<WebVideo> vl1 : videosByTag.values()) {
                    int i = vl1.indexOf(video);
                    if (i >= 0) {
                        for (WebVideo.OtherSource c : vl1.get(i).getOtherSources()) {
                            WebVideo.OtherSource found = video.findSource(c.getSourceUrl());
                            if (found != null) {
                                c.mergeHeaders(found.getHeaders());
                            }
                        }
                        return;
                    } else if (loggingEnabled) {
                        Log.i(TAG, "Video not contained " + video);
                        for (WebVideo v : vl1) {
                            Log.i(TAG, "Video is " + v);
                        }
                    }
                }

                if (pruneBlockedLinks(video)) {
                    return;
                }

                videos.add(video);
                // Sorts by added time descending: times 100, 300, 200 become 300, 200, 100, which
                // lets getProxyVideos stop at the first older video.
                Collections.sort(videos, new Comparator<WebVideo>() {
                    @Override
                    public int compare(WebVideo o1, WebVideo o2) {
                        return Long.compare(o2.getAddedTime(), o1.getAddedTime());
                    }
                });
                notifyListeners();
            }
        });
    }

    /**
     * Stores page videos under tag, skipping videos that pruning empties. New videos go to the
     * front of the tag's list, and for videos already present, equal sources receive positive
     * start and end times and merged headers. Listeners and the variant search run only when at
     * least one new video was inserted.
     */
    public void addVideos(VideoTag tag, List<WebVideo> videos) {
        UiUtils.runOnUiThread(new Runnable() {
            public void run() {
                if (WebVideoCasterApplication.isDebugMode()) {
                    Log.i(TAG, "Adding videos to tag " + tag.getName() + " with time " + tag.getTime());
                }
                List<WebVideo> videoList = videosByTag.get(tag);
                if (videoList == null) {
                    // Created the first time a tag receives videos, synchronized like the other
                    // shared lists.
                    videoList = Collections.synchronizedList(new ArrayList<>());
                    videosByTag.put(tag, videoList);
                }

                boolean added = false;
                for (WebVideo v : videos) {
                    if (pruneBlockedLinks(v)) {
                        continue;
                    }

                    if (!videoList.contains(v)) {
                        // Inserting at index 0 keeps the latest-added videos first.
                        videoList.add(0, v);
                        added = true;
                    } else {
                        for (WebVideo v1 : videoList) {
                            if (v1.equals(v)) {
                                for (WebVideo.OtherSource c1 : v1.getOtherSources()) {
                                    for (WebVideo.OtherSource c2 : v.getOtherSources()) {
                                        if (c1.equals(c2)) {
                                            // Only positive values overwrite, so a later report
                                            // with a start of 0 keeps the stored start.
                                            if (c2.getStartMs() > 0) {
                                                c1.setStartMs(c2.getStartMs());
                                            }

                                            if (c2.getEndMs() > 0) {
                                                c1.setEndMs(c2.getEndMs());
                                            }

                                            c1.mergeHeaders(c2.getHeaders());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (added) {
                    VideoManager.this.notifyListeners();
                    // Every passed video is searched, including ones that were already present or
                    // were pruned.
                    searchPlaylistVariants(tag, videos.toArray(new WebVideo[0]));
                }
            }
        });
    }

    /**
     * Removes the tag and its page videos; proxy videos stay in the proxy list.
     */
    public void clearVideos(VideoTag tag) {
        UiUtils.runOnUiThread(new Runnable() {
            public void run() {
                tags.remove(tag);
                videosByTag.remove(tag);

                if (WebVideoCasterApplication.isDebugMode()) {
                    Log.i(TAG, "Clearing videos for " + tag.getName());
                }

                notifyListeners();
            }
        });
    }

    public List<WebVideo> getVideos() {
        UiUtils.assertUiThread();
        // A read-only view over the live list, so it reflects changes made later on the UI thread.
        return Collections.unmodifiableList(videos);
    }

    /**
     * Does not assert the UI thread; returns null when no tag has that name.
     */
    public VideoTag findTagByName(String tagName) {
        for (VideoTag tag : tags) {
            if (tag.getName().equals(tagName)) {
                return tag;
            }
        }
        return null;
    }

    @NonNull
    public List<WebVideo> getPageVideos(VideoTag tag) {
        UiUtils.assertUiThread();
        List<WebVideo> videos = videosByTag.get(tag);
        // Returns a fresh empty list for an unknown tag, so callers never receive null.
        return videos == null ? new ArrayList<>() : Collections.unmodifiableList(videos);
    }

    @NonNull
    public List<WebVideo> getProxyVideos(VideoTag tag) {
        UiUtils.assertUiThread();

        // Relies on videos being sorted newest first. With added times 300, 200, 100 and a tag
        // time of 200, the loop returns the first two and stops at 100.
        long time = tag.getTime();
        List<WebVideo> tagVideos = new ArrayList<>();
        for (WebVideo video : videos) {
            if (video.getAddedTime() < time) {
                break;
            }
            tagVideos.add(video);
        }

        return tagVideos;
    }

    /**
     * Page videos take precedence; only when the tag has none does it fall back to proxy videos
     * added at or after the tag's time. A null tag gives false.
     */
    public boolean hasVideos(VideoTag tag) {
        UiUtils.assertUiThread();
        if (tag == null) {
            return false;
        }
        List<WebVideo> tagVideos = videosByTag.get(tag);
        if (tagVideos != null && !tagVideos.isEmpty()) {
            if (WebVideoCasterApplication.isDebugMode()) {
                Log.i(TAG, "Got videos " + tagVideos.size() + " on page for tag " + tag.getName());
            }
            return true;
        } else {
            tagVideos = getProxyVideos(tag);
            if (WebVideoCasterApplication.isDebugMode()) {
                Log.i(TAG, "Got videos " + !tagVideos.isEmpty() + " on proxy for tag " + tag.getName() + " with time " + tag.getTime());
            }
            return !tagVideos.isEmpty();
        }
    }
}
