/*
 * Public static settings shared across the app: an input box count, fixed numeric codes for
 * typeface, immersive mode, activity and colors, and values for the status window, resize gestures
 * and text zoom.
 */
package com.selrino.thunderword;

public class NetworkPorts {

    public static int inputBoxes = 7;
    public static int typefaceCode = 5100;
    public static int immersiveModeCode = 5200;

    public static int defaultActivityCode = 5001;
    public static int activityBackgroundColorCode = 12000;
    public static int windowBackgroundColorCode = 7000;
    public static int windowTextColorCode = 7100;

    public static boolean topStatusWindowEnabled = false;
    public static boolean resizeTapEnabled = false;
    public static boolean resizePinchEnabled = true;
    public static float textSizeZoom = 0.0F;
    public static int textSizeZoomSet = 0;
}
