/*
 * Serves subtitle files from the local HTTP server and builds the URLs that point at it. service
 * accepts GET, forwarded or included requests, and answers HEAD and OPTIONS with headers only. It
 * uses the second path segment as a key into UrlCache and passes the cached file path to
 * serveSubtitleFile. That method may first rewrite the file on disk with a timing offset from the
 * t parameter. It then picks a charset with ICU detection, resolves a MIME type, and streams the
 * whole file or a requested byte range through HttpResponses, using RandomAccessFileInputStream
 * for ranged reads.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.StringUtils;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubtitleServlet extends HttpServlet {

    private static final String logTag = SubtitleServlet.class.getName();

    /**
     * Creates url to the subtitle
     */
    @Nullable
    public static String buildSubtitleUrl(
            @NonNull String subtitlePath,
            @Nullable Map<String, String> headers) {
        // The file is converted first, and a null result from the conversion ends the method with
        // null instead of a URL.
        subtitlePath = SubtitlesManager.getInstance().convertSubtitleFile(new File(subtitlePath), false);
        if (subtitlePath == null) {
            return null;
        }

        // The URL always ends in the fixed name "subtitle." plus the extension from
        // subtitleExtension, so a path with no extension on a WebVTT-capable receiver gets a URL
        // ending in "subtitle.vtt".
        String subtitleUrl = StreamProxyHelper.createProxyUrl(subtitlePath, headers, subtitleDirectory(), false, false, null) + "subtitle." + subtitleExtension(subtitlePath, CastController.getInstance(null));
        return subtitleUrl;
    }

    /**
     * The ICU detector needs a stream that supports mark; it reads a sample and returns the stream
     * to its marked start. A match with no name, or with confidence below
     * MediaTypeUtils.defaultLimit, falls back to UTF-8.
     */
    private String detectEncoding(InputStream stream) throws IOException {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(stream);
        CharsetMatch match = detector.detect();
        String encoding = match.getName();

        if (TextUtils.isEmpty(encoding) || match.getConfidence() < MediaTypeUtils.defaultLimit) {
            encoding = "UTF-8";
        }
        return encoding;
    }

    /**
     * Applies the same UTF-8 fallback rule to an in-memory copy, so the timing path can pick a
     * charset before parsing.
     */
    private String detectEncoding(byte data[]) {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(data);
        CharsetMatch match = detector.detect();
        String encoding = match.getName();

        if (TextUtils.isEmpty(encoding) || match.getConfidence() < MediaTypeUtils.defaultLimit) {
            encoding = "UTF-8";
        }
        return encoding;
    }

    /**
     * Full url of a generated subtitle path on the local server.
     */
    public static String subtitleUrlPath(String subtitlePath) {
        // Prefixes the server URL, so a .srt path gives the server URL followed by "/subtitle/" +
        // five random characters + "/gensubtitle.srt".
        String t = MediaProxy.getServerUrl() + generatedSubtitlePath(subtitlePath);
        return t;
    }

    public static String generatedSubtitlePath(String subtitlePath) {
        String subExtension = FileUtils.getFileExtension(subtitlePath);
        // A fresh random segment is drawn on each call, so two calls for the same path give
        // different paths.
        String part = "/subtitle/" + StringUtils.randomAlphanumeric(5) + "/gensubtitle." + subExtension;
        return part;
    }

    @NonNull
    public static String subtitleDirectory() {
        return MediaProxy.getServerUrl() + "/subtitle/";
    }

    @NonNull
    public static String subtitleExtension(String path, CastController host) {
        // The file's own extension always wins; the receiver's WebVTT support decides only when
        // the path has no extension.
        String extension = FileUtils.getFileExtension(path);
        if (TextUtils.isEmpty(extension)) {
            if (host.supportsWebVtt()) {
                extension = "vtt";
            } else {
                extension = "srt";
            }
        }
        return extension;
    }

    private void serveSubtitleFile(HttpServletRequest request, HttpServletResponse resp, boolean doHead, String filePath, Map<String, String> headers) throws IOException {
        AppUtils.logMessage("subtitle request " + request.getPathInfo());
        String fp = filePath.toLowerCase();
        boolean isVtt = fp.endsWith(".vtt");
        // An unexpected extension is only logged and serving continues; isVtt stays false, so such
        // a file is handled like SRT below.
        if (!(fp.endsWith(".srt") || isVtt)) {
            AppUtils.logException(new Exception("Unexpected extension for subtitle: " + request.getPathInfo()));
        }
        // When t is present, the file at filePath is overwritten with every cue shifted by that
        // value, so any later read of the same file sees the shifted times.
        String timingValue = request.getParameter("t");

        if (!TextUtils.isEmpty(timingValue)) {
            try {
                AppUtils.logMessage("Apply timing " + timingValue);

                long timing = Long.parseLong(timingValue.trim());
                // The whole file is read into memory first, because the FileWriter below empties
                // the same path when it opens it.
                byte[] data = readFileBytes(filePath);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                // Paths ending in .vtt go through SrtParser(false); all other paths go through
                // SubtitleParser. Each parsed document is written back with the offset applied.
                if (isVtt) {
                    SrtParser parser = new SrtParser(false);
                    AppUtils.logMessage("Parsed for timing " + timingValue);

                    SrtDocument document = parser.parse(stream, detectEncoding(data), 0L);
                    FileWriter writerNoClassic = new FileWriter(filePath);
                    BufferedWriter bf = new BufferedWriter(writerNoClassic);
                    document.writeWithOffset(bf, timing);
                    bf.close();

                    AppUtils.logMessage("Wrote with timing " + timingValue);

                } else {
                    SubtitleParser parser = new SubtitleParser();
                    AppUtils.logMessage("Parsed for timing " + timingValue);
                    VttDocument document = parser.parse(stream, detectEncoding(data), 0L);
                    FileWriter writerNoClassic = new FileWriter(filePath);
                    BufferedWriter bf = new BufferedWriter(writerNoClassic);
                    document.writeWithOffset(bf, timing);
                    bf.close();
                    AppUtils.logMessage("Wrote with timing " + timingValue);

                }
            } catch (NumberFormatException e) {
                Log.w(logTag, "Unable to parse timing " + timingValue, e);
                AppUtils.logException(new Exception("Unable to parse timing " + timingValue, e));
            }

        }
        final File file = new File(filePath);
        // The length is taken after any rewrite, so it matches the bytes actually served.
        long totalLen = file.length();
        Log.i(logTag, "Going to serve subtitle of size " + totalLen);

        // A null range means the request had no usable Range, and the whole file is sent.
        HttpResponses.Range selectedRange = HttpResponses.parseRange(request, totalLen);

        InputStream sourceStream;
        if (!doHead) {
            if (selectedRange != null) {
                RandomAccessFileInputStream stream = new RandomAccessFileInputStream(file);
                sourceStream = stream;
                stream.seek(selectedRange.getStart());
                long end = selectedRange.getEnd();
                // The range end is inclusive, so a range of 0-99 gives a limit of 100. The limit
                // bounds only what available() reports, and a negative end leaves it unset.
                if (end >= 0) stream.setLimit(end + 1);
            } else {
                // BufferedInputStream supports mark, which the stream form of detectEncoding
                // relies on.
                sourceStream = new BufferedInputStream(new FileInputStream(file));
            }
        } else {
            // A header-only request opens no stream, so the charset defaults to UTF-8 without
            // reading the file.
            sourceStream = null;
        }

        // Detection reads from the same stream that is served afterwards. For a ranged stream,
        // mark records the range start, so the detector's reset seeks back there.
        String encoding = doHead ? "UTF-8" : detectEncoding(sourceStream);
        // Legacy Samsung (pre-Tizen) and WD TV players need Windows-1252, for SRT only. VTT always keeps the detected charset.
        if (CastController.getInstance(null).isSamsungOrWdTv() && !isVtt) {
            resp.setCharacterEncoding("Windows-1252");
        } else {
            resp.setCharacterEncoding(encoding);
        }

        // When the servlet context has no mapping, the type comes from the extension. For example,
        // srt gives text/srt, vtt or no extension gives text/vtt, and ass gives text/ass.
        String mimeType = request.getServletContext().getMimeType(filePath);
        if (TextUtils.isEmpty(mimeType)) {
            String ext = FileUtils.getFileExtension(filePath);
            if (TextUtils.isEmpty(ext)) {
                ext = "vtt";
            }
            boolean found = true;
            if (ext != null) {
                if (ext.toLowerCase().equals("srt")) {
                    mimeType = "text/srt";
                } else if (ext.toLowerCase().equals("vtt")) {
                    mimeType = "text/vtt";
                } else {
                    found = false;
                }
            } else {
                found = false;
            }
            if (!found) {
                mimeType = "text/" + ext;
            }
        }

        // The file length is passed in both length positions, and the file's modification time is
        // formatted as an HTTP date.
        HttpResponses.serveContent(request, resp, doHead, sourceStream, totalLen, selectedRange,
                mimeType, HttpResponses.formatHttpDateMillis(file.lastModified()), null, -1, totalLen,
                false, 0);

    }

    /**
     * Adapts a read-only RandomAccessFile to InputStream. It tracks a logical position so mark and
     * reset can seek back, and an optional limit that bounds only available().
     */
    public static class RandomAccessFileInputStream extends InputStream {

        private final RandomAccessFile file;
        /**
         * -1 means no limit; setLimit replaces it and reset clears it back to -1.
         */
        private long limit = -1;
        private long position = 0;
        private long markPosition = -1;

        public RandomAccessFileInputStream(File file) throws FileNotFoundException {
            this(new RandomAccessFile(file, "r"));
        }

        public RandomAccessFileInputStream(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public int available() throws IOException {
            // For example, with a limit of 100, a 500-byte file and a file pointer at 40, this
            // returns 60. Negative results clamp to 0 and large ones to Integer.MAX_VALUE.
            long fileAvailable = limit >= 0 ? Math.min(limit, file.length()) : file.length();
            long streamAvailable = fileAvailable - file.getFilePointer();
            return (int) Math.min(Integer.MAX_VALUE, Math.max(streamAvailable, 0));
        }

        public void setLimit(long limit) {
            this.limit = limit;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }

        public void seek(long start) throws IOException {
            file.seek(start);
            position = start;
        }

        @Override
        public synchronized void mark(int readlimit) {
            super.mark(readlimit);
            // Records only the position; readlimit is not enforced, because reset simply seeks the
            // file back.
            markPosition = position;
        }

        @Override
        public int read() throws IOException {
            int read = file.read();
            position++;
            return read;
        }

        @Override
        public synchronized void reset() throws IOException {
            // Besides seeking back to the marked position, reset also drops any limit.
            limit = -1;
            file.seek(markPosition);
        }

        @Override
        public int read(byte[] b) throws IOException {
            int c = file.read(b);
            position += c;
            return c;
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int c = file.read(b, off, len);
            position += c;
            return c;
        }
    }

    /**
     * Copies the file into memory in 4096-byte chunks until read returns -1.
     */
    private byte[] readFileBytes(String filePath) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream stream = new FileInputStream(filePath);
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = stream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, len);
        }
        stream.close();
        return outputStream.toByteArray();
    }

    /**
     * doPost, doHead and doGet are empty because service handles every method itself and never
     * delegates to them.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        AppUtils.logMessage("Got subtitle request " + req.getPathInfo());
        if (DebugFlags.isDebugEnabled()) {
            Enumeration<String> en = req.getHeaderNames();
            while (en.hasMoreElements()) {
                String headerName = en.nextElement();
                Log.i(logTag, "Header " + headerName + ":" + req.getHeader(headerName));
            }
        }
        boolean doHead = false;
        // GET is served in full, and forwarded or included dispatches are also served with a body
        // whatever their method. HEAD and OPTIONS get headers only, and every other method is
        // refused.
        if (req.getMethod().equalsIgnoreCase("get")) {
            // allow
        } else if (req.getAttribute("javax.servlet.forward.request_uri") != null ||
                req.getAttribute("javax.servlet.include.request_uri") != null) {
            // allow
        } else if (req.getMethod().equalsIgnoreCase("head") || req.getMethod().equalsIgnoreCase("options")) {
            doHead = true;
        } else {
            HttpResponses.sendUnsupported(resp, req.getMethod());
            return;
        }

        String requestURL = req.getRequestURL().toString();
        boolean containsGen = requestURL.contains("/gensubtitle.");
        // For generated subtitle URLs, the path parsed below comes from the current subtitle URL
        // rather than from the request URL.
        if (containsGen) {
            requestURL = ((AppContext) AppUtils.getAppUtilsApplication()).getSubtitleUrl();
        }
        Uri uri = Uri.parse(requestURL);
        List<String> segments = uri.getPathSegments();
        // For a path like /subtitle/<key>/subtitle.srt the segments are [subtitle, <key>,
        // subtitle.srt], so index 1 is the cache key, and fewer than two segments means there is
        // no key.
        if (segments.size() > 1) {
            String subId = segments.get(1);
            ResolvedUrl subtitle = UrlCache.getUrl(subId);

            if (subtitle != null) {
                try {
                    serveSubtitleFile(req, resp, doHead, subtitle.getUrl(), subtitle.getHeaders());
                } catch (IOException e) {
                    Log.w(logTag, "Unable to get read file " + subtitle, e);
                    HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_NOT_FOUND);
                }
            } else {
                Log.w(logTag, "Got no url for " + requestURL + " for part " + subId + " from " + req.getHeader("User-Agent"));
                // A key missing from the cache is answered with 503, the same status as a
                // malformed path.
                HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } else {
            Log.w(logTag, "Got invalid request " + requestURL + " from " + req.getHeader("User-Agent"));
            HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }

    }
}
