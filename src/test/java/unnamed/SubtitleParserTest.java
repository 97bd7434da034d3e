/*
 * Feeds SRT text that starts with the UTF-8 byte order mark through SubtitleParser.detectEncoding
 * and parse. It then writes the resulting VttDocument back with a −1,500 ms offset and compares
 * the SubRip text. Together this checks encoding detection, cue splitting, multi-line cue text and
 * the time shift.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {
    @Test
    public void bomSrtIsParsedIntoCuesAndWrittenBackShifted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        bytes.write("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nA\nB\n".getBytes(StandardCharsets.UTF_8));
        byte[] data = bytes.toByteArray();

        String encoding = SubtitleParser.detectEncoding(data);
        VttDocument document = new SubtitleParser().parse(new ByteArrayInputStream(data), encoding, 0L);
        StringWriter out = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(out)) {
            // Every time moves 1.5 s earlier: 2,500 → 1,000, 3,000 → 1,500 and 4,000 → 2,500. The
            // first start, 1,000 − 1,500 = −500 ms, is expected as 00:00:00,000.
            document.writeWithOffset(writer, -1500);
        }

        assertEquals("SUBRIP_UTF-8", encoding);
        // Separators are turned into \n so the comparison holds whichever line separator the
        // writer emits. The expected text keeps the cue numbers and a blank line after each cue,
        // the last one included.
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\nHello\n\n2\n00:00:01,500 --> 00:00:02,500\nA\nB\n\n",
                out.toString().replace(System.lineSeparator(), "\n"));
    }
}
