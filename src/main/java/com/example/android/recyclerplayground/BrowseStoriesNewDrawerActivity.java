/*
 * Builds the story list as plain TextView rows inside a LinearLayout and rebuilds the whole list
 * each time the filter text changes. The filter text, its active flag and the shortlist position
 * are read from static BrowseState, so they outlive this activity instance. The shortlist choice
 * is written straight into LaunchSettings.activityCode. A tapped row calls launch, which copies
 * that code into the request.
 */
package com.example.android.recyclerplayground;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.experimental.R;
import com.yrek.incant.BrowseState;
import com.yrek.incant.LaunchSettings;
import com.yrek.incant.Story;

import java.util.Locale;

/**
 * The story browser that the home menu opens: lists BrowseState.storyList by name, narrowed by the
 * filter field, with the story-screen shortlist; a tapped story launches through the story launch
 * broadcast, in the story screen picked in the shortlist.
 */
public class BrowseStoriesNewDrawerActivity extends Activity {
    protected LinearLayout list;
    protected EditText filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_stories);

        list = findViewById(R.id.browse_list);

        Spinner shortlist = findViewById(R.id.browse_shortlist);
        if (BrowseState.shortlistEnabled) {
            final int[] values = getResources().getIntArray(BrowseState.shortlistValuesResId);
            shortlist.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    getResources().getStringArray(BrowseState.shortlistNamesResId)));
            shortlist.setSelection(BrowseState.shortlistMode);
            // Set here because the listener is attached only afterwards, so the code matches the
            // shown entry even if the user never touches the spinner.
            LaunchSettings.activityCode = values[BrowseState.shortlistMode];
            shortlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    LaunchSettings.activityCode = values[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            shortlist.setVisibility(View.GONE);
        }

        filter = findViewById(R.id.browse_filter);
        filter.setText(BrowseState.filterText);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                BrowseState.filterText = s.toString();
                // Whitespace-only text counts as inactive, so the full list shows.
                BrowseState.filterActive = BrowseState.filterText.trim().length() > 0;
                showStories();
            }
        });
        showStories();
    }

    /**
     * Shows the stories whose name holds the filter text, ignoring case; shakes the filter field
     * when an active filter matches none.
     */
    protected void showStories() {
        // Lowercasing with Locale.US keeps the match independent of the device language. For
        // example, filter " Zork " gives "zork", which matches "ZORK I".
        String wanted = BrowseState.filterText.trim().toLowerCase(Locale.US);
        // Every call clears and rebuilds all rows, once per keystroke.
        list.removeAllViews();
        for (final Story story : BrowseState.storyList) {
            String name = story.getName(this);
            if (!BrowseState.filterActive || name.toLowerCase(Locale.US).contains(wanted)) {
                TextView row = new TextView(this);
                row.setText(name);
                row.setTextSize(18);
                row.setPadding(16, 16, 16, 16);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launch(story);
                    }
                });
                list.addView(row);
            }
        }
        // The shake runs only when an active filter leaves no rows and an animation is set.
        if (list.getChildCount() == 0 && BrowseState.filterActive && BrowseState.shakeAnimation != null) {
            filter.startAnimation(BrowseState.shakeAnimation);
        }
    }

    protected void launch(Story story) {
        LaunchRequest request = new LaunchRequest();
        request.dataPick = story.getHash();
        // The code goes into shared EchoState.primaryFlags first, then the request copies it from
        // there.
        EchoState.primaryFlags.activityCode = LaunchSettings.activityCode;
        request.activityCode = EchoState.primaryFlags.activityCode;
        LaunchBroadcasts.launchStory(this, request);
    }
}
