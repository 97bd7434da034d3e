/*
 * Serves JPEG thumbnails for local files, content URIs and remote URLs addressed as
 * <base>/thumbnail/<size>/<target>. service normalises the path info and passes it to
 * serveThumbnail, which splits off the size. serveThumbnail tries MediaStore for local paths and
 * content URIs, or falls back to a stream or proxy URL that ThumbnailLoader decodes. The bitmap is
 * scaled down, encoded as JPEG and sent through HttpResponses.serveContent, and a request that
 * yields no bitmap gets a 404. URLs whose extraction throws ThumbnailException are recorded in
 * AppDatabase and skipped on later requests.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.ImageUtils;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.android.utils.ThumbnailLoader;
import com.bratavex.android.utils.ThumbnailLoader.ThumbnailException;
import com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThumbnailServlet extends HttpServlet {
    private static final String TAG = ThumbnailServlet.class.getName();
    /**
     * The -1 initializer runs first and is then replaced by the static block, which follows it in
     * source order, with the larger screen dimension; a 1080x1920 screen gives 1920.
     * buildDefaultThumbnailUrl and ThumbnailLoader both use this value.
     */
    private static int thumbnailSize = -1;

    /**
     * The size becomes the first path segment after /thumbnail/, which serveThumbnail parses back
     * as an int. local selects the local proxy URL instead of the server URL.
     */
    public static String buildThumbnailUrl(String path, int size, boolean local) {
        return NetUtils.normalizeUrl((local ? MediaProxy.getLocalUrl() : MediaProxy.getServerUrl()) + "/thumbnail/" + size + "/" + path);
    }

    public static String buildDefaultThumbnailUrl(String path, boolean local) {
        return buildThumbnailUrl(path, thumbnailSize, local);
    }

    static {
        Point screenSize = ImageUtils.getScreenSize();
        thumbnailSize = Math.max(screenSize.x, screenSize.y);
    }

    public static int getThumbnailSize() {
        return thumbnailSize;
    }

    /**
     * Now minus five days; it is sent as the date of every thumbnail response in place of any file
     * time.
     */
    private static Date getRecentCutoffDate() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.add(GregorianCalendar.DATE, -5);
        return gregorianCalendar.getTime();
    }

    /**
     * Finds an audio file in MediaStore by its DATA path, takes the album_id of the first row and
     * decodes that album's art as RGB_565. With no cursor, no row or no decodable art, the
     * passed-in result (null from every caller here) is returned. Missing art makes
     * openInputStream throw FileNotFoundException, which propagates and becomes a 404 in service.
     */
    private com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult loadAlbumArt(String apath, com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult thumbnailResult, ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        Cursor query = contentResolver.query(uri, new String[]{"_id", "album_id"}, MediaStore.Images.ImageColumns.DATA + " LIKE ?", new String[]{apath}, null);
        if (query != null) {
            try {
                if (query.moveToNext()) {
                    query.getLong(0);
                    long albumId = query.getLong(1);
                    query.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    InputStream albumArtStream = contentResolver.openInputStream(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId));
                    Bitmap decodeStream;
                    try {
                        decodeStream = BitmapFactory.decodeStream(albumArtStream, null, options);
                    } finally {
                        if (albumArtStream != null) {
                            try {
                                albumArtStream.close();
                            } catch (IOException ignored) {
                                // nothing more to do with the stream
                            }
                        }
                    }
                    if (decodeStream != null) {
                        thumbnailResult = new com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult(null, decodeStream);
                    }
                }
            } catch (Throwable e) {
                query.close();
                throw e;
            }
        }
        if (query != null) {
            query.close();
        }
        return thumbnailResult;
    }

    /**
     * Finds an image in MediaStore by its DATA path and fetches its stored thumbnail of kind 1
     * (MINI_KIND) as RGB_565. No row or no thumbnail leaves the passed-in result unchanged, and no
     * metadata is attached.
     */
    private com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult loadImageThumbnail(String apath, com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult thumbnailResult, ContentResolver contentResolver, Uri uri) {
        Cursor query = contentResolver.query(uri, new String[]{"_id"}, MediaStore.Images.ImageColumns.DATA + " LIKE ?", new String[]{apath}, null);
        if (query != null) {
            try {
                if (query.moveToNext()) {
                    long id = query.getLong(0);
                    query.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, 1, options);
                    if (thumbnail != null) {
                        thumbnailResult = new com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult(null, thumbnail);
                    }
                }
            } catch (Throwable e) {
                query.close();
                throw e;
            }
        }
        if (query != null) {
            query.close();
        }
        return thumbnailResult;
    }

    /**
     * Works like loadImageThumbnail, but also reads the resolution column. A value such as
     * 1920x1080 splits into width 1920 and height 1080 as WidthHeight metadata; an empty value, or
     * one that does not split into exactly two parts, leaves the metadata null.
     */
    private com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult loadVideoThumbnail(String apath, com.bratavex.android.utils.ThumbnailLoader.ThumbnailResult thumbnailResult, ContentResolver contentResolver, Uri uri) {
        Cursor query = contentResolver.query(uri, new String[]{"_id", "resolution"}, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{apath}, null);
        if (query != null) {
            MediaTypeUtils.WidthHeight resolution = null;
            String string = null;
            try {
                if (query.moveToNext()) {
                    long id = query.getLong(0);
                    string = query.getString(1);
                    query.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, 1, options);
                    if (thumbnail != null) {
                        if (!TextUtils.isEmpty(string)) {
                            String[] split = string.split("x");
                            if (split.length == 2) {
                                resolution = new MediaTypeUtils.WidthHeight(split[0], split[1]);
                            }
                        }
                        thumbnailResult = new ThumbnailResult(resolution, thumbnail);
                    }
                }
            } catch (Throwable e) {
                query.close();
                throw e;
            }
        }
        if (query != null) {
            query.close();
        }
        return thumbnailResult;
    }

    private void serveThumbnail(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, boolean headOnly, String remoteUrl) throws IOException {
        int indexOf = remoteUrl.indexOf("/");
        int parseInt = -1;
        if (indexOf >= 0) {
            try {
                parseInt = Integer.parseInt(remoteUrl.substring(0, indexOf));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Unable to parse size ", e);
                AppUtils.logException(e);
            }
        }
        if (parseInt >= 0) {
            String substring = remoteUrl.substring(indexOf);
            if (substring.startsWith("/http") || substring.startsWith("/content://")) {
                substring = substring.substring(1);
            }
            if (substring.startsWith("//")) {
                substring = substring.substring(1);
            }
            // The flag passed to ThumbnailLoader is set only for the User-Agent
            // ibthumbnailrequest. It is cleared for http targets whose host ends with one of a
            // fixed set of suffixes or contains mcloud., and a malformed URL leaves it unchanged.
            String header = httpServletRequest.getHeader("User-Agent");
            boolean thumbnailRequest = header != null && header.equals("ibthumbnailrequest");
            if (thumbnailRequest && substring.toLowerCase().startsWith("http")) {
                boolean blockedHost = false;
                try {
                    URL url = new URL(substring);
                    if (url.getHost() != null) {
                        String lowerCase = url.getHost().toLowerCase();
                        if (lowerCase.endsWith("streamcloud.eu") || lowerCase.endsWith("vizplay.org") || lowerCase.endsWith("wewon.to") || lowerCase.endsWith("vidce.net") || lowerCase.endsWith("gdriveplayer.me") || lowerCase.endsWith("wootly.ch") || lowerCase.contains("mcloud.")) {
                            blockedHost = true;
                        }
                    }
                } catch (MalformedURLException e) {
                    // not a valid URL, the flag stays as it is
                }
                if (blockedHost) {
                    if (DebugFlags.isDebugEnabled()) {
                        Log.w(TAG, "Not creating thumbnail for " + substring);
                    }
                    thumbnailRequest = false;
                }
            }
            ThumbnailResult thumbnailResult;
            // Absolute paths are looked up in MediaStore by extension: image first, then audio,
            // and anything else as video. If that yields nothing, the target becomes this server's
            // stream URL for the file, so ThumbnailLoader can fetch it over HTTP.
            if (substring.startsWith("/")) {
                ContentResolver contentResolver = AppUtils.getAppUtilsApplication().getApplication().getContentResolver();
                if (MediaTypeUtils.isImage(FileUtils.getFileExtension(substring))) {
                    thumbnailResult = loadImageThumbnail(substring, null, contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                } else if (MediaTypeUtils.isAudio(FileUtils.getFileExtension(substring))) {
                    thumbnailResult = loadAlbumArt(substring, null, contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                } else {
                    thumbnailResult = loadVideoThumbnail(substring, null, contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
                if (thumbnailResult == null) {
                    substring = FileStreamServlet.buildStreamUrl(substring, null);
                }
            } else if (substring.startsWith("content://")) {
                Uri parse = Uri.parse(substring);
                DocumentFile fromSingleUri = DocumentFile.fromSingleUri(AppUtils.getAppUtilsApplication().getApplication(), parse);
                ContentResolver contentResolver2 = AppUtils.getAppUtilsApplication().getApplication().getContentResolver();
                if (fromSingleUri != null) {
                    String type = fromSingleUri.getType();
                    if (type != null) {
                        if (type.startsWith("image")) {
                            thumbnailResult = loadImageThumbnail(substring, null, contentResolver2, parse);
                        } else if (type.startsWith("video")) {
                            thumbnailResult = loadVideoThumbnail(substring, null, contentResolver2, parse);
                        } else if (type.startsWith("audio")) {
                            thumbnailResult = loadAlbumArt(substring, null, contentResolver2, parse);
                        } else {
                            thumbnailResult = null;
                        }
                    } else {
                        thumbnailResult = null;
                    }
                    if (thumbnailResult == null) {
                        substring = FileStreamServlet.buildStreamUrl(substring, null);
                    }
                } else {
                    thumbnailResult = null;
                }
            } else {
                // Any other target is treated as remote and wrapped in a local proxy URL before
                // loading.
                substring = UrlBuilder.generateProxyURLForLocalHostStatic(substring, null, true, null);
                thumbnailResult = null;
            }
            // HLS playlists and URLs already marked bad are not decoded, and a ThumbnailException
            // marks the resolved URL bad for later requests. A MediaStore result found earlier is
            // kept without calling ThumbnailLoader.
            String resolvedUrl = VideoAddressHelper.resolveUrl(substring);
            if (resolvedUrl != null && !MediaTypeUtils.isHls(null, resolvedUrl)) {
                if (!AppDatabase.isBadVideo(resolvedUrl)) {
                    if (thumbnailResult == null) {
                        try {
                            thumbnailResult = ThumbnailLoader.getThumbnail(substring, thumbnailSize, resolvedUrl, thumbnailRequest);
                        } catch (ThumbnailException e) {
                            AppDatabase.addBadVideo(resolvedUrl);
                        }
                    }
                } else {
                    Log.w(TAG, "Skipping thumbnail for bad url");
                }
            } else {
                Log.w(TAG, "Skipping m3u8 thumbnail");
            }
            // Metadata such as the video resolution is stored against the resolved URL before
            // serving.
            if (thumbnailResult != null) {
                if (thumbnailResult.getMetadata() != null) {
                    AppDatabase.saveParsedVideoSize(resolvedUrl, thumbnailResult.getMetadata(), false);
                }
                Bitmap bitmap = thumbnailResult.getBitmap();
                if (bitmap != null) {
                    // The bitmap is scaled to the requested size and JPEG-encoded in memory.
                    // available() on that stream serves as the total length, which also bounds any
                    // Range header.
                    Bitmap scaleDownNoCopy = ImageUtils.scaleDownNoCopy(parseInt, bitmap);
                    InputStream jpegStream = ImageUtils.toJpegStream(scaleDownNoCopy);
                    long available = (long) jpegStream.available();
                    HttpResponses.serveContent(httpServletRequest, httpServletResponse, headOnly, jpegStream, available, HttpResponses.parseRange(httpServletRequest, available), "image/jpeg", HttpResponses.formatHttpDate(getRecentCutoffDate()), null, -1, available, true, 30*24*60*60);
                    return;
                }
            }
        }
        // Reached when the size is invalid or no bitmap was produced.
        HttpResponses.sendErrorStatus(httpServletResponse, 404);
    }

    /**
     * Uses the same method rules as FileStreamServlet: GET, forwarded or included requests get a
     * body, HEAD and OPTIONS get headers only, and others are rejected. IOException becomes a 404;
     * other throwables are logged, reported and rethrown.
     */
    @Override
    public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws javax.servlet.ServletException, IOException {
        boolean headOnly;
        if (DebugFlags.isDebugEnabled()) {
            Enumeration headerNames = servletRequest.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = (String) headerNames.nextElement();
                Log.i(TAG, "Header " + headerName + ":" + servletRequest.getHeader(headerName));
            }
        }
        if (servletRequest.getMethod().equalsIgnoreCase("get") || servletRequest.getAttribute("javax.servlet.forward.request_uri") != null || servletRequest.getAttribute("javax.servlet.include.request_uri") != null) {
            headOnly = false;
        } else if (servletRequest.getMethod().equalsIgnoreCase("head") || servletRequest.getMethod().equalsIgnoreCase("options")) {
            headOnly = true;
        } else {
            HttpResponses.sendUnsupported(servletResponse, servletRequest.getMethod());
            return;
        }
        String pathInfo = servletRequest.getPathInfo();
        if (pathInfo == null) {
            pathInfo = "";
        }
        while (pathInfo.startsWith("/")) {
            pathInfo = pathInfo.substring(1, pathInfo.length());
        }
        String queryString = servletRequest.getQueryString();
        if (!TextUtils.isEmpty(queryString)) {
            pathInfo = pathInfo + "?" + queryString;
        }
        try {
            serveThumbnail(servletRequest, servletResponse, headOnly, pathInfo);
        } catch (IOException e) {
            Log.w(TAG, "Unable to get read file " + pathInfo, e);
            HttpResponses.sendErrorStatus(servletResponse, 404);
        } catch (Throwable th) {
            Log.w(TAG, th);
            AppUtils.logException(th);
            throw th;
        }
    }

    /**
     * Left empty because service answers every method without calling the base dispatch.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

}
