package com.selrino.resources;

import com.selrino.thunderword.experimental.R;

/**
 * View ids of the story screens' overlays, read by OverlayView. Each is the R.id of the same name,
 * so callers that look the overlay up by R.id find the same view.
 */
public class ResourceIds {

    public static class ViewIds {
        public static final int verybottom_layoutOverlay0 = R.id.verybottom_layoutOverlay0;
        public static final int verybottom_engineExitOverlay0 = R.id.verybottom_engineExitOverlay0;
        public static final int verybottom_haltStory0 = R.id.verybottom_haltStory0;
        public static final int verybottom_engineStateOverlay0 = R.id.verybottom_engineStateOverlay0;
        public static final int verybottom_engineStateOverlay1 = R.id.verybottom_engineStateOverlay1;
        public static final int verybottom_engineExitState_restart_button0 = R.id.verybottom_engineExitState_restart_button0;
        public static final int verybottom_engineExitState_picknew_Button1 = R.id.verybottom_engineExitState_picknew_Button1;
        public static final int verybottom_haltStoryEndCurrentButton0 = R.id.verybottom_haltStoryEndCurrentButton0;
        public static final int verybottom_haltStoryKeepRunningButton = R.id.verybottom_haltStoryKeepRunningButton;
    }
}
