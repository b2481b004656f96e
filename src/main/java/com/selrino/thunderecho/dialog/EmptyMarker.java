/*
 * Declares an empty public class with no fields or methods.
 */
package com.selrino.thunderecho.dialog;

public class EmptyMarker {
}
