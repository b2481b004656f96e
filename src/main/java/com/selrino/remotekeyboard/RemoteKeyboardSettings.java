/*
 * Two mutable static settings: port, default 5324, and enabled, default true.
 */
package com.selrino.remotekeyboard;

public class RemoteKeyboardSettings
{
    public static int port = 5324;
    public static boolean enabled = true;
}
