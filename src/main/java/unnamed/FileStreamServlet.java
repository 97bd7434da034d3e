package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.ImageUtils;
import com.bratavex.android.utils.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileStreamServlet extends HttpServlet {
    private static final String TAG = FileStreamServlet.class.getName();

    /**
     * The extension comes from subscribe when it is non-null, otherwise from url, and falls back
     * to mp4 when empty. The proxy URL built over getFileBaseUrl then gets image.<ext> appended
     * when MediaTypeUtils.isImage accepts the extension, and video.<ext> otherwise. For example,
     * url /a/clip with a null subscribe has no extension, so it uses mp4 and ends in video.mp4
     * unless isImage accepts mp4.
     */
    @NonNull
    public static String buildStreamUrl(@NonNull String url, @Nullable String subscribe) {
        String fileExtension = subscribe == null ? FileUtils.getFileExtension(url) : FileUtils.getFileExtension(subscribe);
        if (TextUtils.isEmpty(fileExtension)) {
            Log.w(TAG, "No extension found on " + url);
            fileExtension = "mp4";
        }
        return NetUtils.normalizeUrl(StreamProxyHelper.createProxyUrl(url, null, getFileBaseUrl(), false, false, null) + ((MediaTypeUtils.isImage(fileExtension) ? "image." : "video.") + fileExtension));
    }

    @NonNull
    public static String getFileBaseUrl() {
        return MediaProxy.getServerUrl() + "/file/";
    }

    /**
     * A content URI has no File to measure, so the stream comes from the ContentResolver and the
     * length from DocumentFile. On any failure the stream is closed here, and non-IO errors are
     * also reported through AppUtils.logException before the Throwable is rethrown; service turns
     * IOException into a 404.
     */
    private void serveContentUri(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, boolean headOnly, Uri uri) throws IOException {
        InputStream openInputStream = null;
        try {
            String path = uri.getPath();
            DocumentFile fromSingleUri = DocumentFile.fromSingleUri(AppUtils.getAppUtilsApplication().getApplication(), uri);
            ContentResolver contentResolver = AppUtils.getAppUtilsApplication().getApplication().getContentResolver();
            openInputStream = contentResolver.openInputStream(fromSingleUri.getUri());
            long length = fromSingleUri.length();
            // A null range sends the whole content. With a range, the stream is advanced to the
            // range start so serveContent reads from the requested offset; HEAD and OPTIONS leave
            // it at offset zero.
            HttpResponses.Range parseRange = HttpResponses.parseRange(httpServletRequest, length);
            if (!headOnly && parseRange != null) {
                openInputStream.skip(parseRange.getStart());
                parseRange.getEnd();
            }
            String name = fromSingleUri.getName();
            // MIME lookup order: the servlet context by display name (or by URI path when the
            // provider gives no name), then a guess from the extension, then the provider's own
            // type, then the extension rules below.
            String mimeType = name == null ? httpServletRequest.getServletContext().getMimeType(path) : httpServletRequest.getServletContext().getMimeType(name);
            if (mimeType == null) {
                mimeType = MediaTypeUtils.guessMimeType(name == null ? FileUtils.getFileExtension(path) : FileUtils.getFileExtension(name));
            }
            if (mimeType == null) {
                mimeType = fromSingleUri.getType();
            }
            // The last fallback uses the URI path's extension, defaulting to mp4. srt maps to
            // text/srt, vtt to text/vtt and anything else to video/<ext>, so a path ending .avi
            // gives video/avi and one with no extension gives video/mp4.
            if (TextUtils.isEmpty(mimeType)) {
                String fileExtension = FileUtils.getFileExtension(path);
                if (TextUtils.isEmpty(fileExtension)) {
                    fileExtension = "mp4";
                }
                boolean equals = fileExtension.toLowerCase().equals("srt");
                String str = mimeType;
                boolean subtitle = true;
                if (equals) {
                    mimeType = "text/srt";
                    str = mimeType;
                } else if (fileExtension.toLowerCase().equals("vtt")) {
                    mimeType = "text/vtt";
                    str = mimeType;
                } else {
                    subtitle = false;
                }
                if (!subtitle) {
                    str = "video/" + fileExtension;
                }
                mimeType = str;
            }
            Log.i(TAG, "About to serve stream for file len " + length + " and file name " + name);
            String contentType = mimeType;
            // The date passed is the current time, not a file time. The final argument is thirty
            // days counted in seconds (2592000).
            HttpResponses.serveContent(httpServletRequest, httpServletResponse, headOnly,  openInputStream, length, parseRange, contentType, HttpResponses.formatHttpDateMillis(System.currentTimeMillis()), null, -1, length, true, 30*24*60*60);
        } catch (Throwable th) {
            Log.w(TAG, th);
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (!(th instanceof IOException)) {
                AppUtils.logException(th);
            }
            // Rethrowing a Throwable compiles because the try block can only throw IOException or
            // unchecked exceptions, so Java's precise rethrow keeps the throws clause valid.
            throw th;
        }
    }

    private void serveFilePath(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, boolean headOnly, String filePath) throws IOException {
        File file = new File(filePath);
        String header = httpServletRequest.getHeader("User-Agent");
        // Debug-only logging of image dimensions for Roku clients; any failure while reading them
        // is logged and ignored, so it does not stop the file being served.
        if (DebugFlags.isDebugEnabled() && header != null && header.contains("Roku") && MediaTypeUtils.isImage(FileUtils.getFileExtension(filePath))) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("Sending image to roku ");
                sb.append(ImageUtils.getImageDimensions(file));
                sb.append(":");
                sb.append(file.getAbsolutePath());
                Log.i(TAG, sb.toString());
            } catch (Throwable th) {
                Log.w(TAG, th);
            }
        }
        // For a missing file, File.length gives 0, and on GET the stream constructors below throw
        // FileNotFoundException, which service turns into a 404. HEAD and OPTIONS open no stream,
        // so stream stays null for them.
        long length = file.length();
        InputStream stream = null;
        HttpResponses.Range parseRange = HttpResponses.parseRange(httpServletRequest, length);
        if (!headOnly) {
            // With a range, the stream seeks to the start and records end + 1 as an exclusive
            // limit. For example, bytes=100-199 seeks to 100 and sets the limit to 200, so
            // available reports 100 at that point. A negative end sets no limit.
            if (parseRange != null) {
                RandomAccessFileInputStream randomAccessFileInputStream = new RandomAccessFileInputStream(file);
                stream = randomAccessFileInputStream;
                randomAccessFileInputStream.seek(parseRange.getStart());
                long end = parseRange.getEnd();
                if (end >= 0) {
                    randomAccessFileInputStream.setMarkPosition(end + 1);
                }
            } else {
                stream = new FileInputStream(file);
            }
        }
        // The servlet context is asked first. If it returns nothing, the extension (default mp4)
        // decides: srt and vtt get text types, others a guess, then video/<ext>.
        String mimeType = httpServletRequest.getServletContext().getMimeType(filePath);
        if (TextUtils.isEmpty(mimeType)) {
            String fileExtension = FileUtils.getFileExtension(filePath);
            if (TextUtils.isEmpty(fileExtension)) {
                fileExtension = "mp4";
            }
            if (fileExtension.toLowerCase().equals("srt")) {
                mimeType = "text/srt";
            } else if (fileExtension.toLowerCase().equals("vtt")) {
                mimeType = "text/vtt";
            } else {
                mimeType = MediaTypeUtils.guessMimeType(fileExtension);
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "video/" + fileExtension;
                }
            }
        }
        // With subtitles enabled, some container types are renamed after a case-insensitive,
        // trimmed comparison: video/x-matroska becomes video/x-mkv, and video/mp2ts or video/vob
        // become video/mpeg.
        if (AppSettings.isShowSubtitles() && mimeType != null) {
            String trim = mimeType.toLowerCase().trim();
            if ("video/x-matroska".equals(trim)) {
                mimeType = "video/x-mkv";
            } else if ("video/mp2ts".equals(trim) || "video/vob".equals(trim)) {
                mimeType = "video/mpeg";
            }
        }
        Log.i(TAG, "Start sending bytes " + length);
        HttpResponses.serveContent(httpServletRequest, httpServletResponse, headOnly, stream, length, parseRange, mimeType, HttpResponses.formatHttpDateMillis(file.lastModified()), null, -1, length, true, 30*24*60*60);
        Log.i(TAG, "Finished sending bytes " + length);
    }

    /**
     * Handles every method itself without calling HttpServlet's dispatch, so the empty doGet,
     * doHead and doPost are not reached through it. logRequestStart is paired with logRequestEnd
     * in finally, so every early return still ends the log.
     */
    @Override
    public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws javax.servlet.ServletException, IOException {
        MediaProxy.logRequestStart("lfs");
        try {
            if (DebugFlags.isDebugEnabled()) {
                String curl = "curl -v \"" + servletRequest.getRequestURL() + "\" -X " + servletRequest.getMethod() + " ";
                Enumeration headerNames = servletRequest.getHeaderNames();
                while (headerNames.hasMoreElements()) {
                    String headerName = (String) headerNames.nextElement();
                    Log.i(TAG, "Header " + headerName + ":" + servletRequest.getHeader(headerName));
                    curl = curl + "-H \"" + headerName + ": " + servletRequest.getHeader(headerName) + "\" ";
                }
                Log.i(TAG, "Requested url as curl: " + curl);
            }
            boolean headOnly;
            // GET, or any request forwarded or included by the container, gets a body. HEAD and
            // OPTIONS get headers only, and any other method is rejected as unsupported.
            if (!servletRequest.getMethod().equalsIgnoreCase("get") && servletRequest.getAttribute("javax.servlet.forward.request_uri") == null && servletRequest.getAttribute("javax.servlet.include.request_uri") == null) {
                if (!servletRequest.getMethod().equalsIgnoreCase("head") && !servletRequest.getMethod().equalsIgnoreCase("options")) {
                    HttpResponses.sendUnsupported(servletResponse, servletRequest.getMethod());
                    return;
                }
                headOnly = true;
            } else {
                headOnly = false;
            }
            String requestURL = servletRequest.getRequestURL().toString();
            // For /file/abc123/video.mp4 the segments are file, abc123 and video.mp4, so abc123 is
            // the UrlCache key. Fewer than two segments, or a key not in the cache, yields 503.
            List<String> pathSegments = Uri.parse(requestURL).getPathSegments();
            if (pathSegments.size() <= 1) {
                Log.w(TAG, "Got invalid request " + requestURL + " from " + servletRequest.getHeader("User-Agent"));
                HttpResponses.sendErrorStatus(servletResponse, 503);
                return;
            }
            String part = pathSegments.get(1);
            ResolvedUrl urlCache = UrlCache.getUrl(part);
            if (urlCache == null) {
                Log.w(TAG, "Got no url for " + requestURL + " for part " + part + " from " + servletRequest.getHeader("User-Agent"));
                HttpResponses.sendErrorStatus(servletResponse, 503);
                return;
            }
            try {
                String url = urlCache.getUrl();
                if (url.toLowerCase().startsWith("content://")) {
                    serveContentUri(servletRequest, servletResponse, headOnly, Uri.parse(url));
                } else {
                    serveFilePath(servletRequest, servletResponse, headOnly, url);
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to serve file " + urlCache.getUrl(), e);
                HttpResponses.sendErrorStatus(servletResponse, 404);
            }
        } finally {
            MediaProxy.logRequestEnd("lfs");
        }
    }

    /**
     * Left empty because service answers every method itself.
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

    /**
     * An InputStream over a RandomAccessFile that can start at any offset via seek. markPosition
     * is an exclusive end offset read only by available, with -1 meaning no limit.
     */
    public static class RandomAccessFileInputStream extends InputStream {
        private long markPosition = -1;
        private final RandomAccessFile randomAccessFile;

        public RandomAccessFileInputStream(File file) throws FileNotFoundException {
            this(new RandomAccessFile(file, "r"));
        }

        @Override
        public int available() throws IOException {
            // Measures against the smaller of the limit and the file length, minus the current
            // pointer, floored at 0 and capped at Integer.MAX_VALUE. For example, length 1000,
            // limit 200 and pointer 150 give 50, while pointer 250 gives 0.
            long limit = this.markPosition;
            long max = limit >= 0 ? Math.min(limit, this.randomAccessFile.length()) : this.randomAccessFile.length();
            return (int) Math.min(2147483647L, Math.max(max - this.randomAccessFile.getFilePointer(), 0L));
        }

        public void setMarkPosition(long position) {
            this.markPosition = position;
        }

        @Override
        public void close() throws IOException {
            this.randomAccessFile.close();
        }

        public void seek(long position) throws IOException {
            this.randomAccessFile.seek(position);
        }

        @Override
        public int read() throws IOException {
            return this.randomAccessFile.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return this.randomAccessFile.read(buffer);
        }

        /**
         * Clears the limit and rewinds to offset 0 whatever was read; InputStream.mark is not
         * overridden here.
         */
        @Override
        public synchronized void reset() throws IOException {
            this.markPosition = -1;
            this.randomAccessFile.seek(0);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return this.randomAccessFile.read(buffer, offset, length);
        }

        public RandomAccessFileInputStream(RandomAccessFile randomAccessFile) {
            this.randomAccessFile = randomAccessFile;
        }
    }
}
