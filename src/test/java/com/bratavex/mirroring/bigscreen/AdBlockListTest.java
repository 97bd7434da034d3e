/*
 * Checks how AdBlockList parses a hosts-format block list.
 */
package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBlockListTest {

    @Test
    public void hostsLinesBlockAndCommentedHostsLinesUnblock() throws Exception {
        // A hosts line adds its host in lower case, and the same line commented out goes to the
        // remove list. The plain comment, the non-hosts line and the blank lines add nothing.
        String list = "# comment\n0.0.0.0 Ads.Test\n#0.0.0.0 ok.test\nnot a hosts line\n\n";
        AdBlockList.BlockListData data = AdBlockList.INSTANCE.parseStream(
                new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Collections.singletonList("ads.test"), data.getNewList());
        assertEquals(Collections.singletonList("ok.test"), data.getRemoveList());
    }
}
