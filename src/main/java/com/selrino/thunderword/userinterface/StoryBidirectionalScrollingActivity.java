/*
 * Sets up the content view for this scrolling story screen and stores the horizontal scroll holder
 * in the inherited rootViewGroup field. In the bar layout, a floating button makes
 * engineInputField0 visible and confirms this with a Snackbar. In the immersive layout, a listener
 * on the window's decor view keeps a back view and the root background in step with the system
 * bars. The back view is shown on #004000 while the fullscreen flag is clear and hidden on #000000
 * while it is set.
 */
package com.selrino.thunderword.userinterface;

import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.experimental.R;

/**
 * Picks the layout from Preferences.layoutMode. Modes 0 and 1 share the layout with a toolbar.
 * Mode 2 uses the layout without a bar. Other values set no content view here.
 */
public class StoryBidirectionalScrollingActivity extends StoryScrollingActivity {


    /**
     * Set only in mode 2; the visibility listener checks it for null, so in modes 0 and 1 the
     * listener does nothing.
     */
    protected View immersiveBackView;
    /**
     * Set only in mode 2 and used by the listener only when immersiveBackView is non-null.
     */
    protected View rootLayout;

    @Override
    protected void setupContentView() {

        switch (Preferences.layoutMode) {

            case 0:
            case 1:

                AsyncFileLogger.stripPackage("[activityPrep] setContentView " +
                   "layout.activity_bidirectional_scrolling_with_bar, rootView scrollHorizontal");
                setContentView(R.layout.activity_bidirectional_scrolling_with_bar);
                rootViewGroup = (ViewGroup) findViewById(R.id.scrollingHorizontalHolder);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                }

                // The button only reveals the input field and does nothing when that field is
                // null.
                if (fab != null) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (engineInputField0 != null) {
                                engineInputField0.setVisibility(View.VISIBLE);
                                Snackbar.make(view, "Top input is now visible", Snackbar.LENGTH_LONG)
                                   .setAction("Action", null).show();
                            }
                        }
                    });
                }

                break;

            case 2:

                // immersive layout without the bar
                setContentView(R.layout.activity_bidirectional_scrolling_no_bar);
                rootViewGroup = (ViewGroup) findViewById(R.id.scrollingHorizontalHolder);
                immersiveBackView = findViewById(R.id.viewImmersiveBack0);

                if (immersiveBackView != null) {
                    immersiveBackView.setVisibility(View.VISIBLE);
                }

                rootLayout = findViewById(R.id.rootMostLayout);

                // The background starts as it is drawn when the bars are visible, matching the
                // back view set to visible just above.
                rootLayout.setBackgroundColor(Color.parseColor("#004000"));
                break;

              default:
                // unknown
                break;
        }


        // Installed for every mode, but it only acts when the mode 2 branch has found the back
        // view.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
           new View.OnSystemUiVisibilityChangeListener() {

               @Override
               public void onSystemUiVisibilityChange(int visibility) {
                   // fullscreen flag cleared: system bars are showing
                   if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                       if (immersiveBackView != null) {
                           immersiveBackView.setVisibility(View.VISIBLE);
                           rootLayout.setBackgroundColor(Color.parseColor("#004000"));
                       }

                   } else {
                       if (immersiveBackView != null) {
                           immersiveBackView.setVisibility(View.GONE);
                           rootLayout.setBackgroundColor(Color.parseColor("#000000"));
                       }
                   }
               }
           });


    }


}
