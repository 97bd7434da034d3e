/*
 * Finds and downloads subtitles through an XML-RPC service. login stores a session token. Each
 * search method builds a criteria struct from a language plus either a movie hash and byte size,
 * an IMDb id or a text query. downloadBytes fetches one track's compressed text. Every remote call
 * goes through call: encode writes the request body, the shared OkHttpClient posts it, and decode
 * turns the answer's first value into maps, lists and strings. The token field is shared state
 * that searches and downloads send, so call login first; before it the token is null and goes out
 * as the text null.
 */
package com.drabelia.asyncsubtitles;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.MovieHash;
import unnamed.SubtitleException;
import unnamed.SubtitleTrack;

/**
 * Client of the OpenSubtitles XML-RPC service (LogIn, SearchSubtitles, DownloadSubtitles). Calls
 * block, so they run off the main thread.
 */
public class SubtitleClient {
    /** The service endpoint; tests point it at a local server. */
    public static String serverUrl = "https://api.opensubtitles.org/xml-rpc";
    /**
     * Sent as the fourth LogIn parameter, after username, password and language.
     */
    private static final String USER_AGENT = "TemporaryUserAgent";
    /**
     * Content type of every XML-RPC post made by call.
     */
    private static final MediaType XML = MediaType.get("text/xml; charset=utf-8");

    /**
     * Parsed once from serverUrl here, so a later change to serverUrl reaches only clients built
     * afterwards.
     */
    private final URL url;
    /**
     * One client serves both the XML-RPC posts and the range requests of downloadFromUrl.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Session token from the last login, used by search and as the fallback in downloadBytes; null
     * until login succeeds.
     */
    private String token;

    /**
     * Throws if serverUrl is not a well-formed URL, so a bad endpoint fails at construction
     * instead of at the first call.
     */
    public SubtitleClient() throws MalformedURLException {
        this.url = new URL(serverUrl);
    }

    /**
     * Empty credentials log in anonymously. Returns the session token.
     */
    public String login(String username, String password) throws SubtitleException {
        // Null credentials become empty strings. The call throws unless the answer's status starts
        // with 200, so token is only replaced after a successful login.
        Map<String, Object> answer = call("LogIn", username == null ? "" : username, password == null ? "" : password, "en", USER_AGENT);
        // An answer without a token field leaves token null.
        token = (String) answer.get("token");
        return token;
    }

    /** Searches by the hash and size of a video file on this device. */
    public ArrayList<SubtitleTrack> parseLocalFile(File file, String language) throws SubtitleException {
        try {
            // The hash covers the file's contents, and file.length() supplies the byte size the
            // service matches together with it. A read failure surfaces as SubtitleException.
            return searchByHash(MovieHash.compute(file), file.length(), language);
        } catch (IOException e) {
            throw new SubtitleException(e);
        }
    }

    /**
     * Searches by the hash of a remote video, reading only its first and last 64 KiB with range
     * requests.
     */
    public ArrayList<SubtitleTrack> downloadFromUrl(String videoUrl, String language) throws SubtitleException {
        // First request asks for bytes 0 to CHUNK-1.
        try (Response first = http.newCall(new Request.Builder().url(videoUrl)
                .header("Range", "bytes=0-" + (MovieHash.CHUNK - 1)).build()).execute()) {
            String range = first.header("Content-Range");
            // Only a 206 answer with a Content-Range such as "bytes 0-65535/1000000" gives both a
            // partial body and the total size; anything else means ranges are not served.
            if (first.code() != 206 || range == null || !range.contains("/")) {
                throw new SubtitleException("No ranges for " + videoUrl);
            }
            // The total follows the last slash: "bytes 0-65535/1000000" gives 1000000. A "*" total
            // makes parseLong throw, which is wrapped below.
            long size = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            // The head can be shorter than CHUNK when the file is small, and its real length sizes
            // the tail request.
            byte[] head = first.body().bytes();
            // Asks for the last head.length bytes: size 1000000 and head 65536 give
            // bytes=934464-999999. The max keeps the start at zero or above.
            try (Response last = http.newCall(new Request.Builder().url(videoUrl)
                    .header("Range", "bytes=" + Math.max(0, size - head.length) + "-" + (size - 1)).build()).execute()) {
                // The hash needs the total size, the head and the tail; the size is also sent as
                // moviebytesize.
                return searchByHash(MovieHash.compute(size, head, last.body().bytes()), size, language);
            }
        } catch (IOException | NumberFormatException e) {
            // A bad total in Content-Range is reported the same way as a network failure.
            throw new SubtitleException(e);
        }
    }

