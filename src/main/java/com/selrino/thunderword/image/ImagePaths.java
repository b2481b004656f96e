/*
 * Builds file locations for picture resources named Pict_ plus the window's glkId padded to eight
 * digits. The extension is png when the window's file ends in .png and jpg otherwise.
 * getPictureUri puts that name under Paths.blorbDir and returns a Uri only if the file exists.
 * convertImageUrlToPath instead keeps the directory taken from the window's own file URL and
 * always returns a path.
 */
package com.selrino.thunderword.image;

import android.net.Uri;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.window.GlkWindow;

import java.io.File;
import java.util.Locale;

public class ImagePaths {



    public static Uri getPictureUri(GlkWindow window) {
        // Example: glkId 42 gives Pict_00000042. with the extension added below.
        String pictureFilePath = String.format(Locale.US, Paths.blorbDir + File.separator + "Pict_%08d.", window.glkId);

        File pictureFile;
        if (window.file.endsWith(".png")) {
            pictureFile = new File(pictureFilePath + "png");
        } else {
            pictureFile = new File(pictureFilePath + "jpg");
        }

        Uri pictureUri = null;
        if (pictureFile.exists()) {
            AsyncFileLogger.debug("[glkImage][imageView] processing " + window.toString());
            pictureUri = Uri.fromFile(pictureFile);
        }
        return pictureUri;
    }

    public static String convertImageUrlToPath(GlkWindow imageWindow) {
        String blorbDowncaseImagePath = imageWindow.file;
        blorbDowncaseImagePath = blorbDowncaseImagePath.replace("file:///", "/");
        blorbDowncaseImagePath = blorbDowncaseImagePath.replace("/pict-", "/Pict_");
        blorbDowncaseImagePath = blorbDowncaseImagePath.substring(0, blorbDowncaseImagePath.indexOf("/Pict_"));
        blorbDowncaseImagePath += String.format(Locale.US, File.separator + "Pict_%08d.", imageWindow.glkId);

        File pictureFile;
        if (imageWindow.file.endsWith(".png")) {
            pictureFile = new File(blorbDowncaseImagePath + "png");
        } else {
            pictureFile = new File(blorbDowncaseImagePath + "jpg");
        }
        AsyncFileLogger.stripPackage("[glkImage][imageView][blorbFix] convert file url path '" + imageWindow.file + "' to '" + pictureFile + "'");
        blorbDowncaseImagePath =  pictureFile.getPath();
        return blorbDowncaseImagePath;
    }


}
