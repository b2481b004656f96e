/*
 * An empty class with no members, so its instances carry no state.
 */
package com.selrino.storyfinding;

public class StoryMarker
{
}
