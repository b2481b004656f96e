/*
 * Takes a file URI handed over by another app, reads its display name and size from the content
 * resolver, and picks an engine from the file-name extension. Known extensions are copied into a
 * timestamped file under the app's files directory, checked and hashed, then passed to Dispatcher
 * as a load request after PathConfig.autoStartEngineCode is set. Archive extensions and
 * unrecognized ones stop before any copy is made. Every step writes to logBuffer, which is shown
 * in the top text view once handling ends, while failures also go to the bottom text view,
 * AsyncFileLogger and ErrorLog.
 */
package com.selrino.thunderword.outsideapps;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.text.SpanUtils;
import com.selrino.prefs.FormatIdentity;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.a.Dispatcher;
import com.selrino.thunderword.experimental.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Receives a story file opened or shared from another app, copies it to a temp file
 * and hands it on for launch.
 */
public class IncomingStoryActivity extends AppCompatActivity
{
    /**
     * Reset to this placeholder at the start of handleIntent and replaced with the full URI text
     * before any import starts, so importDataUri never works from the placeholder itself.
     */
    protected String dataUriString = "nomatch.???";
    protected File tempFile;
    /**
     * Non-null only after writeStreamToFile finished without an IOException; it is then the same
     * File object as tempFile.
     */
    protected File importedFile;

    protected TextView topInfoText;
    protected TextView bottomInfoText;
    /**
     * Collects the log lines of every step, including those written during the import, and is
     * copied to topInfoText only at the end of handleIntent.
     */
    protected SpannableStringBuilder logBuffer;

    /**
     * Filled from the provider's DISPLAY_NAME column; when it stays empty, importDataUri takes the
     * extension from the URI text instead.
     */
    protected String displayName = "";
    protected String mimeType = "";
    protected String typeMagicName = "";

