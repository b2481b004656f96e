/*
 * Checks the format rules the story index uses. readMagic reads a file's first four bytes as a
 * big-endian int, and magicToExtension maps that int to an extension. The extension maps to a
 * format name and an engine code, and FileHasher gives hex digests of a file's content. The loop
 * over extensions checks that naming a story by engine code and by extension agree.
 */
package com.selrino.prefs;

import com.selrino.apphelpersa.hashing.FileHasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the story index rests on: format by magic bytes and by extension, and the file hash. */
@RunWith(RobolectricTestRunner.class)
public class FormatIdentityTest {

    /**
     * Writes the bytes to a new temporary file whose name ends in the given suffix, so each call
     * gets its own file.
     */
    private static File file(String name, byte[] data) throws IOException {
        File f = File.createTempFile("fmt", name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void magicBytesNameTheFormat() throws IOException {
        assertEquals(".ulx", FormatIdentity.magicToExtension(FormatIdentity.readMagic(file(".a", "Glul\0\3\1\0".getBytes()))));
        assertEquals(".blorb", FormatIdentity.magicToExtension(FormatIdentity.readMagic(file(".b", "FORM\0\0\0\4IFRS".getBytes()))));
        // A Z-code story is recognised from raw leading bytes, here 5, 0, 0, 2, not from text.
        assertEquals(".z5", FormatIdentity.magicToExtension(FormatIdentity.readMagic(file(".c", new byte[]{5, 0, 0, 2, 9}))));
        assertEquals(".zip", FormatIdentity.magicToExtension(FormatIdentity.readMagic(file(".d", new byte[]{80, 75, 3, 4}))));
        // a TADS 3 image names an extension that the format and engine tables know
        String t3 = FormatIdentity.magicToExtension(FormatIdentity.readMagic(file(".t", "T3-image".getBytes())));
        assertEquals("TADS 3", FormatIdentity.extensionToFormat(t3.substring(1)));
        // a short file keeps the missing low bytes zero; an unknown magic gives ".???"
        assertEquals(0x476C0000, FormatIdentity.readMagic(file(".e", "Gl".getBytes())));
        assertEquals(".???", FormatIdentity.magicToExtension(FormatIdentity.readMagic(file(".f", "text".getBytes()))));
        // A file that cannot be read gives 0 rather than an exception.
        assertEquals(0, FormatIdentity.readMagic(new File("/nonexistent/story.ulx")));
    }

    @Test
    public void extensionsGiveFormatAndEngineCode() {
        assertEquals("Glulx", FormatIdentity.extensionToFormat("gblorb"));
        assertEquals(99, FormatIdentity.extensionToEngineCode("ulx"));
        assertEquals(199, FormatIdentity.extensionToEngineCode("zblorb"));
        assertEquals(98, FormatIdentity.extensionToEngineCode("blb"));
        assertEquals(202, FormatIdentity.extensionToEngineCode("t3"));
        assertEquals(0, FormatIdentity.extensionToEngineCode("txt"));
        // extensionToFormat matches exactly, so upper case gives "Unknown". isKnownExtension, by
        // contrast, trims spaces, drops a leading dot and ignores case.
        assertEquals("Unknown", FormatIdentity.extensionToFormat("Z5"));
        assertTrue(FormatIdentity.isKnownExtension(" .Z5 "));
        assertFalse(FormatIdentity.isKnownExtension("txt"));
        assertTrue(FormatIdentity.isArchiveExtension(".ZIP"));
        // a version 7 Z-machine story is a story, a 7-zip archive an archive
        assertFalse(FormatIdentity.isArchiveExtension("z7"));
        assertTrue(FormatIdentity.isArchiveExtension(".7z"));
        // The two tables do not round-trip for Blorb: code 98 reads as "blorb", but "blorb" gives
        // 99, the code that "ulx" gets.
        assertEquals("blorb", FormatIdentity.engineCodeToFormat(98));
        assertEquals(99, FormatIdentity.formatToEngineCode("blorb"));
        assertEquals("Unknown", FormatIdentity.engineCodeToFormat(0));
        // the found-stories list names a story by its engine code, the launcher by its extension: they agree
        for (String ext : new String[]{"z5", "ulx", "blb", "t3", "gam", "hex", "mag", "acd", "a3c", "sna", "squiffy", "asl"}) {
            // The extension is the assertion message, so a failure names the extension whose two
            // routes disagree.
            assertEquals(ext, FormatIdentity.extensionToFormat(ext), FormatIdentity.engineCodeToFormat(FormatIdentity.extensionToEngineCode(ext)));
        }
    }

    @Test
    public void hashIsTheHexDigestOfTheContent() throws IOException {
        File abc = file(".h", "abc".getBytes());
        // hashFile's digest is 64 lower-case hex digits (256 bits) and md5's is 32.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileHasher.hashFile(abc));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileHasher.md5(abc));
        // A missing file gives null instead of throwing.
        assertNull(FileHasher.hashFile(new File("/nonexistent/story.z5")));
    }
}
