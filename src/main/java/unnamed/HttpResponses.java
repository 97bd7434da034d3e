/*
 * Shared helpers for proxy HTTP replies: CORS and DLNA headers, cache headers, Range parsing and
 * body copying. serveContent ties them together. It derives an ETag and picks a status of 200,
 * 206, 304 or 416 from the parsed Range. It writes headers through setCacheHeaders and
 * addDlnaHeaders and copies the body with copyStream. Once inside its try block it closes both
 * streams through closeStreams. A non-negative asyncContinue replaces the status serveContent
 * would otherwise set, except in the 416 branch.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpResponses {


    private static final String TAG = HttpResponses.class.getName();
    /**
     * Read once when the class loads, so a later change to the debug flag does not affect
     * flushIfHeadRequest logging.
     */
    private static boolean debugEnabled = DebugFlags.isDebugEnabled();


    private HttpResponses() { /* unused */ }

    /**
     * Add the needed CORS headers
     */
    public static void addCorsHeaders(HttpServletResponse resp) {
        // Allows any origin and any request header for the listed methods, so cross-origin
        // requests can read the response.
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Methods", "GET,HEAD,PUT,PATCH,POST,DELETE,OPTIONS");
        resp.setHeader("Access-Control-Allow-Headers", "*");
    }

    public static void addDlnaHeaders(HttpServletRequest req, HttpServletResponse resp) {

        // DLNA streaming headers are sent only when the request carries a non-empty
        // getcontentfeatures.dlna.org header. Caption headers are added in that case or when
        // getCaptionInfo.sec is present, and setting them twice just overwrites the same values.
        if (isDlnaRequest(req)) {
            resp.setHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
            resp.setHeader("TransferMode.DLNA.ORG", "Streaming");
            resp.setHeader("RealTimeInfo.DLNA.ORG", "DLNA.ORG_TLAG=*");
            addCaptionInfoHeaders(resp);
        }

        if (req.getHeader("getCaptionInfo.sec") != null) {
            addCaptionInfoHeaders(resp);
        }

    }

    /**
     * Sets the cache headers
     */
    public static void setCacheHeaders(String eTag, HttpServletResponse resp,
                                       String forceETag,
                                       boolean sendLastModified, int responseErrorCode) {

        // eTag becomes Last-Modified only when none is set yet, eTag is non-empty and
        // sendLastModified is true.
        if (TextUtils.isEmpty(resp.getHeader("Last-Modified")) && !TextUtils.isEmpty(eTag) && sendLastModified) {
            resp.setHeader("Last-Modified", eTag);
        }

        // force the date header
        if (TextUtils.isEmpty(resp.getHeader("Date"))) {
            // A non-empty forceETag is copied verbatim into the Date header instead of the current
            // time; an existing Date header is left alone.
            if (TextUtils.isEmpty(forceETag)) {
                resp.setDateHeader("Date", System.currentTimeMillis());
            } else {
                resp.setHeader("Date", forceETag);
            }
        }
        // A positive responseErrorCode is used as a max-age in seconds, e.g. 3600 gives "public,
        // max-age=3600". Zero or negative disables caching with both HTTP/1.1 and HTTP/1.0
        // headers.
        if (responseErrorCode <= 0) {
            resp.addHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP
            // 1.1.
            resp.addHeader("Expires", "-1");
            resp.addHeader("Pragma", "no-cache"); // HTTP 1.0.
        } else {
            resp.addHeader("Cache-control", "public, max-age=" + responseErrorCode);
        }
    }

    public static void copyStream(HttpServletRequest req, HttpServletResponse resp, InputStream input, OutputStream output, long size) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int len;
        Log.i(TAG, "Going to copy stream");
        // A positive size caps the bytes written: with size 100 and a read of 1000, only the first
        // 100 are written and the loop stops; otherwise size shrinks by each read. A size of zero
        // or less copies until the input ends.
        if (size > 0) {
            while ((len = input.read(buffer)) > 0) {
                if (len > size) {
                    output.write(buffer, 0, (int) size);
                    break;
                } else {
                    output.write(buffer, 0, len);
                    size -= len;
                }

                flushIfHeadRequest(req, resp);
            }

        } else {
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
                flushIfHeadRequest(req, resp);
            }
        }
        Log.i(TAG, "Ended stream copy");
    }

    public static void flushIfHeadRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // For HEAD and OPTIONS each flush commits the headers to the client at once.
        if ("HEAD".equals(req.getMethod()) || "OPTIONS".equals(req.getMethod())) {

            if (debugEnabled) {
                Log.i(TAG, "Flushing buffer because it is HEAD " + resp.getBufferSize());
            }
            resp.flushBuffer();
        }
    }

    public static String formatHttpDateMillis(long milliseconds) {
        return formatHttpDate(new Date(milliseconds));
    }

    public static String formatHttpDate(Date date) {
        if (date == null) {
            return null;
        }

        // SimpleDateFormat is not thread-safe, so a new one per call keeps concurrent callers
        // apart. 0 milliseconds formats as "Thu, 01 Jan 1970 00:00:00 GMT".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    @Nullable
    public static Range parseRange(HttpServletRequest req, long fileLength) {
        // Returns null when there is no Range header; otherwise a Range that stays at start 0, end
        // -1 when the header cannot be read.
        String rangeHeader = req.getHeader("Range");
        Range result = null;
        if (rangeHeader != null) {
            result = new HttpResponses.Range();
            Log.i(TAG, "Range:" + rangeHeader);
            // The prefix match ignores case, and the start is read from index 6, assuming
            // "bytes=". "bytes=100-199" gives 100 to 199, and "bytes=100-" falls back to end
            // fileLength - 1. "bytes=-500" fails on the empty start and keeps the defaults.
            if (rangeHeader.regionMatches(true, 0, "bytes", 0, 5)) {
                // We have a range
                int rangeIndex = rangeHeader.indexOf('-');
                if (rangeIndex > 0) {
                    try {
                        long start = Long.parseLong(rangeHeader.substring(6, rangeIndex));
                        if (start < 0) {
                            throw new NumberFormatException("Invalid start range value:" + start);
                        }
                        long end;
                        try {
                            end = Long.parseLong(rangeHeader.substring(rangeIndex + 1));
                        } catch (NumberFormatException e) {
                            end = fileLength - 1;
                        }
                        result.setStart(start);
                        result.setEnd(end);
                    } catch (NumberFormatException nfe) {
                        // Error ignored
                    }
                }
            }
            Log.i(TAG, "range values " + result.getStart() + " to " + result.getEnd());
        }

        return result;
    }

    public static boolean isDlnaRequest(HttpServletRequest req) {
        String getcontentFeatures = req.getHeader("getcontentfeatures.dlna.org");
        return !TextUtils.isEmpty(getcontentFeatures);
    }

    public static void sendErrorStatus(HttpServletResponse resp, int errorCode) throws IOException {
        // CORS headers go on first so cross-origin clients can read the error reply too.
        addCorsHeaders(resp);
        resp.sendError(errorCode);
    }

    /**
     * Served a direct file content
     *
     * @param request           received request
     * @param response          response to use to stream output
     * @param headIsOnly        true if only headers are needed
     * @param rInputStream      stream
     */
    public static void serveContent(final HttpServletRequest request, final HttpServletResponse response, final boolean headIsOnly,
                                    InputStream rInputStream, final long contentLength,
                                    HttpResponses.Range range,
                                    final String mimeType,
                                    final String eTag,
                                    String forceETag,
                                    int asyncContinue,
                                    long aTotalContentSize, boolean sendLastModified, int responseErrorCode
    ) throws IOException {
        InputStream inputStream = rInputStream;
        HttpResponses.addCorsHeaders(response);
        long appTotalSize = aTotalContentSize;
        // An ETag already on the response is kept. Otherwise, with sendLastModified, a hex hash of
        // eTag plus contentLength is used, so the same pair always gives the same tag; without it,
        // a random 16-character tag is used.
        String localETag = response.getHeader("ETag");

        // Need an ETag
        if (TextUtils.isEmpty(localETag)) {
            if (sendLastModified) {
                localETag = Integer.toHexString((eTag + contentLength).hashCode());
            } else {
                localETag = StringUtils.randomAlphanumeric(16);
            }
        }
        response.setHeader("Accept-Ranges", "bytes");
        // The header-only path returns before the try block, so closeStreams does not run and the
        // streams stay with the caller.
        if (headIsOnly) {
            response.setHeader("Content-Type", mimeType);
            if (contentLength >= 0) {
                response.setHeader("Content-Length", "" + contentLength);
            }
            HttpResponses.setCacheHeaders(eTag, response, forceETag, sendLastModified, responseErrorCode);
            addDlnaHeaders(request, response);
            response.setStatus(asyncContinue < 0 ? HttpServletResponse.SC_OK : asyncContinue);
            return;
        }
        flushIfHeadRequest(request, response);
        long start = 0x00;
        long end = -1;
        if (range != null) {
            start = range.getStart();
            end = range.getEnd();
        }

        OutputStream outputStream = response.getOutputStream();
        try {
            // The byte-range path needs a parsed range, a non-negative start and a non-negative
            // contentLength.
            if (range != null && start >= 0 && contentLength >= 0) {
                if (start >= appTotalSize && ((asyncContinue < 0) || asyncContinue == HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE)) {
                    response.setHeader("Content-Type", mimeType);
                    response.setHeader("Content-Range", "bytes */" + contentLength);
                    response.setHeader("ETag", localETag);
                    HttpResponses.addDlnaHeaders(request, response);
                    setCacheHeaders(eTag, response, forceETag, sendLastModified, responseErrorCode);
                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                // A byte range requests
                if (end < 0 || end < start || end >= appTotalSize) {
                    end = appTotalSize - 1;
                }
                int rangeStatus = asyncContinue < 0 ? HttpServletResponse.SC_PARTIAL_CONTENT : asyncContinue;
                response.setStatus(rangeStatus);
                response.setHeader("Content-Type", mimeType);
                long rangeLength = end - start + 1;
                response.setHeader("Content-Length", Long.toString(rangeLength));
                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + appTotalSize);
                response.setHeader("ETag", localETag);  // ETag should be
                // the full one not
                // the part one
                addDlnaHeaders(request, response);
                setCacheHeaders(eTag, response, forceETag, sendLastModified, responseErrorCode);
                copyStream(request, response, inputStream, outputStream, rangeLength);
            } else {
                // Without a range, an If-None-Match equal to the ETag answers 304 with no body.
                if (localETag.equals(request.getHeader("if-none-match"))) {
                    response.setStatus(asyncContinue < 0 ? HttpServletResponse.SC_NOT_MODIFIED : asyncContinue);
                    return;
                }
                response.setStatus(asyncContinue < 0 ? HttpServletResponse.SC_OK : asyncContinue);
                response.setHeader("Content-Type", mimeType);
                if (contentLength >= 0) {
                    response.setHeader("Content-Length", Long.toString(contentLength));
                }
                response.setHeader("ETag", localETag);
                addDlnaHeaders(request, response);
                HttpResponses.setCacheHeaders(eTag, response, forceETag, sendLastModified, responseErrorCode);
                // A negative contentLength omits Content-Length and makes copyStream copy the
                // whole input.
                copyStream(request, response, inputStream, outputStream, contentLength);
            }
        } catch (IOException ioe) {
            Log.w(TAG, "Exception serving request ", ioe);
            throw ioe;
        } catch (Throwable t) {
            Log.w(TAG, "Exception serving request ", t);
            throw t;
        } finally {
            // Runs on every exit from the try block, including the 416 and 304 returns and
            // rethrown errors.
            closeStreams(inputStream, outputStream);
        }
    }

    /**
     * Closes the input quietly, then flushes and closes the output
     */
    public static void closeStreams(InputStream iS, OutputStream oS) throws IOException {
        // Errors closing the input are ignored, but flush or close failures on the output reach
        // the caller.
        if (iS != null) {
            try {
                iS.close();
            } catch (IOException io) { // No issues
            }
        }
        if (oS != null) {
            oS.flush();
            oS.close();
        }
    }

    /**
     * Normally not supported, log and return 501
     */
    public static void sendUnsupported(HttpServletResponse response, String method)
            throws IOException {
        // Unsupported call
        AppUtils
                .logException(new UnsupportedOperationException("Unsupported call for method " + method));
        // 501 method not supported
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * Helper to add caption headers, does not check make sure it really needs the headers
     */
    private static void addCaptionInfoHeaders(HttpServletResponse resp) {
        // Both caption headers are set only when a subtitle is selected, and both carry its generated
        // address, which always serves the current subtitle.
        String curLang = ((AppContext) AppUtils.getAppUtilsApplication()).getSubtitleUrl();
        if (!TextUtils.isEmpty(curLang)) {
            // The generated subtitle path is joined onto the proxy server URL, so both caption
            // headers point at this server.
            String curpref = MediaProxy.getServerUrl() + ((AppContext) AppUtils.getAppUtilsApplication()).generatedSubtitlePath(curLang);
            resp.setHeader("CaptionInfo.sec", curpref);
            resp.setHeader("CaptionInfoEx.sec", curpref);
        }
    }

    /**
     * Shared zero-length array; it has no elements to change, so callers can reuse it instead of
     * allocating.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    static {
        new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public String nextElement() {
                return null;
            }
        };
    }

    /**
     * Inclusive byte range; end -1 means no end was given, which serveContent clamps to the last
     * byte.
     */
    public static class Range {
        private long start = 0;
        private long end = -1;

        public Range(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getEnd() {
            return end;
        }

        public long getStart() {
            return start;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public void setStart(long start) {
            this.start = start;
        }

        @Override
        public String toString() {
            return "Range{" +
                    "start=" + start +
                    ", end=" + end +
                    '}';
        }

        public Range() {
        }
    }

}
