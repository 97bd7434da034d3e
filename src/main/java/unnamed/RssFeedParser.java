/*
 * Turns an RSS XML file into an IptvPlaylist by walking it with an XmlPullParser. parseFile sets
 * up the parser and a fresh playlist, parseRss descends into each <channel>, and parseChannel
 * passes each <item> to parseItem. An item becomes a Channel entry when it has a non-empty title
 * and an <enclosure>. It takes its URL and optional media type from the enclosure, and an optional
 * icon from an <img src='...'> in its description. The tag-reading methods are entered on a
 * START_TAG and, for well-formed simple elements, leave the parser on the matching END_TAG, so the
 * caller's loop resumes correctly.
 */
package unnamed;

import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.bratavex.utils.iptv.m3uparser.ContentType;

/**
 * Parses an RSS file into an IptvPlaylist. Per-parse state lives in the fields target and
 * channel, so one instance should run one parse at a time.
 */
class RssFeedParser {
    private IptvPlaylist target;
    private ChannelInfo channel;

    /**
     * Matches only a single-quoted src attribute, with group 1 holding the quoted value. A src in
     * double quotes finds no match, and the description is kept as plain text.
     */
    private static final Pattern imageSrcPattern = Pattern.compile("<img\\s+src\\s*=\\s*'(.+)'");

    /**
     * Trims and lower-cases the value before comparing. Examples: " Video/MP4" becomes "video/mp4"
     * and returns VIDEO. "application/x-mpegurl" and "application/vnd.apple.mpegurl" fail the
     * negated test and also return VIDEO. "application/m3u8" returns HLS, and "audio/mpeg" returns
     * UNKNOWN.
     */
    private ContentType parseMediaType(String mimeType) {
        mimeType = mimeType.trim().toLowerCase();
        if (mimeType.equals("application/rss+xml")) {
            return ContentType.PLAYLIST_RSS;
        } else if (mimeType.equals("web/html")) {
            return ContentType.HTML;
        } else if (mimeType.startsWith("video")) {
            return ContentType.VIDEO;
        } else if (!mimeType.equals("application/x-mpegurl") && !mimeType.equals("application/vnd.apple.mpegurl")) {
            if (mimeType.equals("application/m3u8")) {
                return ContentType.HLS;
            }
            return ContentType.UNKNOWN;
        } else {
            return ContentType.VIDEO;
        }
    }

