/*
 * Chooses the story screen's content view by Preferences.layoutMode: modes 0 and 1 load the
 * stripped-down horizontal-scrolling content, mode 2 loads the no-bar vertical layout, and each
 * stores the matching holder in the inherited rootViewGroup; other modes set nothing.
 */
package com.selrino.thunderword.userinterface;

import android.view.ViewGroup;

import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.experimental.R;

public class StoryFlexibleActivity extends StoryScrollingActivity {


    @Override
    protected void setupContentView() {

        switch (Preferences.layoutMode) {
            case 0:
            case 1:

                setContentView(R.layout.content_bidirectional_scrolling_stripdown0);
                rootViewGroup = (ViewGroup) findViewById(R.id.scrollingHorizontalHolder);

                break;

            case 2:

                setContentView(R.layout.activity_scrolling_no_bar);
                rootViewGroup = (ViewGroup) findViewById(R.id.scrollingHolder);

                break;

            default:
                // unknown
                break;


        }


    }


}
