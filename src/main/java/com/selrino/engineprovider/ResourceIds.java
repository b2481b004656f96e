package com.selrino.engineprovider;

import com.selrino.thunderword.experimental.R;

/**
 * Resource ids of the restore-file picker dialog, read by StoryRestorePicker. Each is the R value
 * of the same name.
 */
public class ResourceIds {

    public static class LayoutIds {
        public static final int engine_provider_pick_story_save = R.layout.engine_provider_pick_story_save;
    }

    public static class ViewIds {
        public static final int control_panel_dynamic0 = R.id.control_panel_dynamic0;
        public static final int file_pick = R.id.file_pick;
    }

    public static class StringIds {
        public static final int thunderwordPickStorySaveDialogIntro0 = R.string.thunderwordPickStorySaveDialogIntro0;
        public static final int thunderwordPickStorySaveDialogNoFiles0 = R.string.thunderwordPickStorySaveDialogNoFiles0;
    }
}
