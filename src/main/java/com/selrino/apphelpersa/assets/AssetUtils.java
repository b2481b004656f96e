/*
 * Copies or reads files bundled in the app's assets. copyAsset opens an asset and streams it into
 * a file through copyStream, reporting any I/O failure as false. readAsset returns an asset's text
 * with its lines joined by newlines, or null on failure.
 */
package com.selrino.apphelpersa.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetUtils {

    /**
     * Returns false if the asset cannot be opened or copied whole.
     */
    public static boolean copyAsset(Context context, String assetPath, File targetPath) {
        AssetManager assetMgr = context.getAssets();
        boolean result = true;
        // try-with-resources closes the asset stream even when copyStream fails. copyStream closes
        // only the file it writes, so the caller owns the input stream.
        try (InputStream in = assetMgr.open(assetPath)) {
            copyStream(in, targetPath);
        } catch (IOException e) {
            // A failed copy can leave a partly written target file, since nothing here deletes it.
            result = false;
        }
        return result;
    }

    /**
     * Copy an InputStream to a File.
     */
    public static void copyStream(InputStream in, File dst) throws IOException {
        OutputStream out = null;
        try {
            byte[] buffer = new byte[2048];
            // FileOutputStream truncates an existing target file before anything is written.
            out = new FileOutputStream(dst);
            int len;
            // Reads in chunks of up to 2048 bytes until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // Logged, then passed on to the caller.
            Log.e("AndroidAssetsFiles", "Exception", e);
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static String readAsset(Context context, String filePath){
        String result=null;

        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try {
            boolean firstLine = true;
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(filePath)));

            // do reading, usually loop until end of file reading
            String line;
            // readLine strips each line ending, and newlines are added only between lines. So
            // "a\r\nb\n" yields "a\nb", and an empty asset yields an empty string.
            while ((line = reader.readLine()) != null) {
                if (firstLine) firstLine = false;
                else buffer.append('\n');
                buffer.append(line);
            }
            result = buffer.toString();
        } catch (IOException e) {
            // result stays null, and that is what callers get for a missing or unreadable asset.
            Log.e("AndroidAssetsFiles", "Error opening asset " + filePath);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("AndroidAssetsFiles", "Error closing asset " + filePath);
                }
            }
        }
        return result;
    }
}
