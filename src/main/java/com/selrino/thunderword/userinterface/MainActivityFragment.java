/*
 * Shows the start screen: an intro text with a tappable part, the story engine's run state, a
 * count of found story files for each format, and a list of recently added stories. onViewCreated
 * registers with the default EventBus, opens the two SharedPreferences files and builds the
 * screen. refreshStatusMessages redraws the state and the counts and ends by calling
 * updateNewStories. It runs again on onResume and on every EngineEvent or Flag posted on the bus.
 * extPrefs supplies the counts and file paths, and highPrefs supplies the added-story ids and
 * timestamps. When the engine is running, a resume row relaunches the story held in
 * EchoState.lastFlags, and onDestroyView unregisters from the bus.
 */
package com.selrino.thunderword.userinterface;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.text.SpanUtils;
import com.selrino.apphelpersa.time.TimeAgo;
import com.selrino.prefs.Flag;
import com.selrino.prefs.StoryConfig;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.dialog.ThunderwordDialogManager;
import com.selrino.thunderecho.commands.TokenValue;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.apperror.CrashStateTracker;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.Timing;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineEvent;
import com.selrino.thunderword.storylaunch.StoryLauncher;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivityFragment extends Fragment {

    /**
     * Made in the constructor so it exists before any view does; the app icon's click handler uses
     * it to open the control panel dialog.
     */
    protected ThunderwordDialogManager dialogHelper;

    /**
     * Opened from StoryConfig.sha256ToFileKey in onViewCreated; read for the ext_*_count integers
     * and to map a sha256 string to a file path.
     */
    protected SharedPreferences extPrefs;
    /**
     * Opened from StoryConfig.mediaStoreIdToSha256Key; holds high_add_date, high_id, an "A"+id
     * timestamp and an "M"+id sha256 for each added story.
     */
    protected SharedPreferences highPrefs;

    /**
     * Locale.US keeps the digits and layout of the resume row's launch time the same on every
     * device locale.
     */
    DateFormat dateFormat;

    public MainActivityFragment() {
        dialogHelper = new ThunderwordDialogManager();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_main_release, container, false);
        return fragmentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // EventBus throws if the same subscriber is registered twice, so the check keeps a
        // repeated onViewCreated from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Mode 0 is Context.MODE_PRIVATE; both files must be open before refreshStatusMessages
        // below reads them.
        extPrefs = getContext().getSharedPreferences(StoryConfig.sha256ToFileKey, 0);
        highPrefs = getContext().getSharedPreferences(StoryConfig.mediaStoreIdToSha256Key, 0);

        // The icon may be absent from the layout, so the click handler is only attached when it is
        // found.
        View thunderwordIcon = view.findViewById(R.id.mainpage_appicon0);

        if (thunderwordIcon != null) {
            thunderwordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogHelper.showControlPanelDialog(getContext());
                }
            });
        }

        TextView mainMessageText = (TextView) view.findViewById(R.id.main_message_intro0);

        // setText first resets the text, then the clickable bold span and the trailing string are
        // appended in that order.
        mainMessageText.setText(R.string.welcome_intro0);
        mainMessageText.append(SpanUtils.clickableBold(getString(R.string.welcome_intro0a)));
        mainMessageText.append(getString(R.string.welcome_intro0b));

        // Without a LinkMovementMethod the clickable span is drawn but taps on it do nothing.
        mainMessageText.setMovementMethod(new LinkMovementMethod());

        refreshStatusMessages();

        TextView crashInfoView = (TextView) view.findViewById(R.id.mainpage_crashInfo0);
        CrashStateTracker.showCrashNotice(crashInfoView);

    }

    /**
     * Compares two timestamps in the "outsideAppDownload" preferences. When newFile is later than
     * lastRefresh, it stamps lastRefresh with the current time and posts a TokenValue on the
     * default bus. Example: lastRefresh 5,000 and newFile 7,000 lead to one post, after which
     * lastRefresh holds the current time and the same newFile triggers nothing more. Keys that are
     * missing both read 0, and 0 < 0 is false, so nothing happens.
     */
    public void checkOutsideFileFlag() {

        SharedPreferences outsideAppPrefs =
              this.getActivity().getSharedPreferences("outsideAppDownload", 0);

        long lastRefresh = outsideAppPrefs.getLong("lastRefresh",0l);
        long newFile = outsideAppPrefs.getLong("newFile",0l);

        if( lastRefresh < newFile) {

           // a new file was flagged after the last refresh, time to search

           outsideAppPrefs.edit()
              .putLong("lastRefresh", System.currentTimeMillis())
              .commit();

           // lastRefresh is written with commit, which finishes before this log line and the post
           // below, so a second call made during the post already sees the new stamp.
           ErrorLog.log(40, "SD", 700, "MainActivity found flag to trigger search", String.valueOf(lastRefresh), String.valueOf(newFile), null);

           EventBus.getDefault().post(new TokenValue(82000,"outsideAppFile Notification"));

        }

    }


    /**
     * Rebuilds every row from scratch with setText before any append, so repeated refreshes do not
     * pile up text. It returns without changes while the fragment has no view, because onResume
     * and bus events can call it at any time.
     */
    public void refreshStatusMessages() {

        View view = getView();

        if (view != null) {

            TextView engineStatus = (TextView) getView().findViewById(R.id.mainpage_enginestatus0);

            // The resume row starts hidden on each refresh and is shown again only for state 2.
            ViewGroup resumeLayout = (ViewGroup) getView().findViewById(R.id.mainpage_resumeStoryLayout);
            if (resumeLayout != null) {
                resumeLayout.setVisibility(View.GONE);
            }


            if (engineStatus != null) {

                engineStatus.setText(R.string.info_status_engine_label0);

                // Codes 0, 1, 2, 3 and 10 each get their own bold label; any other value shows
                // UNKNOWN????.
                switch (StateHolder.runState.state) {

                       case 0:
                           engineStatus.append(SpanUtils.bold("Not started, Ready for Story"));
                           break;

                       case 1:
                           engineStatus.append(SpanUtils.bold("Starting, Launching story"));
                           break;

                       case 2:
                           engineStatus.append(SpanUtils.bold("Running story"));

                           // Only the running state shows the resume row and rewires its click
                           // handlers.
                           resumeLayout.setVisibility(View.VISIBLE);
                           showResumeStory(resumeLayout);   // tap with Resume action
                           break;


                       case 3:
                           engineStatus.append(SpanUtils.bold("EXITED, Ready for Story"));
                           break;

                       case 10:
                           engineStatus.append(SpanUtils.bold("Stopped, ERROR STATE"));
                           break;

                       default:
                           engineStatus.append(SpanUtils.bold("UNKNOWN????"));
                       break;
                }

            }

            // Each format row follows the same steps: reset the label, then append " ( Found N )"
            // with N bold and clickable when that format's count in extPrefs is above 0. Example:
            // ext_glulx_count 3 gives the label followed by " ( Found 3 )". A missing key reads 0
            // and leaves the bare label.
            TextView glulxRow = (TextView) view.findViewById(R.id.main_message_intro_glux0);
            if (glulxRow != null) {
                glulxRow.setMovementMethod(new LinkMovementMethod());
                glulxRow.setText(getString(R.string.main_message_intro_glulx0));
                int extCount = extPrefs.getInt("ext_glulx_count",0);
                if (extCount > 0) {
                    glulxRow.append(" ( ");
                    glulxRow.append(SpanUtils.clickableBold("Found " + extCount ));
                    glulxRow.append(" )");
                }
            }


            TextView zmachineRow = (TextView) view.findViewById(R.id.main_message_intro_zmachine0);
            if (zmachineRow != null) {
                zmachineRow.setMovementMethod(new LinkMovementMethod());
                zmachineRow.setText(getString(R.string.main_message_intro_zmachine0));
                int extCount = extPrefs.getInt("ext_z_count",0);
                if (extCount > 0) {
                    zmachineRow.append(" ( ");
                    zmachineRow.append(SpanUtils.clickableBold("Found " + extCount ));
                    zmachineRow.append(" )");
                }
            }


            TextView level9Row = (TextView) view.findViewById(R.id.main_message_intro_level9);
            if (level9Row != null) {
                level9Row.setMovementMethod(new LinkMovementMethod());
                level9Row.setText(getString(R.string.main_message_intro_level9));
                int extCount = extPrefs.getInt("ext_level9_count",0);
                if (extCount > 0) {
                    level9Row.append(" ( ");
                    level9Row.append(SpanUtils.clickableBold("Found " + extCount ));
                    level9Row.append(" )");
                }
            }


            TextView hugoRow = (TextView) view.findViewById(R.id.main_message_intro_hugo);
            if (hugoRow != null) {
                hugoRow.setMovementMethod(new LinkMovementMethod());
                hugoRow.setText(getString(R.string.main_message_intro_hugo0));
                int extCount = extPrefs.getInt("ext_hugo_count",0);
                if (extCount > 0) {
                    hugoRow.append(" ( ");
                    hugoRow.append(SpanUtils.clickableBold("Found " + extCount ));
                    hugoRow.append(" )");
                }
            }


            TextView magneticRow = (TextView) view.findViewById(R.id.main_message_intro_magnetic_scrolls);
            if (magneticRow != null) {
                magneticRow.setMovementMethod(new LinkMovementMethod());
                magneticRow.setText(getString(R.string.main_message_intro_magnetic_scrolls));
                int extCount = extPrefs.getInt("ext_magnetic_count",0);
                if (extCount > 0) {
                    magneticRow.append(" ( ");
                    magneticRow.append(SpanUtils.clickableBold("Found " + extCount ));
                    magneticRow.append(" )");
                }
            }


            TextView alan2Row = (TextView) view.findViewById(R.id.main_message_intro_alan_2);
            if (alan2Row != null) {
                alan2Row.setMovementMethod(new LinkMovementMethod());
                alan2Row.setText(getString(R.string.main_message_intro_alan_2));
                int extCount = extPrefs.getInt("ext_alan2_count",0);
                if (extCount > 0) {
                    alan2Row.append(" ( ");
                    alan2Row.append(SpanUtils.clickableBold("Found " + extCount ));
                    alan2Row.append(" )");
                }
            }


            TextView alan3Row = (TextView) view.findViewById(R.id.main_message_intro_alan_3);
            if (alan3Row != null) {
                alan3Row.setMovementMethod(new LinkMovementMethod());
                alan3Row.setText(getString(R.string.main_message_intro_alan_3));
                int extCount = extPrefs.getInt("ext_alan3_count",0);
                if (extCount > 0) {
                    alan3Row.append(" ( ");
                    alan3Row.append(SpanUtils.clickableBold("Found " + extCount ));
                    alan3Row.append(" )");
                }
            }


            TextView tads2Row = (TextView) view.findViewById(R.id.main_message_intro_tads_2);
            if (tads2Row != null) {
                tads2Row.setMovementMethod(new LinkMovementMethod());
                tads2Row.setText(getString(R.string.main_message_intro_tads_2));
                int extCount = extPrefs.getInt("ext_tads2_count",0);
                if (extCount > 0) {
                    tads2Row.append(" ( ");
                    tads2Row.append(SpanUtils.clickableBold("Found " + extCount ));
                    tads2Row.append(" )");
                }
            }


            TextView tads3Row = (TextView) view.findViewById(R.id.main_message_intro_tads_3);
            if (tads3Row != null) {
                tads3Row.setMovementMethod(new LinkMovementMethod());
                tads3Row.setText(getString(R.string.main_message_intro_tads_3));
                int extCount = extPrefs.getInt("ext_tads3_count",0);
                if (extCount > 0) {
                    tads3Row.append(" ( ");
                    tads3Row.append(SpanUtils.clickableBold("Found " + extCount ));
                    tads3Row.append(" )");
                }
            }


            TextView questRow = (TextView) view.findViewById(R.id.main_message_intro_quest);
            if (questRow != null) {
                questRow.setMovementMethod(new LinkMovementMethod());
                questRow.setText(getString(R.string.main_message_intro_quest));
                int extCount = extPrefs.getInt("ext_quest_count",0);
                if (extCount > 0) {
                    questRow.append(" ( ");
                    questRow.append(SpanUtils.clickableBold("Found " + extCount ));
                    questRow.append(" )");
                }
            }


            // Unlike the other rows, the blorb row is hidden entirely when its count is 0 and
            // shown again when the count rises.
            TextView blorbRow = (TextView) view.findViewById(R.id.main_message_intro_ambiguous_blorb);
            if (blorbRow != null) {
                blorbRow.setMovementMethod(new LinkMovementMethod());
                blorbRow.setText(getString(R.string.main_message_intro_ambiguous_blorb));
                int extCount = extPrefs.getInt("ext_blorb_count",0);
                if (extCount > 0) {
                    blorbRow.setVisibility(View.VISIBLE);
                    blorbRow.append(" ( ");
                    blorbRow.append(SpanUtils.clickableBold("Found " + extCount ));
                    blorbRow.append(" )");
                } else {
                    blorbRow.setVisibility(View.GONE);
                }
            }

            // Runs on every refresh, so the recent list also reflects new entries in highPrefs.
            updateNewStories(view);
        }
    }

    /**
     * Lists at most Timing.recentStoriesCount recent stories, newest id first. recentStoriesCount 0 hides the
     * section. So does a high_add_date older than Timing.recentStoriesMaxAgeMillis, and then no id is read.
     */
    protected void updateNewStories(View view) {

        long highDate = highPrefs.getLong("high_add_date", 0l);
        long nowDate = System.currentTimeMillis();
        // Example: now 10,000 and high_add_date 4,000 give an age of 6,000, listed only if
        // recentStoriesMaxAgeMillis is above 6,000. A missing date reads as 0, so the age is the whole current
        // time.
        long highDateAge = nowDate - highDate;


        ViewGroup newStoriesLayout =
           (ViewGroup) view.findViewById(R.id.main_new_stories_layout);


        // A recentStoriesCount of 0 hides the section before any timestamp is compared.
        boolean disableIt = false;
        if( Timing.recentStoriesCount == 0 ) { disableIt = true; }


        if (disableIt) {

            newStoriesLayout.setVisibility(View.GONE);

        } else {

            if (highDateAge < Timing.recentStoriesMaxAgeMillis) {

                newStoriesLayout.setVisibility(View.VISIBLE);

                TextView heading = (TextView)
                   view.findViewById(R.id.main_new_stories_intro0);

                TextView details = (TextView)
                   view.findViewById(R.id.main_new_stories_list0);

                // Cleared so that each refresh rebuilds the list instead of appending to it.
                details.setText("");


                // The walk starts at high_id and counts down; a missing high_id reads 0, and the
                // loop still reads id 0 once because the stop checks come after the first pass.
                long startHighId = highPrefs.getLong("high_id", 0l);

                int countOut = 0;

                int loopAbort = 0;
                // Counts ids that have no "A" timestamp; these are skipped and do not end the
                // walk.
                int missingStamp = 0;
                long loopAbort1Elapsed = 0l;

                long nextStampEntry = 0l;
                long lastHighId = startHighId;
                // After the loop this holds the timestamp of the last listed entry, which is the
                // lowest listed id, and the heading shows it as the oldest date.
                long oldestWhen = 0l;

                // walk ids down from the highest until an entry is too old, enough are listed or id 0 is reached
                while (loopAbort == 0) {

                    long scanId = lastHighId;

                    nextStampEntry = highPrefs.getLong("A" + scanId, 0);

                    if( nextStampEntry > 0l) {

                        long thisHighIdAge = nowDate - nextStampEntry;

                        // The first entry older than recentStoriesMaxAgeMillis ends the walk. Older ids below
                        // it are never read, even if some of them are recent.
                        if (thisHighIdAge <= Timing.recentStoriesMaxAgeMillis) {

                            countOut++;

                            if (countOut > 1) {
                                details.append(", ");
                            }

                            String idUID = "M" + scanId;
                            // The "M"+id entry gives the story's sha256, and that sha256 is then
                            // the key for its file path in extPrefs.
                            String sha256Uid = highPrefs.getString(idUID, null);


                            String idLine = "";
                            idLine += "id " + scanId + " ";

                            // The "id N " prefix is shown only when RenderOptions.onscreenDebug is set.
                            if( ! RenderOptions.onscreenDebug ) { idLine = ""; }


                            if (sha256Uid != null) {
                                String filePath =
                                   extPrefs.getString(sha256Uid, null);

                                if (filePath != null) {
                                    File extFile = new File(filePath);
                                    // The shown name is the file name with "Incant__" removed and
                                    // underscores turned into spaces, e.g. "Incant__My_Story.z5"
                                    // becomes "My Story.z5"; the link carries the sha256.
                                    String name = extFile.getName();
                                    name = name.replace("Incant__", "");
                                    name = name.replace("_", " ");


                                    details.append(idLine);
                                    details.append(
                                       SpanUtils.clickableBoldLink(name, sha256Uid)
                                    );
                                    details.append(
                                       " (" +
                                          TimeAgo.format(nextStampEntry) +
                                          ")"
                                    );

                                } else {
                                    // The hash is known but has no file path, so the raw hash is
                                    // shown instead of a name and no link is made.
                                    details.append( idLine + sha256Uid + " (" + TimeAgo.format(nextStampEntry) + ")");
                                }

                            } else {
                                details.append( idLine + "ERROR_MISSING_HASH" + " (" + TimeAgo.format(nextStampEntry) + ")");
                            }

                        } else {
                            loopAbort = 1;
                            loopAbort1Elapsed = thisHighIdAge;

                            AsyncFileLogger.stripPackage("[startScreen][foundStories] " +
                               "TIMESTAMP threshold, countOut " + countOut + " loopAbort " + loopAbort + " loopAbort1Elapsed " + loopAbort1Elapsed );
                            nextStampEntry = oldestWhen;
                        }

                    } else {
                        missingStamp++;
                        nextStampEntry = oldestWhen;
                    }

                    // The stop checks run after the decrement and later ones overwrite earlier
                    // codes. Example: recentStoriesCount 3 and high_id 10 with every entry recent
                    // lists 10, 9 and 8, then ends with loopAbort 2. A high_id of 2 lists 2 and 1,
                    // then stops at 0 with loopAbort 3.
                    lastHighId--;

                    if (countOut >= Timing.recentStoriesCount) {
                        loopAbort = 2;
                    }

                    if (lastHighId <= 0l) {
                        loopAbort = 3;
                    }

                    // entries that were not listed keep the previous date
                    oldestWhen = nextStampEntry;
                }



                // The heading is filled through Phrase with the listed count and the age of the
                // oldest listed entry; with nothing listed, the whole section is hidden.
                if (countOut > 0) {

                    details.setMovementMethod(new LinkMovementMethod());

                    heading.setText(
                       com.squareup.phrase.Phrase.from(getResources(), R.string.new_stories_intro0)
                          .put("count", String.valueOf(countOut) )
                          .put("oldestwhen", TimeAgo.format(oldestWhen))
                          .format()
                    );
                } else {

                    newStoriesLayout.setVisibility(View.GONE);
                }

                AsyncFileLogger.stripPackage(
                   "[startScreen][foundStories] " +
                      "countOut " + countOut +
                      " loopAbort " + loopAbort +
                      " missingTimestampCount " + missingStamp
                );


            } else {
                newStoriesLayout.setVisibility(View.GONE);
            }
        }

    }



    /**
     * Opens the story activity with the last launch request kept in EchoState.lastFlags; when
     * there is none it only logs an error.
     */
    protected void launchStory() {

        LaunchRequest launchInfo = EchoState.lastFlags;

        if (launchInfo != null) {
            StoryLauncher.openStoryActivity(getContext(), launchInfo);
        } else {
            AsyncFileLogger.error("StoryLaunchInfo is null onClick");
        }

    }



    /**
     * Wires both resume rows to launchStory and writes "Story <first 8 chars of dataPick>… Launch
     * <time> Activity <code>" into the second row. It runs on each refresh in state 2, and
     * setOnClickListener replaces the previous listener, so handlers do not stack up. The second
     * row only gets a click handler when lastFlags is present.
     */
    private void showResumeStory( ViewGroup resumeLayout ) {

        TextView action = (TextView)
           resumeLayout.findViewById(R.id.mainpage_resumestory0);

        if (action != null) {


            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchStory();
                }

            });

        } else {
            AsyncFileLogger.error("mainpage_resumestory0 is null");
        }

        TextView extra = (TextView)
           resumeLayout.findViewById(R.id.mainpage_resumestory1);

        if (extra != null) {

            extra.setText("Story ");

            if (EchoState.lastFlags != null) {

                extra.append(
                   EchoState.lastFlags.dataPick.substring(0, 8) + "\u2026");

                extra.append(" Launch ");
                // sentWhen is read as epoch milliseconds for the Date and formatted with the fixed
                // pattern from the constructor.
                extra.append("" + dateFormat.format(
                   new Date(EchoState.lastFlags.sentWhen)));

                extra.append(" Activity ");
                extra.append("" + EchoState.lastFlags.activityCode);


                extra.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchStory();
                    }

                });

            } else {
                extra.append("::: StoryLaunchInfo missing :::");
                AsyncFileLogger.error("StoryLaunchInfo is null");
            }
        } else {
            AsyncFileLogger.error("mainpage_resumestory1 is null");
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first so the screen is current, then checks the outside-file flag, which may
        // post an event.
        refreshStatusMessages();
        checkOutsideFileFlag();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onViewCreated, so a destroyed fragment gets no more events.
        EventBus.getDefault().unregister(this);
    }


    // Status updates on UI thread

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EngineEvent event) {
        // UI updates must run on MainThread
        refreshStatusMessages();
    }

    /**
     * Any Flag posted on the default bus redraws the whole screen; the event's content is not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Flag flag) {
        refreshStatusMessages();
    }


}
