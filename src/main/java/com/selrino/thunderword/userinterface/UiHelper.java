/*
 * Declares an empty class that holds no fields or methods.
 */
package com.selrino.thunderword.userinterface;

public class UiHelper {
}
