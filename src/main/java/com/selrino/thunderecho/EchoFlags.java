/*
 * Holds one process-wide boolean flag in a static field, initially false.
 */
package com.selrino.thunderecho;

public class EchoFlags {
    public static boolean active = false;
}
