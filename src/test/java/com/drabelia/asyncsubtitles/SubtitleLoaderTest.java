/*
 * Runs SubtitleLoader end to end against a local MockWebServer that speaks XML-RPC. The dispatcher
 * answers LogIn with a token, answers SearchSubtitles only when that token is sent, and answers
 * DownloadSubtitles with a gzipped, Base64-encoded SRT body. The test points
 * SubtitleClient.serverUrl at the server and starts a search, then waits until the callback stores
 * the results. It then downloads the first track and checks the path and the contents of the saved
 * file. Callbacks arrive asynchronously, so waitFor pumps the Robolectric main looper between
 * short sleeps.
 */
package com.drabelia.asyncsubtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.SubtitleParams;
import unnamed.SubtitleTrack;

@RunWith(RobolectricTestRunner.class)
public class SubtitleLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shut down after each test by stop, so every test starts with a fresh server and dispatcher.
     */
    private final MockWebServer server = new MockWebServer();
    private List<SubtitleTrack> results;
    private String savedPath;

    /**
     * Wraps the given struct members in an XML-RPC methodResponse whose struct always starts with
     * status "200 OK". Callers append a token member or a data member after it.
     */
    private static String answer(String members) {
        return "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>"
                + "<member><name>status</name><value><string>200 OK</string></value></member>" + members
                + "</struct></value></param></params></methodResponse>";
    }

    /**
     * Builds one search hit as a struct value. SubFileName is sent as a bare value without a
     * string tag, which XML-RPC reads as a string, so the parser has to accept both forms.
     */
    private static String track(String id, String name) {
        return "<value><struct><member><name>IDSubtitleFile</name><value><string>" + id + "</string></value></member>"
                + "<member><name>MovieReleaseName</name><value><string>" + name + "</string></value></member>"
                + "<member><name>SubFileName</name><value>" + name + ".srt</value></member>"
                + "<member><name>SubFormat</name><value><string>srt</string></value></member>"
                + "<member><name>MovieTimeMS</name><value><string>5400000</string></value></member></struct></value>";
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Makes up to 500 rounds of 10 ms, about 5 seconds, and idles the main looper each round so
     * that posted callbacks run. On timeout it returns silently and leaves the failure to the next
     * assertion.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchesLogInMergeTheResultsAndDownloadConvertsToVtt() throws Exception {
        // The payload is one SRT cue. It is gzipped, then Base64-encoded with NO_WRAP, so that no
        // line breaks end up inside the XML string.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("1\n00:00:01,500 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8));
        }
        String encoded = Base64.encodeToString(gz.toByteArray(), Base64.NO_WRAP);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getBody().readUtf8();
                // Requests are told apart only by searching the raw request body.
                if (body.contains("<methodName>LogIn")) {
                    return new MockResponse().setBody(answer("<member><name>token</name><value><string>tk</string></value></member>"));
                }
                // Search is answered only when the body carries the token tk from LogIn. A search
                // sent before login, or without the token, falls through to a 500.
                if (body.contains("<methodName>SearchSubtitles") && body.contains("<string>tk</string>")) {
                    // A body that contains imdbid gets Other then Show; any other search gets Show
                    // alone. The assertions below expect two entries with Show first, so the
                    // loader's merge must drop the repeated id 1 and put Show ahead of Other.
                    String data = body.contains("imdbid") ? track("2", "Other") + track("1", "Show") : track("1", "Show");
                    return new MockResponse().setBody(answer("<member><name>data</name><value><array><data>" + data + "</data></array></value></member>"));
                }
                // Only id 1 can be downloaded, which ties the download to the track picked from
                // the results.
                if (body.contains("<methodName>DownloadSubtitles") && body.contains("<string>1</string>")) {
                    return new MockResponse().setBody(answer("<member><name>data</name><value><array><data><value><struct>"
                            + "<member><name>data</name><value><string>" + encoded + "</string></value></member></struct></value></data></array></value></member>"));
                }
                return new MockResponse().setResponseCode(500);
            }
        });
        // Binds to loopback only; port 0 lets the OS pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // A static field, so it redirects all SubtitleClient traffic and must be set before the
        // loader sends anything.
        SubtitleClient.serverUrl = server.url("/xml-rpc").toString();
        SubtitleLoader loader = new SubtitleLoader(RuntimeEnvironment.getApplication(), new SubtitleLoader.SubtitleCallback() {
            public void onError(Throwable error) {
                // Any error the loader reports fails the test at once.
                throw new AssertionError(error);
            }

            public void onResults(List<SubtitleTrack> subtitles) {
                results = subtitles;
            }

            public void onLogin(boolean success) {
            }

            public void onDownloaded(boolean success, String path, SubtitleTrack track) {
                savedPath = path;
            }
        }, "", "");
        loader.setParams(new SubtitleParams(new File(tmp.getRoot(), "none.mp4").getPath(), null, "eng", "Show", "1", "2", null, 42, null));
        // True means a search was actually started, not only queued.
        assertTrue(loader.startSearch());
        waitFor(() -> results != null);

        assertEquals(2, results.size());
        assertEquals("Show", results.get(0).getTitle());
        assertEquals("Other", results.get(1).getTitle());

        // Asks for a.txt; with these flags the loader converts to VTT, and the assertion below
        // shows the saved file takes a .vtt extension instead.
        loader.downloadSubtitle(results.get(0), new File(tmp.getRoot(), "a.txt").getPath(), false, true);
        waitFor(() -> savedPath != null);
        assertEquals(new File(tmp.getRoot(), "a.vtt").getAbsolutePath(), savedPath);
        // The expected text is the WEBVTT header and a blank line, then the cue. The SRT comma in
        // 00:00:01,500 becomes the VTT dot in 00:00:01.500.
        assertEquals("WEBVTT\n\n1\n00:00:01.500 --> 00:00:02.000\nHi\n", new String(Files.readAllBytes(new File(savedPath).toPath()), StandardCharsets.UTF_8));
    }
}
