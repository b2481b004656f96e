/*
 * Maps between ways of identifying a story file: its first four bytes to an extension, an
 * extension to a format name or an integer engine code, and engine codes and format names to each
 * other. readMagic packs a file's leading bytes into the int that magicToExtension takes.
 * extensionToFormat and extensionToEngineCode expect an extension that is already trimmed,
 * lowercased and without its dot; isKnownExtension and isArchiveExtension do that normalising
 * themselves. The maps do not all round-trip: "blb" and "blorb" go to code 98 and back to "blorb",
 * but formatToEngineCode sends "blorb" to 99, which engineCodeToFormat names "Glulx".
 */
package com.selrino.prefs;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FormatIdentity {
    /**
     * magic is the first four bytes read big-endian, as readMagic builds them; 'G','l','u','l'
     * gives 0x476C756C. Any other value logs a warning and yields ".???".
     */
    public static String magicToExtension(int magic) {
        String ext;
        // Only these exact four-byte values match. A file that readMagic could not open gives
        // magic 0, which falls to the default.
        switch(magic) {
            case 0x476C756C: ext = ".ulx"; break; //"Glul"
            case 0x504B0304: ext = ".zip";   break; //80, 75, 3, 4
            case 0x464F524D: ext = ".blorb";  break; //"FORM"
            case 0x05000002: ext = ".z5";   break; //5, 0, 0, 2
            case 0x05000003: ext = ".z5";   break; //5, 0, 0, 3
            case 0x05000004: ext = ".z5";   break; //5, 0, 0, 4
            case 0x08000004: ext = ".z8";      break; //8, 0, 0, 4
            case 0x54332D69:  ext = ".t3";    break; //"T3-i"
            default: ext = ".???";
                // The magic is logged in signed decimal, so a value whose top byte is 0x80 or more
                // prints as a negative number.
                Log.w("IF_FileIdentity","unrecognized magic: "+magic); break;
        }
        return ext;
    }

    /**
     * Packs up to four leading bytes, most significant first, so the result compares directly with
     * the constants in magicToExtension.
     */
    public static int readMagic(File file) {
        InputStream is;
        // Stays 0 if the file cannot be opened, because a missing file throws
        // FileNotFoundException, an IOException, before any byte is read.
        int magic = 0;

        int i,value;
        try {
            is = new FileInputStream(file);
            for(i=0; i<4; i++) {
                value = is.read();
                // At end of file the loop stops and the unread low bytes stay zero, so a two-byte
                // file holding 0x05,0x00 gives 0x05000000.
                if(value < 0) break;
                // The byte at i=0 shifts left 24 bits, then 16, 8 and 0; for example 'G' (0x47)
                // read first becomes 0x47000000.
                value = (value&0xFF) << (24-8*i);
                magic |= value;
            }
            is.close();
        } catch (IOException e) {
            // The error is logged, and the method returns whatever bytes were packed before the
            // failure, or 0 if the open failed.
            Log.e("IF_FileIdentity","IOException on getMagic for File "+file.getPath());
        }

        return magic;
    }

    /**
     * Is extension recognized
     * @param ext ext
     * @return true/false
     */
    public static boolean isKnownExtension(String ext) {
        // Every dot is removed, not only a leading one, so " .Z5" becomes "z5", which maps to
        // "Z-Machine" and gives true.
        String formatName = extensionToFormat(ext.trim().toLowerCase(Locale.US).replace(".",""));
        return !formatName.equals("Unknown");
    }

    /**
     * Is extension compressed file
     * @param formatExt ext
     * @return true/false
     */
    public static boolean isArchiveExtension(String formatExt) {
        formatExt = formatExt.trim().toLowerCase(Locale.US);
        formatExt = formatExt.replace(".","");
        // Only these six exact names count; after normalising, ".ZIP" gives true.
        return formatExt.equals("zip")
                || formatExt.equals("7z")
                || formatExt.equals("rar")
                || formatExt.equals("gzip")
                || formatExt.equals("tar")
                || formatExt.equals("bzip2");
    }

    /**
     * Returns "Unknown" for anything unlisted, and isKnownExtension relies on that string. Because
     * this is a switch on a String, a null ext throws NullPointerException.
     */
    public static String extensionToFormat(String ext) {
        switch(ext) { //trimmed, and lowercase
            case "z1":
            case "z2":
            case "z3":
            case "z4":
            case "z5":
            case "z6":
            case "z7":
            case "z8":
            case "zlb": //blorb with zcode
            case "zblorb": //blorb with Zcode
                return "Z-Machine";
            case "ulx":
            case "glb":
            case "gblorb":
                return "Glulx";
            case "blb":
            case "blorb":
                return "blorb";
            case "hex":
            case "hugo":
                return "Hugo";
            case "mag":
            case "magnetic":
                return "Magnetic Scrolls";
            case "acd":
                return "Alan 2";
            case "a3c":
                return "Alan 3";
            case "gam":
            case "t2":
            case "tads2":
                return "TADS 2";
            case "t3":
            case "tads3":
                return "TADS 3";
            case "sna":
            case "l9":
                return "Level9";
            case "asl":
            case "cas":
                return "Quest";
            case "squiffy":
                return "Squiffy";
            default:
                return "Unknown";
        }
    }

    /**
     * Convert file extension to engine type number
     * @param ext extension e.g. 'z8'
     * @return the engine type, or 0 for unrecognized
     */
    public static int extensionToEngineCode(String ext) {
        // Accepts the same extension set as extensionToFormat, and engineCodeToFormat turns each
        // code back into the same name extensionToFormat gives: "hex" gives 800, and 800 gives
        // "Hugo".
        switch(ext) { //trimmed, and lowercase
            case "z1":
            case "z2":
            case "z3":
            case "z4":
            case "z5":
            case "z6":
            case "z7":
            case "z8":
            case "zlb": //blorb with zcode
            case "zblorb": //blorb with Zcode
                return 199;
            case "ulx":
            case "glb":
            case "gblorb":
                return 99;
            case "t3":
            case "tads3":
                return 202;
            case "gam":
            case "t2":
            case "tads2":
                return 201;
            case "cas":
            case "asl":
                return 1100;
            case "acd":
                return 1000;
            case "a3c":
                return 1001;
            case "hex":
            case "hugo":
                return 800;
            case "mag":
            case "magnetic":
                return 900;
            case "squiffy":
                return 700;
            case "sna":
            case "l9":
                return 500;
            case "blb":
            case "blorb":
                return 98; //blorb with unknown engine
            default:
                return 0; //not a valid engine
        }
    }

    /**
     * Convert format to engine type number
     * @param formatName formatname e.g. 'Z-Machine'
     * @return the engine type, or the Glulx code for blorb and unrecognized names
     */
    public static int formatToEngineCode(String formatName) {
        switch(formatName) {
            case "Z-Machine":
                return 199;
            case "Glulx":
                return 99;
            case "blorb":
                return 99;
            case "TADS 3":
                return 202;
            case "TADS 2":
                return 201;
            case "Quest":
                return 1100;
            case "Alan 2":
                return 1000;
            case "Alan 3":
                return 1001;
            case "Hugo":
                return 800;
            case "Magnetic Scrolls":
                return 900;
            case "Squiffy":
                return 700;
            case "Level9":
                return 500;
            default:
                // Any name not listed, including "Unknown", gets 99, the same code as "Glulx".
                return 99;
        }
    }

    /**
     * Convert engine code to human-readable format name
     * @param engineCode engine number
     * @return type format e.g. 'Z-Machine'
     */
    public static String engineCodeToFormat(int engineCode) {
        String formatName;
        // StoryFiles stores these same codes in its "T" index slots, so a stored slot decodes
        // here. A code of 0, or any value not listed, gives "Unknown".
        switch(engineCode) {
            case 199:
                formatName = "Z-Machine";
                break;
            case 99:
                formatName = "Glulx";
                break;
            case 98: //blorb with unknown engine
                formatName = "blorb";
                break;
            case 202:
                formatName = "TADS 3";
                break;
            case 201:
                formatName = "TADS 2";
                break;
            case 1100:
                formatName = "Quest";
                break;
            case 1000:
                formatName = "Alan 2";
                break;
            case 1001:
                formatName = "Alan 3";
                break;
            case 800:
                formatName = "Hugo";
                break;
            case 900:
                formatName = "Magnetic Scrolls";
                break;
            case 500:
                formatName = "Level9";
                break;
            case 700:
                formatName = "Squiffy";
                break;
            default:
                formatName = "Unknown";
        }
        return formatName;
    }
}
