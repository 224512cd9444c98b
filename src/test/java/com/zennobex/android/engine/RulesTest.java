/*
 * Pins down the string and byte rules under file loading and HTTP. TextKit supplies the cache
 * names, cache slots, extensions, URL resolution and percent-coding, and OutputBuf and InputBuf
 * write and read a little-endian stream in the same order. SHACode turns a string into a 64-bit
 * code.
 */
package com.zennobex.android.engine;

import com.zennobex.android.jgxcore.InputBuf;
import com.zennobex.android.jgxcore.OutputBuf;
import com.zennobex.android.jgxcore.SHACode;
import com.zennobex.android.jgxcore.TextKit;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The rules under file loading and HTTP: cache names and slots, URI coding, byte order, codes. */
public class RulesTest {

    @Test
    public void cacheNamesSlotsAndExtensions() {
        // Each ':', '/' and '.' of the URL becomes '_'; a non-null prefix is put in front, joined
        // by '_'.
        assertEquals("http___h_com_a_png", TextKit.getURLCacheName("http://h.com/a.png", null));
        assertEquals("app_http___h_com_a_png", TextKit.getURLCacheName("http://h.com/a.png", "app"));
        // For a .jml name the query is dropped, while for .png the query stays, with '?' as '_'
        // and '=' kept, and only the '#' fragment goes.
        assertEquals("a_jml keeps no query", "http___h_a_jml",
                TextKit.getURLCacheName("http://h/a.jml?v=3", null));
        assertEquals("http___h_b_png_v=3", TextKit.getURLCacheName("http://h/b.png?v=3#frag", null));
        // Slots also ignore the query of a .jml URL, so two versions of one file share a slot.
        assertEquals(TextKit.getCacheSlotNum("http://h/a.jml?v=2"), TextKit.getCacheSlotNum("http://h/a.jml?v=3"));
        int slot = TextKit.getCacheSlotNum("http://h/x.png");
        // The slot is the low five bits of String.hashCode, so it is always 0 to 31.
        assertEquals("http://h/x.png".hashCode() & 0x1f, slot);
        // The extension is taken from the path alone, so query and fragment are ignored, a dot in
        // "?v=1.2" does not count, and a dot only in the host gives "".
        assertEquals("png", TextKit.getFileExt("http://h/x.png?a=b#c"));
        assertEquals("", TextKit.getFileExt("http://h/noext"));
        assertEquals("png", TextKit.getFileExt("http://h/x.png?v=1.2"));
        assertEquals("", TextKit.getFileExt("http://h.com/noext"));
    }

    @Test
    public void relativeUrlsResolveInTheCurrentDirectory() {
        assertEquals("http", TextKit.parseURL("http://h.com/dir/page.html").protocol);
        // A relative name replaces the last segment of the base path.
        assertEquals("http://h.com/dir/x.png", TextKit.genURL("http://h.com/dir/page.html", "x.png"));
    }

    @Test
    public void uriEncodingRoundTrips() throws Exception {
        // Non-ASCII text is written as lower-case hex of its UTF-8 bytes, so é is c3 a9; with
        // true, '/', '?' and '=' pass through, and with false '/' becomes %2f.
        assertEquals("a%20b%c3%a9", TextKit.encode("a b\u00e9", false));
        assertEquals("a/b?c=d", TextKit.encode("a/b?c=d", true));
        assertEquals("a%2fb", TextKit.encode("a/b", false));
        assertEquals("%f0%9f%98%80", TextKit.encode("\ud83d\ude00", false));
        // Decoding accepts both hex cases and rebuilds the four-byte sequence into a surrogate
        // pair.
        assertEquals("a b\u00e9\ud83d\ude00", TextKit.decode("a%20b%C3%A9%f0%9f%98%80", false));
        // A bad hex digit, a cut-off escape and a lone UTF-8 continuation byte each make decode
        // throw.
        for (String bad : new String[] {"%zz", "%2", "%80"}) {
            try {
                TextKit.decode(bad, false);
                fail(bad);
            } catch (Exception expected) {
            }
        }
        try {
            // An unpaired low surrogate has no UTF-8 form, so encode throws.
            TextKit.encode("\udc00", false);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void buffersAreLittleEndianAndRoundTrip() throws Exception {
        OutputBuf out = new OutputBuf();
        out.WriteInt(1);
        out.WriteUInt32(0xFFFFFFFFL);
        out.WriteShort(0x0102);
        out.WriteChar('A');
        out.WriteUTF8("h\u00e9");
        out.WriteUTF8("");
        out.WriteUTF8(null);
        out.WriteStr("abc");
        out.WriteLong(1L);
        byte[] bytes = out.ToByteArray();
        // Little-endian order puts the low byte first: int 1 is 01 00 00 00, and the closing long
        // 1 is 01 followed by seven zeros.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, java.util.Arrays.copyOf(bytes, 4));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(bytes, bytes.length - 8, bytes.length));
        InputBuf in = new InputBuf();
        in.SetBuf(bytes);
        assertEquals(1, in.ReadInt());
        assertEquals(0xFFFFFFFFL, in.ReadUInt32());
        assertEquals(0x0102, in.ReadShort());
        assertEquals('A', in.ReadChar());
        assertEquals("h\u00e9", in.ReadUTF8());
        assertEquals("", in.ReadUTF8());
        // Empty and null strings are written differently, so null reads back as null and not as
        // "".
        assertNull(in.ReadUTF8());
        assertEquals("abc", in.ReadStr());
        assertEquals(1L, in.ReadLong());
        // Once every value has been read, ReadByte gives -1 instead of throwing.
        assertEquals(-1, in.ReadByte());
    }

    @Test
    public void shaCodesAreStableAndDistinct() throws Exception {
        assertEquals(SHACode.getCode("game"), SHACode.getCode("game"));
        assertNotEquals(SHACode.getCode("game"), SHACode.getCode("Game"));
        // The code is the first eight bytes of the SHA-1 digest of the UTF-8 text, read as a
        // big-endian long, which makes it case-sensitive.
        byte[] sha = java.security.MessageDigest.getInstance("SHA-1").digest("game".getBytes("UTF-8"));
        assertEquals(java.nio.ByteBuffer.wrap(sha).getLong(), SHACode.getCode("game"));
    }
}
