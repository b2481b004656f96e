/*
 * Shows the license screen by reusing the about layout and animated icon. It fills only the
 * version line, with the app name and version name, and adds no build marker, memory report or
 * Calligraphy font wrapping. onCreate binds the views, fills the version line through updateInfo
 * and then calls the empty onLayoutReady hook; onResume refreshes the version line again.
 */
package com.selrino.apphelpersa.about;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrino.apphelpersa.R;
import com.selrino.apphelpersa.logging.AsyncFileLogger;

public class AboutThirdPartyLicenseActivity extends AppCompatActivity {

    TextView versionText;

    RelativeLayout holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        versionText = (TextView) findViewById(R.id.about_version1);
        final ImageView icon = (ImageView) findViewById(R.id.about_icon1);

        holder = (RelativeLayout) findViewById(R.id.about_layout_holder0);

        icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_rotate_scale_one));

        updateInfo();
        onLayoutReady();
    }

    public void onLayoutReady() {
        // Nothing to do by default.
    }

    public void updateInfo() {
        if(versionText != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionText.setText(getString(R.string.app_name) + " "
                        + getString(R.string.word_version) + " " + pInfo.versionName);

                // This message is logged only after the version text has been set without an
                // exception.
                AsyncFileLogger.info("Did output");
            } catch(Exception e) {
                // A failed package lookup leaves the version text unchanged and logs no stack
                // trace.
                AsyncFileLogger.error("Exception getting version");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateInfo checks versionText for null itself, so it is called here without the guard
        // that AboutActivity uses.
        updateInfo();
    }
}
