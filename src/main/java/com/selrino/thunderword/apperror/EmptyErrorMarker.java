/*
 * An empty class declaration with no members beyond the default constructor.
 */
package com.selrino.thunderword.apperror;

public class EmptyErrorMarker {

}
