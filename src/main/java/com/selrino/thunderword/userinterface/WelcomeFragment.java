/*
 * Shows the welcome screen with any crash notice in its crash-info text view. Once SharedState
 * reports confirmed storage permission, it reveals a start button and swaps the permission
 * messages. Clicking that button schedules a file scan, scans outside apps and recreates the host
 * activity. updatePermissionState is public and can run again after the permission flag changes.
 * It needs the fragment's view to exist and otherwise does nothing.
 */
package com.selrino.thunderword.userinterface;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.startup.StartupTasks;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.apperror.CrashStateTracker;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.outsideapps.OutsideApps;

/**
 * Application welcome screen.
 */
public class WelcomeFragment extends android.support.v4.app.Fragment
{

    /** Inflates the welcome layout (fragment view creation). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AsyncFileLogger.stripPackage("MainActivityAppWelcomeFragment onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_application_welcome, container,
            false);
        return layout;
    }

    /** Called once the fragment view exists. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AsyncFileLogger.stripPackage("MainActivityAppWelcomeFragment onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // By the time onViewCreated runs, getView() already returns this view, so
        // updatePermissionState finds its buttons.
        updatePermissionState();
        // Show crash info
        TextView logView = (TextView) view.findViewById(R.id.mainpage_crashInfo0);
        CrashStateTracker.showCrashNotice(logView);
    }

    public void updatePermissionState() {
        // If permission is not confirmed nothing changes, and the layout's own initial visibility
        // stays.
        if (SharedState.storagePermissionConfirmed) {
            View top = getView();
            if (top != null) {
                top.findViewById(R.id.button_permissions_ready0).setVisibility(View.VISIBLE);
                top.findViewById(R.id.button_permissions_ready0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View ign) {
                        AsyncFileLogger.stripPackage("[storyFiles] click on GO! button");
                        StartupTasks.scheduleFileScan(getContext());
                        OutsideApps.scan(getContext());
                        // recreate comes last, after both scans were started with the
                        // still-attached context.
                        getActivity().recreate();
                    }
                });
                top.findViewById(R.id.message_file_permissions_need0).setVisibility(View.GONE);
                top.findViewById(R.id.message_file_permissions_ready0).setVisibility(View.VISIBLE);
            }
        }
    }

}
