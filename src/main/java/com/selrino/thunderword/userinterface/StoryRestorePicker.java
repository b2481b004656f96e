/*
 * Lets the user choose a story save file to restore and reports the choice to the engine.
 * pickRestoreFile runs on a worker thread. It builds a file-name prefix from the running story's
 * hash and posts showRestoreDialog to the UI thread. It then blocks on resultSignal until a row
 * click, a cancel or a dialog-building error releases it. The path left in selectedPath is sent as
 * a fileref_prompt special response over the EventBus and returned. Saves are gathered from two
 * directories and listed newest first by last-modified time.
 */
package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.time.TimeAgo;
import com.selrino.engineprovider.ResourceIds;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.keys.FileRefPromptEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * StoryRestorePicker is used to make Dialog allowing story restore.
 *
 **/
public class StoryRestorePicker {

    /**
     * Stays empty unless a row is clicked. An empty path reaches the engine as JSON null.
     */
    protected String selectedPath = "";
    /**
     * A fair semaphore with no permits, so acquire in pickRestoreFile blocks until a UI callback
     * releases one.
     */
    protected final Semaphore resultSignal = new Semaphore(0, true);
    /**
     * Replaced in pickRestoreFile before the dialog is built. Both the file filter and the label
     * trimming use it.
     */
    protected String filePrefix = "s___";
    protected Dialog restoreDialog = null;

