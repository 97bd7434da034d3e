/*
 * Checks two NetUtils helpers, with TestHost.install run before each test.
 */
package com.bratavex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    @Before
    public void setUp() {
        TestHost.install();
    }

    @Test
    public void privateRangeOf172CoversOnly16To31() {
        // The private 172 block covers second octets 16 to 31, so 172.25 is private and 172.2 is
        // not.
        assertTrue(NetUtils.isPrivateIp("172.25.0.7"));
        assertFalse(NetUtils.isPrivateIp("172.2.3.4"));
    }

    @Test
    public void relativePlaylistEntriesResolveAgainstThePlaylistFolder() {
        // The last path segment, index.m3u8, is replaced by the relative name.
        assertEquals("http://127.0.0.1:8080/hls/seg1.ts",
                NetUtils.resolveUrl("http://127.0.0.1:8080/hls/index.m3u8", "seg1.ts"));
    }
}
