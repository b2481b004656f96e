package com.selrino.apphelpersa.hashing;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of a file's content as lowercase hex: SHA-256 (64 characters), the key of the story
 * index, and MD5. Returns null when the file can't be read.
 */
public class FileHasher {

    public static String hashFile(File file) {
        return digest(file, "SHA-256");
    }

    public static String md5(File file) {
        return digest(file, "MD5");
    }

    private static String digest(File file, String algorithm) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            AsyncFileLogger.error("[FileHasher] " + algorithm + " failed for " + file, e);
            return null;
        }
    }
}
