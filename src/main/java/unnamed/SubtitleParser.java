/*
 * Turns SubRip-style subtitle text into a VttDocument of timed cues. detectEncoding picks a
 * charset name from raw bytes, returning the marker "SUBRIP_UTF-8" when a UTF-8 byte order mark is
 * present, and parse recognises that marker to skip the three mark bytes before decoding. parse
 * then handles one cue per pass: skip lines up to one containing "-->", read both timestamps with
 * parseTimestamp, shift them by timeOffset, and join the following text lines with <br>. The
 * single textBuilder is reused for every cue and every parse call on the instance.
 */
package unnamed;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.bratavex.android.utils.DebugFlags;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubtitleParser {
    private static final Pattern timingPattern = Pattern.compile("(.*)\\s*-->\\s*(.*)");
    /**
     * parseTimestamp tries these in order: comma before the fraction, then a space, then any
     * single character; each allows the hours field to be left out.
     */
    private static final Pattern srtTimePattern =
            Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+),(\\d+)");
    private static final Pattern spaceTimePattern =
            Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+) (\\d+)");
    private static final Pattern dotTimePattern = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+).(\\d+)");
    private static final String tag = SubtitleParser.class.getSimpleName();

    private final StringBuilder textBuilder;

    public SubtitleParser() {
        textBuilder = new StringBuilder();
    }

    /**
     * Any line that is not a plain integer after trimming, timing lines included, yields -1, which
     * callers treat as not an index.
     */
    private int parseIndex(final String line) {
        try {
            return Integer.parseInt(line.trim());
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    private boolean isTimingLine(final String line) {
        Matcher matcher = timingPattern.matcher(line);
        boolean found = matcher.find();

        if (found)
            return true;

        return false;
    }

    public static String detectEncoding(byte[] bytes) {
        // check the UTF-8 bom
        if (hasUtf8Bom(bytes)) {
            return "SUBRIP_UTF-8";
        }

        CharsetDetector detector = new CharsetDetector();
        detector.setText(bytes);
        CharsetMatch detected = detector.detect();
        if (detected != null) {
            String encoding = detected.getName();
            int conf = detected.getConfidence();
            if (DebugFlags.isDebugEnabled()) {
                Log.w(tag, "Subtitle encoding detected as " + encoding + " with confidence " + conf);
            }
            // ICU confidence runs from 0 to 100; a null, empty or weak guess falls through to
            // windows-1252, and a plain "utf-8" guess is returned as-is, so parse skips no bytes
            // for it.
            if (!TextUtils.isEmpty(encoding) && conf > MediaTypeUtils.defaultLimit) {
                if (encoding.toLowerCase().equals("utf-8")) {
                    AppUtils.logMessage("Got utf-8 encoding but not the first 3 bytes");
                }
                return encoding;
            }
        }

        // fall back to windows-1252
        return "windows-1252";
    }

    /**
     * Buffers of three bytes or fewer report no BOM, so the three reads below never pass the end.
     */
    public static boolean hasUtf8Bom(byte[] buffer) {
        // has to be long enough
        return  buffer.length <= 3
                ? false
                : Byte.toUnsignedInt(buffer[0]) == 0xef
                    && Byte.toUnsignedInt(buffer[1]) == 0xbb
                    && Byte.toUnsignedInt(buffer[2]) == 0xbf;
    }

    private static long parseTimestamp(final String timestamp)
            throws NumberFormatException {

        Matcher matcher;
        String removed_space = timestamp.trim();
        if ((matcher = srtTimePattern.matcher(removed_space)).find()
                || (matcher = spaceTimePattern.matcher(removed_space)).find()
                || (matcher = dotTimePattern.matcher(removed_space)).find()) {
            // the hours group is optional
            final String hours = matcher.group(1);
            // Sums hours, minutes and seconds in milliseconds plus the raw fraction digits, times
            // 1000; "01:02,500" leaves hours empty, giving 1000 × (60000 + 2000 + 500) =
            // 62,500,000.
            return 1000L * (3600000L * (hours == null ? 0L : Long.parseLong(hours))
                    + 60000L * Long.parseLong(matcher.group(2))
                    + 1000L * Long.parseLong(matcher.group(3))
                    + Long.parseLong(matcher.group(4)));
        } else {
            throw new NumberFormatException("has invalid format: " + removed_space);
        }

    }

    private boolean isTextContinuation(final BufferedReader reader)
            throws IOException {
        // Peeks one line ahead; reset throws IOException if that line runs past 10000 characters.
        reader.mark(10000);
        final String line = reader.readLine();
        reader.reset();
        if (line == null) {
            return false;
        }
        // A following line continues the text only if it is neither an integer nor a timing line,
        // so a text line holding just a number ends the cue.
        return parseIndex(line) < 0 && !isTimingLine(line);
    }

    public VttDocument parse(InputStream inputStream, String encoding, long timeOffset) throws IOException {
        final ArrayList<SubtitleCue> cues = new ArrayList<>();
        if (encoding != null) {
            if ("SUBRIP_UTF-8".equals(encoding.toUpperCase().trim())) {
                // need to consume the first 3 bytes for the bom
                inputStream.read();
                inputStream.read();
                inputStream.read();
                encoding = "UTF-8";
            }
        }

        BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(inputStream, encoding == null ? "windows-1252" : encoding));
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            if (TextUtils.isEmpty(line.trim())) { // skip empty lines between cues
                continue;
            }

            // if the first line of the subtitle is "WEBVTT" then skip it
            if (cues.size() == 0 && "WEBVTT".equals(line.trim())) {
                Log.w(tag, "Ignoring webvtt line on srt");
                line = bufferedReader.readLine();

                // if the next is empty then skip empty lines between header and body
                if (TextUtils.isEmpty(line)) {
                    line = bufferedReader.readLine();
                }
            }

            // first assume this line is an index and keep looking until it changes
            boolean looking_for_index = true;
            while(looking_for_index && line != null) {
                int seq = parseIndex(line);
                Matcher matcherGm = timingPattern.matcher(line);
                if (seq < 0 && !matcherGm.find()) {
                    Log.w(tag, "Line " + line + " is not seq and not timing");
                    line = bufferedReader.readLine();
                } else if (seq >= 0) {
                    line = bufferedReader.readLine();
                } else {
                    looking_for_index = false;
                }
                if (line == null ) {
                    break; // if you're at the end get out of this loop
                }
            }
            // Still looking means input ran out, so continue lets the outer readLine return null
            // and end parsing.
            if (looking_for_index) {
                continue; // reached the end while looking for index, go back to the parent loop
            }
            // await timing
            final Matcher matcher = timingPattern.matcher(line);
            if (!matcher.find()) {
                throw new TimingFormatException("Expected timing line, got: " + line);
            }
            final long startTime;
            final long endTime;
            try {
                startTime = timeOffset + parseTimestamp(matcher.group(1));
                endTime = timeOffset + parseTimestamp(matcher.group(2));
            } catch (final NumberFormatException e) {
                // The rethrown IOException names the previous cue's text and line value, or null
                // and -1 when the failure is on the first cue.
                String detail = null;
                int priorIndex = -1;
                if (!cues.isEmpty()) {
                    final SubtitleCue cue = cues.get(cues.size() - 1);
                    detail = cue.text.toString();
                    priorIndex = cue.line;
                }
                Log.w(tag, "Got error parsing timestamps after " + detail + " and line " + priorIndex, e);
                throw new IOException("Got error parsing timestamps after " + detail + " and line " + priorIndex + " while parsing "
                        + line, e);
            }

            // it's time for the text
            this.textBuilder.setLength(0);
            // A blank line ends the text unless the next line is continuation text, in which case
            // the blank is kept too: "Hello", "", "world", "", "2" gives "Hello<br><br>world" and
            // stops before index 2. End of input gives null, which counts as empty and fails the
            // peek.
            while (!TextUtils.isEmpty(line = bufferedReader.readLine())
                    || isTextContinuation(bufferedReader)) {
                if (textBuilder.length() > 0) {
                    textBuilder.append("<br>");
                }
                textBuilder.append(line.trim());
            }

            // Html.fromHtml turns each <br> into a line break and applies any tags in the subtitle
            // text, such as italics.
            final Spanned spanned = Html.fromHtml(textBuilder.toString());
            cues.add(new SubtitleCue(spanned, startTime, endTime));
        }

        return new VttDocument(timeOffset, cues);
    }

    public static class SubtitleParseException extends IOException {
        public SubtitleParseException(String detailMessage) {
            super(detailMessage);
        }
    }
}
