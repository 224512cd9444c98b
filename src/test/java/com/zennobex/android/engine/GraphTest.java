/*
 * Checks how JNIGraphUtils decodes images and measures and rasters text, using Robolectric's
 * native graphics. Image bytes are handed over in two steps: fillImageFileData sizes
 * aImageFileData, then the bytes are copied into it. loadImage then either fills in width, height,
 * pitch and pixels and returns 0, or returns -1 and leaves the previous image as it was.
 */
package com.zennobex.android.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zennobex.android.jgxcore.JNIGraphUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Image decoding and glyphs for the engine. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest extends EngineTest {

    /**
     * fillImageFileData sets up a buffer of the given length, so the copy has to come after it and
     * go into that buffer.
     */
    private static void fill(JNIGraphUtils g, byte[] data) {
        g.fillImageFileData(data.length);
        System.arraycopy(data, 0, g.aImageFileData, 0, data.length);
    }

    @Test
    public void decodesAPngForNative() {
        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);

        JNIGraphUtils g = (JNIGraphUtils) app.getGraphUtils();
        fill(g, png.toByteArray());
        // A 3×2 image gives pitch 12 (3 pixels × 4 bytes) and 6 int pixels, and the input buffer
        // is released after a good decode.
        assertEquals(0, g.loadImage());
        assertEquals(3, g.iImageWidth);
        assertEquals(2, g.iImageHeight);
        assertEquals(12, g.iImagePitch);
        assertEquals(6, g.aImageData.length);
        assertEquals(Color.RED, g.aImageData[5]);
        assertNull(g.aImageFileData);

        fill(g, new byte[] {1, 2, 3, 4});
        // Four bytes that are not an image make loadImage return -1.
        assertEquals(-1, g.loadImage());
        assertEquals("the last good image is kept", 3, g.iImageWidth);
    }

    @Test
    public void measuresAndRastersText() {
        JNIGraphUtils g = (JNIGraphUtils) app.getGraphUtils();
        int one = g.getTextWidth("W", 20);
        assertTrue(one > 0);
        // Four glyphs measure wider than three times one glyph, so width grows with each
        // character.
        assertTrue(g.getTextWidth("WWWW", 20) > 3 * one);
        g.drawText('W', 20);
        assertTrue(g.iTextWidth > 0 && g.iTextHeight > 0);
        // The glyph buffer has a pitch of 256 for this 20-size glyph, and at least one of its
        // pixels is non-zero.
        assertEquals(256, g.iTextPitch);
        boolean inked = false;
        for (int p : g.aTextData) {
            inked |= p != 0;
        }
        assertTrue(inked);
    }
}
