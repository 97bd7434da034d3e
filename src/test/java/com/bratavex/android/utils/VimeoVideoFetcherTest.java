/*
 * Feeds parseLinks a small player config holding two progressive files and one hls cdn, and checks
 * the links it builds.
 */
package com.bratavex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VimeoVideoFetcherTest {

    @Test
    public void playerConfigGivesProgressiveAndHlsLinks() throws Exception {
        String config = "{\"video\":{\"title\":\"T\",\"privacy\":\"disable\",\"thumbs\":[{\"640\":\"http://127.0.0.1/t.jpg\"}]},"
                + "\"request\":{\"files\":{\"progressive\":[{\"url\":\"http://127.0.0.1/360.mp4\",\"width\":640,\"height\":360,\"mime\":\"video/mp4\"},"
                + "{\"url\":\"http://127.0.0.1/720.mp4\",\"width\":1280,\"height\":720,\"mime\":\"video/mp4\"}],"
                + "\"hls\":{\"cdns\":{\"a\":{\"url\":\"http://127.0.0.1/master.m3u8\"}}}}}}";
        List<VimeoVideoFetcher.VideoLink> links = VimeoVideoFetcher.INSTANCE.parseLinks(config, "123");
        // Three links come back for the two progressive files and the hls cdn.
        assertEquals(3, links.size());
        assertEquals("T", links.get(0).getTitle());
        // The second link carries the 1280x720 file's height.
        assertEquals(720, links.get(1).getResolution().y);
        assertEquals("http://127.0.0.1/t.jpg", links.get(2).getThumbnails().get(0));
        // The third link has no mime and is marked disabled, yet still gets the video's thumbnail.
        assertNull(links.get(2).getMime());
        assertEquals(true, links.get(2).isDisabled());
    }
}