    /**
     * Expects <rss> as the first tag. The loop ends at the first END_TAG met at this level. Tags
     * other than <channel> are logged and skipped whole.
     */
    private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextTag moves from the document start past whitespace to the first tag. require then
        // throws XmlPullParserException if that tag is not <rss>.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "rss");
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other non-tag events between children are ignored, and only start tags are
            // dispatched.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("channel")) {
                Log.i("RSSParser", "Found channel tag");
                parseChannel(parser);
            } else {
                Log.i("RSSParser", "Found skippable tag: " + name);
                skipElement(parser);
            }
        }
    }

    private void parseChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        Log.i("RSSParser", "Will parse channel tag...");
        parser.require(XmlPullParser.START_TAG, null, "channel");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Each <title> replaces the current channel. Items read before any title go straight
            // into the playlist, and items after it go into the titled group.
            if (name.equals("title")) {
                String title = readChannelTitle(parser);
                this.channel = ChannelInfo.fromTitle(title);
                Log.i("RSSParser", "Found the title tag for channel: " + title);
            } else if (name.equals("item")) {
                Log.i("RSSParser", "Found an item for channel");
                parseItem(parser);
            } else {
                Log.i("RSSParser", "Found skippable tag: " + name);
                skipElement(parser);
            }
        }
    }

    /**
     * Example: the text "Hi <img src='logo.png'>" matches, giving an image value of logo.png. "Hi
     * there" has no match and becomes a text value.
     */
    private DescriptionValue parseDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An <img src='...'> in the description wins over its plain text
        String descriptionString = readText(parser);
        Matcher matcher = imageSrcPattern.matcher(descriptionString);
        if (matcher.find()) {
            String imagePath = matcher.group(1);
            return DescriptionValue.withImage(imagePath);
        } else {
            return DescriptionValue.withText(descriptionString);
        }
    }

    /**
     * Same as readText; unlike readChannelTitle, it checks neither the start nor the end tag.
     */
    private String readElementText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String title = readText(parser);
        return title;
    }

    /**
     * The two require calls check that the parser starts on <title> and that readText left it on
     * </title>. A title containing a child element fails the second check.
     */
    private String readChannelTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "title");
        return title;
    }

    private Enclosure parseEnclosure(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "enclosure");
        // getAttributeValue returns null for an absent attribute, so mediaType and url may be null
        // and are passed to Enclosure as they are.
        String mediaType = parser.getAttributeValue(null, "type");
        Log.i("RSSParser", "enclosure type is: " + mediaType);
        String url = parser.getAttributeValue(null, "url");
        Log.i("RSSParser", "enclosure url is: " + url);
        // nextTag accepts only whitespace before the closing tag, so text inside the enclosure
        // throws here, and a child element fails the require below.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "enclosure");
        return new Enclosure(mediaType, url);
    }

    private void parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        Log.i("RSSParser", "Will parse item tag...");
        parser.require(XmlPullParser.START_TAG, null, "item");
        // An empty title counts as "no title" in the test after the loop, so a missing or empty
        // <title> gets the item dropped.
        String title = "";
        DescriptionValue desc = null;
        Enclosure enclosure = null;
        // Captured at the item's start tag, so the entry records where the item began in the file.
        int line = parser.getLineNumber();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readElementText(parser);
                Log.i("RSSParser", "Found title for item: " + title);
            } else if (name.equals("description")) {
                desc = parseDescription(parser);
                Log.i("RSSParser", "Found description for item: " + desc);
            } else if (name.equals("enclosure")) {
                enclosure = parseEnclosure(parser);
                Log.i("RSSParser", "Found enclosure:url for item: " + enclosure);
            } else {
                Log.i("RSSParser", "Found skippable tag: " + name);
                skipElement(parser);
            }
        }
        if (!title.equals("") && enclosure != null) {
            // Items of a titled channel go into that channel's group
            ChannelGroup group = null;
            // The same container, group or playlist, is passed to the Channel constructor as owner
            // and then receives the item below.
            ItemContainer owner;
            if (channel != null) {
                group = target.getGroup(channel.getTitle());
                owner = group;
            } else {
                owner = target;
            }
            Channel item = new Channel(title, enclosure.getUrl(), owner, null, null, new LineLocation(line));
            if (enclosure.hasType()) {
                item.setType(parseMediaType(enclosure.getType()));
            }
            // Only an image description produces an icon, which is tied to the playlist id.
            if (desc != null && desc.hasImage()) {
                item.setIcon(new ChannelIcon(target.getId(), desc.getValue()));
            }
            if (group != null) {
                group.addChannel(item);
            } else {
                target.addChannel(item);
            }
        } else {
            Log.i("RSSParser", "Discarded the item as it has either no title <" + title + "> or no url <" + enclosure + ">");
        }
    }

    /**
     * Advances one event. On text, it keeps the text and moves to the next tag, normally the
     * closing one. Otherwise it returns "" and leaves the parser where next() stopped, which for
     * an empty element such as <title/> is its END_TAG.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be entered on a START_TAG, otherwise it throws IllegalArgumentException. Example: on
     * <a><b/>x</a>, <a> gives depth 1, <b> gives 2, </b> gives 1, the text is ignored, and </a>
     * gives 0. The loop then stops with the parser on </a>.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalArgumentException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    IptvPlaylist parseFile(@NonNull File rssFile, @NonNull Charset charset, @Nullable String listingName) throws PlaylistParseException, IOException {
        InputStream mInputStream = null;

        IptvPlaylist result;
        try {
            mInputStream = new FileInputStream(rssFile);

            // A new playlist and a null channel on each call keep the results of an earlier parse
            // out of this one.
            this.target = new IptvPlaylist(listingName);
            this.channel = null;
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw name including any prefix, so
            // a tag such as media:content matches none of the known names and is skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(mInputStream, null);
            parseRss(parser);
            result = this.target;
        } catch (XmlPullParserException e) {
            throw new PlaylistXmlException(e);
        } finally {
            // The stream is null only if opening the file threw; otherwise it is closed whether
            // parsing succeeded or not.
            if (mInputStream != null) {
                mInputStream.close();
            }
        }
        return result;
    }
}
