/*
 * Checks that extractUrls pulls addresses out of free text.
 */
package com.bratavex.android.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void extractUrlsDropsSentencePunctuationAndBrackets() {
        // The brackets around the first url and the period after the second are dropped, while the
        // query string stays.
        assertEquals(Arrays.asList("http://127.0.0.1/a.m3u8", "https://127.0.0.1/b?x=1"),
                StringUtils.extractUrls("See (http://127.0.0.1/a.m3u8) and https://127.0.0.1/b?x=1."));
    }
}
