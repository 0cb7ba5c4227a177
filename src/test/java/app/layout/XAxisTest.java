/*
 * At hdpi the density is 1.5, so XAxis's 4 dp label offset comes out as 6 pixels.
 */
package app.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class XAxisTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void labelOffsetIsFourDpInPixels() {
        assertEquals(6f, new XAxis().yOffset, 0f);
    }
}