    /**
     * Stays 0 when the provider gives no SIZE column or an empty cursor; it is only recorded,
     * never used to check the copy.
     */
    protected long fileSize = 0;

    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by importDataUri and read by copyUriToTempFile for the temp file suffix, so
     * importDataUri must run first.
     */
    protected String extension = "";
    /**
     * Format name from FormatIdentity.extensionToFormat, turned into an engine code only after a
     * successful import.
     */
    protected String engineName = "";


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_website_intent);

        Exception thrown = null;
        boolean errorMode = false;

        try
        {
            // Both text views must be bound before handleIntent runs, because handleIntent and
            // importDataUri append to them.
            topInfoText = (TextView) findViewById(R.id.info_text0);
            topInfoText.setText("");

            bottomInfoText = (TextView) findViewById(R.id.info_text1);
            bottomInfoText.setText("");

            logBuffer = new SpannableStringBuilder();

            topInfoText.append("\nThunderword Activity: " + this.getClass().getSimpleName() );

            final Intent incomingIntent = this.getIntent();
            if (incomingIntent != null)
            {
                handleIntent(incomingIntent);
            }
            else // End incomingIntent != null
            {
                logBuffer.append("\nincomingIntent null");

                AsyncFileLogger.warn("[outsideApp][incomingStory] incomingIntent is null");
            }
        }
        catch (Exception caught)
        {
            // Any exception from view setup or the import lands here; the screen then shows the
            // LAUNCH_EX01 marker below whatever was already appended.
            thrown = caught;
            AsyncFileLogger.error("[outsideApp][incomingStory] Exception", thrown, new Object[0]);
            errorMode = true;
        }

        if (errorMode)
        {
            if (AppGlobals.crashReportingEnabled) { FirebaseCrash.report(thrown); }

            topInfoText.append("\nERROR ENCOUNTERED: LAUNCH_EX01");
        }
    }


    protected void handleIntent(Intent incomingIntent)
    {
        logBuffer.append("\ngotIntent");

        // Opened files arrive as the intent data; for ACTION_SEND the URI is in EXTRA_STREAM, so
        // both routes reach the same import.
        Uri streamUri = incomingIntent.getData();
        if (streamUri == null && Intent.ACTION_SEND.equals(incomingIntent.getAction()))
        { streamUri = incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM); } // a shared file is imported the same way
        final Uri dataUri = streamUri;

        dataUriString = "nomatch.???";
        Cursor cursor;

        tempFile = null;
        importedFile = null;

        if (dataUri != null)
        {
            logBuffer.append("\ngot dataUri");
            logBuffer.append("\nURI: " + dataUri.toString());

            dataUri.getScheme();
            dataUri.getHost();
            List<String> params = dataUri.getPathSegments();
            for (int i = 0; i < params.size(); i += 1)
            {
                logBuffer.append("\ndataUri param " + i + ": " + params.get(i));
            }

            mimeType = getContentResolver().getType(dataUri);
            logBuffer.append("\nMIME type: " + mimeType);

            long filesize = 0;
            String filename = "";
            // A null cursor only skips the name and size lookup; the import still runs, with the
            // URI text as fallback name.
            cursor = getContentResolver().query(dataUri, null, null, null, null);
            if (cursor != null)
            {
                // The result of moveToFirst is not checked; on an empty cursor getString and
                // getLong throw CursorIndexOutOfBoundsException, which is caught so that name and
                // size keep their earlier values.
                cursor.moveToFirst();
                logBuffer.append("\nresolver count: " + cursor.getCount() + "/" + cursor.getColumnCount());

                int nameIndex = cursor.getColumnIndex( android.provider.OpenableColumns.DISPLAY_NAME );
                if (nameIndex != -1)
                {
                    try { filename = cursor.getString( nameIndex );
                        displayName = filename;
                        logBuffer.append("\nresolver name: " + filename);
                    } catch (CursorIndexOutOfBoundsException cce) {
                        AsyncFileLogger.warn("[outsideApp][incomingStory] Exception on OpenableColumns.DISPLAY_NAME");
                        logBuffer.append( SpanUtils.colored("\ngetContentResolver DISPLAY_NAME exception", Color.RED) );
                    }
                }
                else { logBuffer.append( SpanUtils.colored("\ngetContentResolver DISPLAY_NAME missing", Color.RED)); }

                int sizeIndex = cursor.getColumnIndex( android.provider.OpenableColumns.SIZE );
                if (sizeIndex != -1)
                {
                    try { filesize = cursor.getLong( sizeIndex );
                        fileSize = filesize;
                        logBuffer.append("\nresolver size: " + Long.toString(filesize));
                    } catch (CursorIndexOutOfBoundsException cce) {
                        AsyncFileLogger.warn("[outsideApp][incomingStory] Exception on OpenableColumns.SIZE"); }
                }

                cursor.close();
            }
            else  // cursor null
            { logBuffer.append( SpanUtils.colored("\ngetContentResolver query returned null", Color.RED) ); }

            ErrorLog.logFull(20, "WI", 1, "openDownload_dataUri", dataUri.toString(), mimeType, filename, String.valueOf(filesize) );

            // Must be set before startImport, because importDataUri falls back to this string when
            // no display name was found.
            dataUriString = dataUri.toString();

            // ACTUAL IMPORT CALL
            startImport(dataUri);

        } // end dataUri != null
        else // dataUri null
        {
            // Reached for intents without data and for ACTION_SEND without EXTRA_STREAM; nothing
            // is imported and the extras are only logged.
            logBuffer.append("\nnull dataUri");
            logBuffer.append("\naction: " + incomingIntent.getAction() );

            final Bundle extras = incomingIntent.getExtras();
            if (extras != null)
            {
                final Object extraObj = extras.get( Intent.EXTRA_STREAM );
                final Uri extraUri = (Uri) extraObj;

                logBuffer.append("\nEXTRA_STREAM: " + extraUri );
            }
        } // end dataUri == null

        // Appended after the import has run, so the screen also shows the import's log lines.
        topInfoText.append(logBuffer);

        AsyncFileLogger.debug("[outsideApp][incomingStory] incomingIntent " + logBuffer.toString() );
    } // end handleIntent


    /**
     * Delegates to importDataUri and drops its boolean; the outcome shows only in the logs and the
     * info texts.
     */
    protected void startImport(Uri dataUri)
    {
        importDataUri(dataUri);
    }


    /**
     * Chooses the path by the text after the last dot of the trimmed, lower-cased name: archive
     * extensions return false at once without the failure log, known ones go to importAndVerify,
     * others fall through to the failure log. Example: display name "Tale.Backup.ABC " becomes
     * "tale.backup.abc", lastDot is 11 and the extension is "abc". Returns true only after the
     * load request has been dispatched.
     */
    protected boolean importDataUri(Uri forUri)
    {
        boolean starting = false;

        extension = "";
        String importFilename;

        if (displayName != null && displayName.length() > 0) { importFilename = displayName.trim().toLowerCase(Locale.US);
        } else { importFilename = dataUriString.trim().toLowerCase(Locale.US); }

        int lastDot = importFilename.lastIndexOf('.');
        if (lastDot > -1)
        { extension = importFilename.substring(lastDot + 1);
            if (FormatIdentity.isArchiveExtension(extension))
            {
                logBuffer.append( SpanUtils.colored("\nYES, isRecognizedContainerLikeZipExtensionForString: '"
                        + extension + "'", Color.BLUE) );

                ErrorLog.logFull(10, "WI", 10, "openDownload_container", forUri.toString(), mimeType, extension, null);

                return false;
            }
            else if (FormatIdentity.isKnownExtension(extension) )
            {
                engineName = FormatIdentity.extensionToFormat(extension);
                logBuffer.append( SpanUtils.colored("\nYES, isRecognizedDataExtension", Color.GREEN) );
                logBuffer.append( ", possibleFilenameExtensionWithoutDot: '" + extension + "' engine? " + engineName);
                starting = importAndVerify(forUri);
            }
            else // unrecognized extension
            {
                bottomInfoText.append( SpanUtils.colored("\nunrecognized content::// Uri query filename extension", Color.RED));
            }
        } // end lastDot > -1
        else // LastDot <=-1
        {
            bottomInfoText.append( SpanUtils.colored("\nunrecognized Uri extension, also no queried filename", Color.RED));

            ErrorLog.logFull(10, "WI", 11, "openDownload_dataUri", forUri.toString(), mimeType, null, null);
        }


        if (starting)
        {
            // Set before Dispatcher.dispatch so the engine code is in place when the load request
            // is sent.
            PathConfig.autoStartEngineCode = FormatIdentity.formatToEngineCode(engineName);

            String importedHashSha256 = com.selrino.apphelpersa.hashing.FileHasher.hashFile(importedFile);
            logBuffer.append("\nimport GOOD, GO WITH LAUNCH, engineCode " + PathConfig.autoStartEngineCode +
                    " from engineCodename '" + engineName + "'");
            ErrorLog.logFull(19, "WI", 2, "openDownload_goodImport", forUri.toString(), mimeType, importedHashSha256, importedFile.getPath() );

            Dispatcher.dispatch(1000, new Dispatcher.LoadRequest(
                    this.getApplicationContext(), importedFile));

            logDownloadLookup(importedFile, importedHashSha256, displayName);

            return true;
        }
        else // !isGoodImport
        {
            logBuffer.append( SpanUtils.colored("\nimport FAILED?", Color.RED) );

            ErrorLog.logFull(10, "WI", 12, "openDownload_dataUri_importFailed", forUri.toString(), mimeType, null, null);
        }

        return false;
    } // end importDataUri


    /**
     * Looks up the hash in FilePrefs and only records whether a stored file matched; the result
     * changes nothing else.
     */
    private void logDownloadLookup(File file, String importedHashSha256, String displayName)
    {
        File dbFile = com.selrino.prefs.FilePrefs.getStoredFile(this, importedHashSha256);

        if (dbFile != null)
        {
            ErrorLog.logFull(19, "WI", 20, "openDownload_found_in_DB", file.getPath(), dbFile.getPath(), importedHashSha256, null );
        }
        else
        {
            ErrorLog.logFull(19, "WI", 21, "openDownload_not_in_DB", file.getPath(), null, importedHashSha256, null );
        }
    }


    /**
     * Ignores the return of copyUriToTempFile and tests importedFile instead, which is null when
     * opening or writing failed. Returns true only when that file exists after the copy; the magic
     * check only sets typeMagicName for the log and never rejects a file.
     */
    protected boolean importAndVerify(Uri dataUri)
    {
        copyUriToTempFile(dataUri);

        logBuffer.append("\nafter import");
        if (importedFile != null)
        {
            String importedHashSha256 = com.selrino.apphelpersa.hashing.FileHasher.hashFile(importedFile);

            logBuffer.append("\nFile " + importedFile.getPath() );
            logBuffer.append("\nsize " + importedFile.length() );
            logBuffer.append("\nhash SHA-256: " + importedHashSha256 );

            int infocomMagic = FormatIdentity.readMagic(importedFile);
            // A magic value of 0 leaves typeMagicName as it was.
            if (infocomMagic != 0)
            {
                typeMagicName = FormatIdentity.magicToExtension(infocomMagic);
                logBuffer.append("\nfile magic: " + infocomMagic + " type-magic: " + typeMagicName );
            }

            if (importedFile.exists())
            {
                ErrorLog.logFull(20, "WI", 2, "openDownload_dataUri_created", dataUri.toString(), importedFile.getPath(), displayName, String.valueOf( importedFile.length() ) );

                return true;
            }
        }

        return false;
    } // end importAndVerify


    /**
     * True means the stream opened and a write was tried, even if writeStreamToFile then failed;
     * importedFile tells whether the copy succeeded. FileNotFoundException and
     * IllegalStateException are logged and give false.
     */
    protected boolean copyUriToTempFile(Uri dataUri)
    {
        boolean success = false;

        if (dataUri != null)
        {
            ContentResolver resolver = getContentResolver();
            InputStream stream;
            try { stream = resolver.openInputStream(dataUri);

                String tempExtension = ".bin";
                if (!extension.isEmpty()) { tempExtension = "." + extension; }

                // Named filetemp_ plus the current millis plus the extension, e.g. extension "abc"
                // gives filetemp_<millis>.abc, or .bin when the extension is empty.
                tempFile = new File(this.getFilesDir(), "filetemp_" + System.currentTimeMillis() + tempExtension);

                importedFile = writeStreamToFile(stream, tempFile);

                if (importedFile != null)
                {
                    AsyncFileLogger.info("[incomingStory] got incoming file from URI " + dataUri.toString() + " to file " + importedFile.getPath() + " size " + importedFile.length());
                }
                else { AsyncFileLogger.debug("[incomingStory] Failed to save incoming file from URI " + dataUri.toString() + " to file " + tempFile.getPath()); }

                success = true;
            }
            catch (FileNotFoundException fne) { AsyncFileLogger.error("[incomingStory] FileNotFoundException from Uri " + dataUri.toString(), fne, new Object[0]); }
            catch (IllegalStateException ise) { AsyncFileLogger.error("[incomingStory] IllegalStateException from Uri " + dataUri.toString(), ise, new Object[0]); }

        } // end if dataUri not null

        return success;
    }


    /**
     * Copies in 4096-byte chunks until read reports end of stream. The try-with-resources closes
     * both the given input and the output, so callers must not reuse the stream. On IOException it
     * returns null; the file is not deleted here.
     */
    protected File writeStreamToFile(final InputStream input, final File tempFile)
    {
        File targetFile = tempFile;
        targetFile.setWritable(true, false);
        try (InputStream in = input; OutputStream output = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) { output.write(buffer, 0, read); }
        }
        catch (IOException ioe)
        {
            AsyncFileLogger.error("[incomingStory] IOException in creating a file " + targetFile.getPath(), ioe, new Object[0]);
            targetFile = null;
        }

        return targetFile;
    }
}