    /**
     * Prompt the user to pick a save file.
     * Blocks until a pick is made, so must be invoked off the UI thread.
     */
    public String pickRestoreFile(final Activity activity) {

        // Both early returns skip the dialog and return "" without waiting. This first one cannot
        // answer the engine, because sendToEngine reads interpreter.generation.
        if (EchoState.interpreter == null) {
            showToast(activity, "StorySession is null, restore malfunction.");
            AsyncFileLogger.error("storySession is null, can't pick restore file.");
            return "";
        }
        if (EchoState.interpreter.storyHash == null) {
            showToast(activity, "StorySession Hash SHA-256 null, restore malfunction.");
            AsyncFileLogger.error("storySession runningStoryHashSHA256 is null, can't pick restore file.");
            sendToEngine("");
            return "";
        }

        // Example: hash abc gives prefix s__abc_, so s__abc_slot1.RemGlkSave matches and is
        // labelled slot1.
        filePrefix = "s__" + EchoState.interpreter.storyHash + "_";

        // The dialog is built and clicked on the UI thread, while this thread only waits.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRestoreDialog(activity);
            }
        });

        try {
            AsyncFileLogger.stripPackage("[filePrompt] waiting start");
            // Called on the UI thread, this would block the same thread that must build the dialog
            // and handle the click that releases it.
            resultSignal.acquire();
            AsyncFileLogger.stripPackage("[filePrompt] waiting after");
        }
        catch (InterruptedException ie) {
            // On interrupt the wait ends early, and whatever selectedPath holds is sent and
            // returned.
            AsyncFileLogger.warn("[filePrompt] waiting interrupt");
        }

        sendToEngine(this.selectedPath);
        return this.selectedPath;
    }

    /**
     * The caller's thread has no looper, so the toast is shown from the UI thread.
     */
    protected void showToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Answers the engine's file prompt with a RemGlk special response: the picked path, or null
     * when none was picked.
     */
    protected void sendToEngine(String path) {
        // Requires a non-null interpreter. The same gen is placed in the JSON and in the event.
        long gen = EchoState.interpreter.generation;
        try {
            JSONObject response = new JSONObject();
            response.put("type", "specialresponse");
            response.put("gen", gen);
            response.put("response", "fileref_prompt");
            // Example: "" yields "value":null, and /x/s__abc_a.RemGlkSave yields that string.
            response.put("value", path.length() > 0 ? path : JSONObject.NULL);
            EventBus.getDefault().post(new FileRefPromptEvent(response.toString(), 0, -1, gen));
        } catch (JSONException e) {
            // If building the JSON fails nothing is posted, but pickRestoreFile still returns the
            // path.
            AsyncFileLogger.error("[filePrompt] JSONException formulating response", e);
        }
    }

    /**
     * Builds and shows the list of this story's saves, newest first. Must run on the UI thread.
     * On any exception the dialog is not shown, and the waiting pick ends with no file.
     */
    public void showRestoreDialog(final Context context) {
        try {
            // Each call builds a new Dialog, and restoreDialog keeps only the latest.
            restoreDialog = new Dialog(context);
            restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            restoreDialog.setContentView(ResourceIds.LayoutIds.engine_provider_pick_story_save);
            restoreDialog.setCanceledOnTouchOutside(false);
            // With cancelable false, back and outside touches do not close it, so the cancel
            // listener fires only on an explicit cancel() call.
            restoreDialog.setCancelable(false);
            restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    resultSignal.release();
                }
            });
            final Dialog dialog = restoreDialog;
            Resources res = dialog.getContext().getResources();
            // Color 0 gives the window a transparent background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            TextView text = new TextView(context);
            ViewGroup saveList = (ViewGroup) dialog.findViewById(
                ResourceIds.ViewIds.control_panel_dynamic0);
            // Every save row and the no-files row share this listener. The path comes from the
            // view's file_pick tag, which is set when the row is added.
            final View.OnClickListener onPick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = (String) v.getTag(ResourceIds.ViewIds.file_pick);
                    StoryRestorePicker.this.selectedPath = path;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The release follows the write to selectedPath, and release-before-acquire
                    // makes that write visible to the waiting thread.
                    resultSignal.release();
                }
            };
            text.setText(res.getText(ResourceIds.StringIds.thunderwordPickStorySaveDialogIntro0));
            saveList.addView(text);
            ArrayList<File> saveFiles = new ArrayList<>();
            // collect saves in 'storyWorkingA'
            File dir = new File(Paths.profileDir + "storyWorkingA");
            File candidate, files[];
            // listFiles returns null for a missing or unreadable directory, and that directory is
            // then skipped.
            files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    candidate = files[i];
                    // Both the story prefix and the .RemGlkSave suffix are required, so saves of
                    // other stories are left out.
                    if (candidate.getName().endsWith(".RemGlkSave") && candidate.getName().startsWith(filePrefix)) {
                        saveFiles.add(candidate);
                    }
                }
            }
            // then saves in the top profile directory
            dir = new File(Paths.profileDir);
            files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    candidate = files[i];
                    if (candidate.getName().endsWith(".RemGlkSave") && candidate.getName().startsWith(filePrefix)) {
                        saveFiles.add(candidate);
                    }
                }
            }
            File[] sortedArray = saveFiles.toArray(new File[0]);
            if (sortedArray.length > 0) {
                // sort by last modified descending
                FileEntry[] byLastMod = new FileEntry[sortedArray.length];
                for (int i = 0; i < sortedArray.length; i++) {
                    // lastModified is read once per file, so every comparison sees fixed values.
                    byLastMod[i] = new FileEntry(sortedArray[i]);
                }
                // Arrays.sort on objects is stable, so files with equal times keep storyWorkingA
                // entries ahead of top-directory ones.
                Arrays.sort(byLastMod);
                for (int i = 0; i < sortedArray.length; i++) {
                    sortedArray[i] = byLastMod[i].file;
                }

            }
            long currentTime = System.currentTimeMillis();
            int addedFiles = 0;
            for (int i = 0; i < sortedArray.length; i++) {
                final File file = sortedArray[i];
                addedFiles += 1;
                TextView row = new TextView(context);
                row.setText("Restore ");
                String fileName = file.getName();
                // replace removes every occurrence, not only the leading prefix and trailing
                // suffix.
                fileName = fileName.replace(filePrefix, "").replace(".RemGlkSave", "");
                long fileLastModified = file.lastModified();
                String label;

                // Saves under 100 ms old read "Just now". Older ones get TimeAgo's text, followed
                // by the trimmed name in parentheses.
                if (currentTime - fileLastModified < 100) {
                    label = "Just now" + " (" + fileName + ")";
                } else {
                    label = TimeAgo.format(fileLastModified) + " (" + fileName + ")";
                }
                row.append(" [ ");
                SpannableString boldLabel = new SpannableString(label);
                boldLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, boldLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.append(boldLabel);
                row.append(" ]");
                row.setPadding(3, 10, 3, 3);
                row.setOnClickListener(onPick);
                // onPick reads the full path back from this tag.
                row.setTag(ResourceIds.ViewIds.file_pick, file.getPath());
                saveList.addView(row);
            }
            // addedFiles equals the number of matching saves, so this row appears only when none
            // were found.
            if (addedFiles == 0) {
                text = new TextView(context);
                text.setText(res.getText(ResourceIds.StringIds.thunderwordPickStorySaveDialogNoFiles0));
                text.setPadding(3,10,3,3);
                text.setOnClickListener(onPick);
                // Clicking this row still releases the wait, and this non-empty tag becomes
                // selectedPath and is sent as a string value rather than null.
                text.setTag(ResourceIds.ViewIds.file_pick, "never_match_will_fail_to_be_found_file_" + System.currentTimeMillis());
                saveList.addView(text);

            }

            // A 2 px full-width divider closes the list.
            View divider = new View(context);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            final int dividerColor = Color.parseColor("#6AED83");
            divider.setBackgroundColor(dividerColor);
            saveList.addView(divider);

            dialog.show();
        } catch (Exception e) {
            AsyncFileLogger.error("Exception preparing Thunderword dialog", e, new Object[0]);
            // Without this release pickRestoreFile would wait forever. selectedPath keeps whatever
            // value it already had.
            resultSignal.release();
        }
    }

    /**
     * Orders newest first: compareTo returns -1 when this entry is newer, so a time of 200 sorts
     * ahead of 100.
     */
    class FileEntry implements Comparable {
        public File file;
        public long lastModified;
        public FileEntry(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }
        @Override
        public int compareTo(Object other) {
            // The cast holds because only FileEntry objects are compared in showRestoreDialog.
            long otherLastModified = ((FileEntry)other).lastModified;
            if (this.lastModified > otherLastModified) {
                return -1;
            }
            else if (this.lastModified == otherLastModified) {
                return 0;
            }
            return 1;
        }
    }
}
