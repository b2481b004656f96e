/*
 * Shows an about screen with the app's version, a build marker, a live memory report and a website
 * link, and opens the third-party license screen from its options menu. onCreate binds the views,
 * starts the icon animation and logs the signing info. It then fills the text through updateInfo
 * and finally calls the empty onLayoutReady hook. onResume calls updateInfo again, so the version
 * line and memory figures are current each time the screen returns. Calligraphy wraps the base
 * context in attachBaseContext, and its config is set at the start of onCreate, before the layout
 * is inflated.
 */
package com.selrino.apphelpersa.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Debug;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrino.apphelpersa.R;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.util.SignatureChecker;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AboutActivity extends AppCompatActivity {

    protected TextView versionText;
    protected TextView linksText;
    protected TextView systemText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calligraphy is configured before super.onCreate and setContentView, so the wrapped
        // context from attachBaseContext knows which attribute holds a view's font path when the
        // layout inflates; with a null default font, only views that set that attribute get a
        // custom font.
        CalligraphyConfig.initDefault(null, R.attr.fontPath);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        versionText = (TextView) findViewById(R.id.about_version1);
        final ImageView icon = (ImageView) findViewById(R.id.about_icon1);

        linksText = (TextView) findViewById(R.id.about_linkbacks1);
        linksText.setText(R.string.app_website_link0);
        // Without LinkMovementMethod, links in the website string would show but would not respond
        // to taps.
        linksText.setMovementMethod(LinkMovementMethod.getInstance());
        icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_rotate_scale_one));

        // Logs the signing info for packages starting with "com.selrino.", with "<br>" turned
        // into line breaks for logcat.
        AsyncFileLogger.warn("[appSign] " + SignatureChecker.listSignedPackages( getApplicationContext(), "com.selrino." ).toString().replace("<br>","\n"));

        // updateInfo skips any section whose view is null, so a layout without this id just shows
        // no memory report.
        systemText = (TextView) findViewById(R.id.about_this_system1);

        updateInfo();
        // The hook runs only after updateInfo has filled the views, so a subclass overriding it
        // can rely on the text being set.
        onLayoutReady();
    }

    public void onLayoutReady() {
        // Nothing to do by default.
    }

    public void updateInfo() {
        if(versionText != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                // The release check wins if both checks return true; for example, a release-signed
                // version "1.2" reads "<app name> <word_version> 1.2 R".
                String debugAppendReleaseOrDebug = " ????"; // question marks if neither

                if( SignatureChecker.isReleaseBuild(this) == true ){
                    debugAppendReleaseOrDebug = " R";
                } else if( SignatureChecker.isDebugBuild(this) == true ) {
                    debugAppendReleaseOrDebug = " DEBUG";
                }

                versionText.setText(
                        getString(R.string.app_name) + " "
                                + getString(R.string.word_version)
                                + " " + pInfo.versionName + debugAppendReleaseOrDebug );
            } catch (Exception e) {
                // Any failure, such as the package lookup throwing, leaves the previous text in
                // place and logs only a message with no stack trace.
                AsyncFileLogger.error("exception getting version");
            }
        }

        if(systemText != null) {
            // This requests a collection before the figures are sampled; the VM may ignore the
            // request.
            System.gc();

            systemText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            systemText.setText("Current memory (RAM) use, measured various ways:");
            systemText.append("\n" +
                    "      Runtime totalMemory "+String.format(Locale.US, "%10d", Runtime.getRuntime().totalMemory()));
            systemText.append("\n" +
                    "         D NativeHeapSize "+String.format(Locale.US, "%10d", Debug.getNativeHeapSize()));
            systemText.append("\n" +
                    "D NativeHeapAllocatedSize "+String.format(Locale.US, "%10d", Debug.getNativeHeapAllocatedSize()));
            systemText.append("\n" +
                    "D      NativeHeapFreeSize "+String.format(Locale.US, "%10d", Debug.getNativeHeapFreeSize()));
            systemText.append("\n" +
                    "D   NativeHeap subtract = "+String.format(Locale.US, "%10d", (Debug.getNativeHeapSize() - Debug.getNativeHeapFreeSize())));

            systemText.append("\n");

            // Only the first "/data/app/" is removed, so "/data/app/pkg-1/lib/arm" shows as
            // "pkg-1/lib/arm".
            systemText.append("\n" + getApplicationInfo().nativeLibraryDir.replaceFirst("/data/app/", ""));
        }
    }

    public void openLicenses() {
        startActivity(new Intent(this, AboutThirdPartyLicenseActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because only versionText is checked here, a layout lacking it also gets no memory
        // refresh on resume.
        if(versionText != null) {
            updateInfo();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Calligraphy replaces fonts by intercepting inflation through this wrapped context.
        super.attachBaseContext(new CalligraphyContextWrapper(base));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the license item is handled here; every other item goes to the superclass.
        if (id == R.id.action_menu_about_licensethirdparty0) {
            openLicenses();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
