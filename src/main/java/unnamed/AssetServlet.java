/*
 * Serves files packaged in the app's assets through a servlet container. service does its own
 * dispatch: GET, forwarded and included requests get a body, HEAD gets headers only, and every
 * other method gets 501. A path containing /../ or naming an absent asset ends in 404, and an
 * empty path or / redirects to index.html under the asset directory. Any other path is prefixed
 * with that directory and handed to serveAsset, which opens the asset, works out length, range and
 * content type, and passes the stream to HttpResponses.serveContent.
 */
package unnamed;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.bratavex.android.utils.DebugFlags;

public class AssetServlet extends HttpServlet {
    /**
     * Prefix joined to each request path, e.g. a request for /app.js with assetDir web opens the
     * asset web/app.js.
     */
    private final String assetDir;
    private static final String LOG_TAG = AssetServlet.class.getName();

    public AssetServlet(String dirName, String assetDir) {
        super();
        this.assetDir = assetDir;
    }

    private void serveAsset(HttpServletRequest request, HttpServletResponse response, boolean onlyHeaders, String path) throws IOException {
        if (DebugFlags.isDebugEnabled())
            Log.i(LOG_TAG, "Going to serve " + path);
        InputStream in = AppUtils.getAppUtilsApplication().getApplication().getAssets().open(path, AssetManager.ACCESS_RANDOM);
        // The length is what available() reports on the just-opened stream. It serves both as the
        // file size for range parsing and as the length passed to serveContent.
        long fileLength = in.available();
        HttpResponses.Range range = HttpResponses.parseRange(request, fileLength);
        // For a body request where parseRange returned a range, the stream is advanced to the
        // range start so the bytes sent begin there; HEAD requests leave the stream at its start.
        if (!onlyHeaders && range != null) {
            in.skip(range.getStart());
            range.getEnd();
        }
        String mimeType = request.getServletContext().getMimeType(path);
        // A missing content type is only logged, and serving continues with that empty value.
        if (TextUtils.isEmpty(mimeType)) {
            Log.w(LOG_TAG, "Null mime for " + path);
        }

        // Last-Modified is the time of this request, not of the asset, and no ETag is sent.
        long lastModifiedMillis = System.currentTimeMillis();
        String lastModified = HttpResponses.formatHttpDateMillis(lastModifiedMillis);
        String eTag = null;

        Log.i(LOG_TAG, "Start sending bytes " + fileLength);
        HttpResponses.serveContent(request, response, onlyHeaders, in, fileLength, range, mimeType, lastModified, eTag, -1, fileLength, true, 0);
        Log.i(LOG_TAG, "Finished sending bytes " + fileLength);
    }

    /**
     * service is overridden and does not call this method or the two below, so they are not
     * reached through it.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (DebugFlags.isDebugEnabled()) {
            Log.i(LOG_TAG, "Got request from " + request.getRemoteAddr() + " : " + request.getRemoteHost());
            Enumeration e = request.getHeaderNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String val = request.getHeader(key);
                Log.i(LOG_TAG, "Header " + key + ":" + val);
            }
        }

        boolean onlyHeaders;
        // Forwarded or included requests count as full requests whatever their method, so a
        // forwarded HEAD still gets a body.
        if (request.getMethod().equalsIgnoreCase("get")
                || request.getAttribute("javax.servlet.forward.request_uri") != null
                || request.getAttribute("javax.servlet.include.request_uri") != null) {
            onlyHeaders = false;
        } else if (request.getMethod().equalsIgnoreCase("head")) {
            onlyHeaders = true;
        } else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }
        String path = request.getPathInfo();
        try {
            // Exclude any "../" patterns in the file path.
            if (path != null && path.contains("/../")) {
                AppUtils.logException(new FileNotFoundException("Trying to using this path " + request.getPathInfo()));
                // Thrown inside the try so the catch below turns it into a 404 like any missing
                // asset.
                throw new FileNotFoundException();
            } else
                if (TextUtils.isEmpty(path) || "/".equals(path)) {
                    // The redirect is absolute from the server root, e.g. assetDir web gives
                    // /web/index.html.
                    response.sendRedirect("/" + assetDir + "/index.html");
                } else {
                    serveAsset(request, response, onlyHeaders, assetDir + path);
                }
        } catch (IOException e) {
            // Any IOException from opening or sending, the traversal case included, becomes 404.
            Log.w(LOG_TAG, "Unable to serve file " + request.getRequestURI(), e);
            HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
