/*
 * Exercises the engine's stream, file and decryption helpers. openFileStream gives a JNIStream
 * over an asset or a plain file, and read, tell and seek move one position, with whence 0, 1 and 2
 * meaning start, current and end. JNIOSKit's file calls return 0 or -1, and a check of
 * /proc/self/fd shows whether files were left open. decryptFile is compared with a standard
 * DES/CBC/PKCS5 cipher.
 */
package com.zennobex.android.engine;

import com.zennobex.android.jgxcore.JNIOSKit;
import com.zennobex.android.jgxcore.JNIStream;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Streams, file operations and decryption. */
public class StreamTest extends EngineTest {

    @Test
    public void streamsReadSeekAndTell() throws Exception {
        JNIStream asset = (JNIStream) app.openFileStream("res://data/a.txt", 0);
        // The asset is 11 bytes: after reading 5, seeking -2 from the current spot lands at 3, and
        // the rest, "lo asset", is 8 bytes.
        assertEquals("hello", new String(asset.read(5)));
        assertEquals(5, asset.tell());
        asset.seek(-2, 1);
        assertEquals("lo asset", new String(asset.read(100)));
        // At the end a read gives an empty array, not null.
        assertEquals(0, asset.read(4).length);
        asset.seek(0, 2);
        assertEquals(11, asset.tell());
        asset.seek(6, 0);
        assertEquals("asset", new String(asset.read(5)));

        File f = new File(app.mFileLoader.mTempDir, "s.bin");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {9, 8, 7});
        out.close();
        JNIStream file = (JNIStream) app.openFileStream(f.getAbsolutePath(), 0);
        file.seek(1, 0);
        assertArrayEquals(new byte[] {8, 7}, file.read(2));
        // A path that cannot be opened still yields a stream, but its read returns null.
        assertNull(((JNIStream) app.openFileStream("/no/such/file", 0)).read(1));
    }

    /** Whether this process has a file under dir open, as /proc/self/fd lists them. */
    private static boolean holdsFileIn(File dir) throws Exception {
        // Works only where Linux /proc exists. Each descriptor link is compared with the canonical
        // path plus a separator, and a descriptor that closes during the scan throws and is
        // skipped.
        String prefix = dir.getCanonicalPath() + File.separator;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (java.nio.file.Files.readSymbolicLink(fd.toPath()).toString().startsWith(prefix)) {
                    return true;
                }
            } catch (java.io.IOException gone) {
            }
        }
        return false;
    }

    @Test
    public void fileOperationsReportTheirResults() throws Exception {
        File dir = new File(app.mFileLoader.mTempDir, "ops/sub");
        // Each call returns 0 on success and -1 on failure.
        assertEquals(0, JNIOSKit.mkDir(dir.getPath()));
        assertTrue(dir.isDirectory());
        File a = new File(dir, "a");
        FileOutputStream out = new FileOutputStream(a);
        out.write("abc".getBytes());
        out.close();
        File b = new File(dir, "b");
        assertEquals(0, JNIOSKit.copyFile(a.getPath(), b.getPath()));
        assertEquals(3, b.length());
        File c = new File(dir, "c");
        assertEquals(0, JNIOSKit.moveFile(b.getPath(), c.getPath()));
        assertFalse(b.exists());
        assertEquals(3, c.length());
        // The source b was moved away, so both copy and move fail with -1.
        assertEquals(-1, JNIOSKit.copyFile(b.getPath(), a.getPath()));
        assertEquals(-1, JNIOSKit.moveFile(b.getPath(), a.getPath()));
        assertFalse("copy and move close their files", holdsFileIn(dir));
        assertEquals(0, JNIOSKit.deleteFile(a.getPath()));
        assertEquals(0, JNIOSKit.deleteFile(c.getPath()));
        assertEquals(0, JNIOSKit.rmDir(dir.getPath()));
        assertFalse(dir.exists());
        // Removing a directory that no longer exists gives -1.
        assertEquals(-1, JNIOSKit.rmDir(dir.getPath()));
    }

    @Test
    public void decryptsDesCbcAndAWrongKeyGivesNull() throws Exception {
        // DES needs an 8-byte key and an 8-byte IV; the data is sealed with the platform cipher so
        // decryptFile is checked against it.
        byte[] key = "8bytekey".getBytes();
        byte[] iv = "initvect".getBytes();
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal("secret level data".getBytes());
        assertEquals("secret level data", new String(app.decryptFile(sealed, key, iv)));
        // A different key, or one shorter than eight bytes, yields null instead of an exception.
        assertNull(app.decryptFile(sealed, "otherkey".getBytes(), iv));
        assertNull(app.decryptFile(sealed, "short".getBytes(), iv));
    }
}
