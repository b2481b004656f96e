/*
 * Declares no members, so it holds no state or behavior.
 */
package com.selrino.thunderword.keys;

public class KeyHelper {
}
