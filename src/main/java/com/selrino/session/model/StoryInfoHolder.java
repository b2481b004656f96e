/*
 * Wraps one StoryInfo; toString passes the call on and throws NullPointerException while story is
 * unset.
 */
package com.selrino.session.model;

public class StoryInfoHolder
{
    public StoryInfo story;

    @Override
    public String toString()
    {
        return story.toString();
    }
}
