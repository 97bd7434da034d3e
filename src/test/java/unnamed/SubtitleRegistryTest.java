/*
 * Checks SubtitleRegistry's list of found subtitles. A second add of the same URL with a language
 * replaces the entry that had none, and a later URL is placed at index 0. Adds take effect
 * asynchronously, so each step polls the live list taken before any add.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SubtitleRegistryTest {
    /**
     * Polls up to 500 times, sleeping 10 ms and running pending main-looper tasks on each pass, so
     * about 5 s at most. It returns quietly on timeout, leaving the failure to the assertions.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aLanguageReplacesTheEntryWithoutOneAndNewestComesFirst() throws Exception {
        List<SubtitleUrlAndTime> found = SubtitleRegistry.getUnmodifiableSubtitles();
        SubtitleRegistry.addSubtitle("http://127.0.0.1/x/qqq.srt", null);
        waitFor(() -> found.size() == 1);
        SubtitleRegistry.addSubtitle("http://127.0.0.1/x/qqq.srt", "German");
        waitFor(() -> found.get(0).getLanguage() != null);
        SubtitleRegistry.addSubtitle("http://127.0.0.1/x/qqq.vtt", null);
        waitFor(() -> found.size() == 2);

        // Three adds leave two entries, so the German add replaced the first entry; the .vtt,
        // added last, comes first.
        assertEquals("http://127.0.0.1/x/qqq.vtt", found.get(0).getUrl());
        assertEquals("German", found.get(1).getDisplayLanguage());
    }
}