    /** A year narrows a movie search; an episode search uses season and episode instead. */
    public ArrayList<SubtitleTrack> searchByName(String name, String language, String season, String episode, String year) throws SubtitleException {
        // Starts from a struct holding only the language.
        Map<String, Object> criteria = criteria(language);
        // An episode search needs both season and episode non-empty; with only one of them the
        // search runs as a movie query and both are dropped.
        boolean isEpisode = season != null && !season.isEmpty() && episode != null && !episode.isEmpty();
        // Name "Heat" with year "1995" gives query "Heat 1995". With season and episode set, the
        // year is ignored and the query is just "Heat".
        criteria.put("query", isEpisode || year == null || year.isEmpty() ? name : name + " " + year);
        if (isEpisode) {
            criteria.put("season", season);
            criteria.put("episode", episode);
        }
        return search(criteria);
    }

    /**
     * The id is sent as its decimal text, e.g. 133093 becomes "133093", with no padding.
     */
    public ArrayList<SubtitleTrack> searchByMovieId(long imdbId, String language) throws SubtitleException {
        Map<String, Object> criteria = criteria(language);
        criteria.put("imdbid", String.valueOf(imdbId));
        return search(criteria);
    }

    /**
     * A bare text query with no year, season or episode.
     */
    public ArrayList<SubtitleTrack> searchByTitle(String title, String language) throws SubtitleException {
        Map<String, Object> criteria = criteria(language);
        criteria.put("query", title);
        return search(criteria);
    }

    /**
     * Joins the lists in order, keeping the first of tracks with the same file id, and ties each
     * to the session token its download needs.
     */
    public ArrayList<SubtitleTrack> mergeResults(String sessionToken, List<ArrayList<SubtitleTrack>> lists) {
        // LinkedHashMap keeps tracks in the order their ids were first seen.
        Map<String, SubtitleTrack> merged = new LinkedHashMap<>();
        for (List<SubtitleTrack> list : lists) {
            for (SubtitleTrack track : list) {
                // A later track with an id already present is skipped, so the earlier list wins
                // and the skipped track's token is left untouched.
                if (!merged.containsKey(track.getId())) {
                    // Sets the token on the caller's own track objects; they are not copied.
                    track.setToken(sessionToken);
                    merged.put(track.getId(), track);
                }
            }
        }
        // A fresh list, so later changes to it do not touch the map.
        return new ArrayList<>(merged.values());
    }

