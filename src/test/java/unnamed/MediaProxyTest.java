package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.connectsdk.service.WebReceiverIOServlet;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MediaProxyTest {
    /** MediaProxy keeps its server in static state; the application stops it at each test's end (onTerminate). */
    private static int port = -1;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.initApplication((AppUtils.AppUtilsApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppUtils.AppUtilsApplication.class},
                (proxy, method, args) -> method.getName().equals("getApplication") ? app
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        UrlCache.INSTANCE.init(app);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MediaProxy.startOnPort(port);
        Map<String, ServletHolder> servlets = new HashMap<>();
        servlets.put("/file/*", new ServletHolder(new FileStreamServlet()));
        servlets.put("/web-receiver-io/*", new ServletHolder(new WebReceiverIOServlet()));
        servlets.put("/web-receiver/*", new ServletHolder(new AssetServlet("/web-receiver/", "web-receiver")));
        servlets.put("/m3u8tots/*", new ServletHolder(new HlsProxyServlet()));
        MediaProxy.startServer(servlets, new HashMap<>());
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
    }

    /** The LAN address is unknown under Robolectric: keep the path, ask 127.0.0.1. */
    private static HttpURLConnection open(String builtUrl) throws Exception {
        Uri uri = Uri.parse(builtUrl);
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri.getEncodedPath()).openConnection();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void servesWebReceiverPage() throws Exception {
        HttpURLConnection con = open(MediaProxy.getServerUrl() + "/web-receiver/index.html");
        assertEquals(200, con.getResponseCode());
        assertTrue(new String(read(con.getInputStream()), StandardCharsets.UTF_8).contains("receiver.js"));
    }

    private static File tempFile(byte[] content) throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    @Test
    public void servesLocalFileThroughFilePath() throws Exception {
        byte[] content = bytes(1000);
        HttpURLConnection con = open(FileStreamServlet.buildStreamUrl(tempFile(content).getPath(), null));
        assertEquals(200, con.getResponseCode());
        assertArrayEquals(content, read(con.getInputStream()));
    }

    @Test
    public void rangeRequestGetsPartialContent() throws Exception {
        byte[] content = bytes(1000);
        HttpURLConnection con = open(FileStreamServlet.buildStreamUrl(tempFile(content).getPath(), null));
        con.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, con.getResponseCode());
        assertEquals("bytes 100-199/1000", con.getHeaderField("Content-Range"));
        byte[] expected = new byte[100];
        System.arraycopy(content, 100, expected, 0, 100);
        assertArrayEquals(expected, read(con.getInputStream()));
    }

    @Test
    public void hlsListBecomesOneDecryptedTransportStream() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        iv[15] = 1;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] s1 = bytes(188);
        byte[] s2 = "second segment".getBytes(StandardCharsets.US_ASCII);
        byte[] s2Encrypted = cipher.doFinal(s2);
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + upstream.getAddress().getPort();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/m.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:10,\n" + base + "/s1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "/k\",IV=0x00000000000000000000000000000001\n"
                + "#EXTINF:10,\n" + base + "/s2.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.US_ASCII));
        files.put("/s1.ts", s1);
        files.put("/s2.ts", s2Encrypted);
        files.put("/k", key);
        upstream.createContext("/", exchange -> {
            byte[] answer = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        upstream.start();
        try {
            HttpURLConnection con = open(HlsProxyServlet.buildStreamUrl(base + "/m.m3u8", null, null));
            con.setRequestProperty("User-Agent", "wvc_download_UA");
            assertEquals(200, con.getResponseCode());
            assertEquals("video/mpeg", con.getContentType());
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(s1);
            expected.write(s2);
            assertArrayEquals(expected.toByteArray(), read(con.getInputStream()));
        } finally {
            upstream.stop(0);
        }
    }
}
