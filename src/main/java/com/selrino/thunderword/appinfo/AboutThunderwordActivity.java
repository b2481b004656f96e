/*
 * Fills the about screen provided by AboutActivity once its layout is ready. Two intro labels get
 * text from string resources, and the second is given clickable links. A third label becomes a
 * test button whose click launches a fixed story file through StoryLauncher. openLicenses opens
 * the license screen.
 */
package com.selrino.thunderword.appinfo;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.selrino.apphelpersa.about.AboutActivity;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.thunderword.userinterface.StoryTwoWindowsActivity;

import java.io.File;

public class AboutThunderwordActivity extends AboutActivity {

  @Override
  public void onLayoutReady() {
    TextView label1 = (TextView) findViewById(R.id.about_intro1);
    label1.setText(R.string.about_intro_text0);

    TextView about_intro2 = (TextView) findViewById(R.id.about_intro2);
    about_intro2.setText(R.string.about_intro_text1);
    // LinkMovementMethod lets links in the resource text respond to taps; without it they show but
    // do nothing.
    about_intro2.setMovementMethod(LinkMovementMethod.getInstance());

    TextView startActivityButton = (TextView) findViewById(R.id.about_intro3);
    startActivityButton.setText("Click to test StartActivity of story");
    startActivityButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        int which = 2;
        if (which == 1) {
          Intent intent = new Intent(AboutThunderwordActivity.this,
              StoryTwoWindowsActivity.class);
          AboutThunderwordActivity.this.startActivity(intent);
        } else if (which == 2) {
          File file = new File(
              "/sdcard/Incant_Stories/DownloadKeepA/Incant__Aotearoa.gblorb");
          // Hands a File built from a fixed path to StoryLauncher, using this activity as the
          // Context.
          StoryLauncher.launchStoryFile(
              AboutThunderwordActivity.this, file);
        }
      }
    });

  }


  @Override
  public void openLicenses() {
    Intent licenseIntent = new Intent(this, AboutThunderwordLicenseActivity.class);
    startActivity(licenseIntent);
  }


}