    /**
     * Fetches the file's text and converts it between SubRip and WebVTT as asked.
     */
    public byte[] downloadBytes(Context context, SubtitleTrack track, boolean toSrt, boolean toVtt) throws SubtitleException {
        // A token set by mergeResults comes first, falling back to the client's login token. The
        // file id goes in a one-element array.
        Map<String, Object> answer = call("DownloadSubtitles", track.getToken() != null ? track.getToken() : token,
                Arrays.asList(track.getId()));
        // Anything but a list in data, such as false, counts as no result.
        List<?> data = answer.get("data") instanceof List ? (List<?>) answer.get("data") : null;
        if (data == null || data.isEmpty()) {
            // Returns null, not an empty array, when the service sent nothing.
            return null;
        }
        byte[] bytes;
        // The data field is base64 text of gzip-compressed bytes: decode it first, then unzip.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(
                Base64.decode((String) ((Map<?, ?>) data.get(0)).get("data"), Base64.DEFAULT)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies 8 KiB at a time until the stream ends.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new SubtitleException(e);
        }
        // Only a format of "vtt", in any letter case, counts as WebVTT; any other format is
        // treated as SubRip.
        boolean isVtt = "vtt".equalsIgnoreCase(track.getFormat());
        // toVtt is checked first. With both flags set, a SubRip file becomes WebVTT and a WebVTT
        // file becomes SubRip.
        if (toVtt && !isVtt) {
            // Treats the bytes as UTF-8 and turns "00:01:02,500" into "00:01:02.500".
            String text = new String(bytes, StandardCharsets.UTF_8).replaceAll("(\\d\\d:\\d\\d:\\d\\d),(\\d\\d\\d)", "$1.$2");
            // Adds the WebVTT header line and a blank line before the cues.
            return ("WEBVTT\n\n" + text).getBytes(StandardCharsets.UTF_8);
        }
        if (toSrt && isVtt) {
            // Strips an optional byte-order mark, the WEBVTT line and the newlines after it, then
            // turns "00:01:02.500" into "00:01:02,500". A short time like "01:02.500" has no
            // hours, so it does not match and stays as it is.
            String text = new String(bytes, StandardCharsets.UTF_8).replaceFirst("^\\uFEFF?WEBVTT[^\\n]*\\n+", "")
                    .replaceAll("(\\d\\d:\\d\\d:\\d\\d)\\.(\\d\\d\\d)", "$1,$2");
            return text.getBytes(StandardCharsets.UTF_8);
        }
        // When no conversion applies, such as no flag set or the file already in the asked format,
        // the unzipped bytes come back unchanged.
        return bytes;
    }

    /**
     * Hash and size go as strings, like every scalar encode writes.
     */
    private ArrayList<SubtitleTrack> searchByHash(String hash, long size, String language) throws SubtitleException {
        Map<String, Object> criteria = criteria(language);
        criteria.put("moviehash", hash);
        criteria.put("moviebytesize", String.valueOf(size));
        return search(criteria);
    }

    private static Map<String, Object> criteria(String language) {
        Map<String, Object> criteria = new LinkedHashMap<>();
        // A null or empty language searches every language through "all".
        criteria.put("sublanguageid", language == null || language.isEmpty() ? "all" : language);
        return criteria;
    }

    /** The service answers data=false when nothing matches. */
    private ArrayList<SubtitleTrack> search(Map<String, Object> criteria) throws SubtitleException {
        // The criteria struct goes as a one-element array after the token.
        Map<String, Object> answer = call("SearchSubtitles", token, Arrays.asList(criteria));
        ArrayList<SubtitleTrack> tracks = new ArrayList<>();
        // When nothing matches, data is false instead of a list, and an empty list is returned.
        if (answer.get("data") instanceof List) {
            for (Object item : (List<?>) answer.get("data")) {
                Map<?, ?> found = (Map<?, ?>) item;
                String release = (String) found.get("MovieReleaseName");
                // A missing or non-numeric MovieTimeMS, including the text "null" from a missing
                // field, becomes 0.
                long duration;
                try {
                    duration = Long.parseLong(String.valueOf(found.get("MovieTimeMS")));
                } catch (NumberFormatException e) {
                    duration = 0;
                }
                // Prefers the release name and falls back to MovieName when the release name is
                // null or blank.
                tracks.add(new SubtitleTrack((String) found.get("IDSubtitleFile"),
                        release == null || release.trim().isEmpty() ? (String) found.get("MovieName") : release,
                        (String) found.get("SubFileName"), (String) found.get("SubFormat"),
                        (String) found.get("SubLanguageID"), (String) found.get("SubRating"), duration));
            }
        }
        return tracks;
    }

    /**
     * One XML-RPC call. An answer whose status is not "200 OK" fails.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object... params) throws SubtitleException {
        // Builds the methodCall envelope; each parameter becomes one param element.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method)
                .append("</methodName><params>");
        for (Object param : params) {
            body.append("<param>");
            encode(body, param);
            body.append("</param>");
        }
        body.append("</params></methodCall>");
        // Always a POST to the endpoint fixed at construction.
        Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), XML)).build();
        try (Response response = http.newCall(request).execute()) {
            // A non-2xx HTTP status fails before the body is parsed.
            if (!response.isSuccessful()) {
                throw new SubtitleException(method + " failed with HTTP " + response.code());
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(response.body().charStream());
            Object answer = null;
            // Scans for the first value start tag. A fault response puts the fault tag before its
            // value, so the fault throws before any value is decoded.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    answer = decode(parser);
                    // Only the first top-level value is decoded; the rest of the document is
                    // ignored.
                    break;
                }
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("fault")) {
                    throw new SubtitleException(method + " fault");
                }
            }
            // Every method used here answers with a struct; any other shape fails.
            if (!(answer instanceof Map)) {
                throw new SubtitleException(method + " gave no answer");
            }
            Object status = ((Map<String, Object>) answer).get("status");
            // "200 OK" passes. "401 Unauthorized" fails with the message "LogIn: 401
            // Unauthorized", and a missing status also fails.
            if (status == null || !String.valueOf(status).startsWith("200")) {
                throw new SubtitleException(method + ": " + status);
            }
            return (Map<String, Object>) answer;
        } catch (IOException | XmlPullParserException e) {
            throw new SubtitleException(e);
        }
    }

    /**
     * Works recursively: maps become structs keyed by their keys' text, lists become arrays, and
     * every other value becomes a string.
     */
    private static void encode(StringBuilder out, Object value) {
        out.append("<value>");
        if (value instanceof Map) {
            out.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                out.append("<member><name>").append(member.getKey()).append("</name>");
                encode(out, member.getValue());
                out.append("</member>");
            }
            out.append("</struct>");
        } else if (value instanceof List) {
            out.append("<array><data>");
            for (Object item : (List<?>) value) {
                encode(out, item);
            }
            out.append("</data></array>");
        } else {
            // Numbers and null go out as strings too, e.g. null as "null". Only & and < are
            // escaped.
            out.append("<string>").append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        }
        out.append("</value>");
    }

    /**
     * Reads a value the parser stands on (its start tag) up to its end tag. Numbers and booleans
     * come back as their text; structs as maps, arrays as lists.
     */
    private static Object decode(XmlPullParser parser) throws IOException, XmlPullParserException {
        // value stays null when the value holds bare text with no type tag.
        Object value = null;
        StringBuilder text = new StringBuilder();
        // Nested values are consumed by recursive calls, so the closing value tag that ends this
        // loop is this value's own.
        while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("value")) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String type = parser.getName();
                if (type.equals("struct")) {
                    Map<String, Object> struct = new LinkedHashMap<>();
                    String name = null;
                    // Each name is remembered until the value after it is decoded and stored under
                    // it.
                    while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("struct")) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("name")) {
                            name = parser.nextText();
                        } else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                            struct.put(name, decode(parser));
                        }
                    }
                    value = struct;
                } else if (type.equals("array")) {
                    List<Object> array = new ArrayList<>();
                    while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals("array")) {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                            array.add(decode(parser));
                        }
                    }
                    value = array;
                } else if (type.equals("boolean")) {
                    // Only "1", after trimming, is true.
                    value = "1".equals(parser.nextText().trim());
                } else {
                    // int, i4, double, string and any other scalar tag come back as their text.
                    value = parser.nextText();
                }
            }
        }
        // An untyped value such as <value>abc</value> returns its text, and an empty value returns
        // "".
        return value != null ? value : text.toString();
    }
}
