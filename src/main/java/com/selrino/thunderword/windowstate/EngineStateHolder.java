/*
 * Declares an empty class with no fields or methods.
 */
package com.selrino.thunderword.windowstate;

public class EngineStateHolder
{
}
