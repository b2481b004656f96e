/*
 * Plain story record; a new one has a null title, id -1 and empty tag and path arrays, and
 * toString leaves out paths.
 */
package com.selrino.session.model;

import java.util.Arrays;

public class StoryInfo
{
    public String title = null;
    public int id = -1;
    public String[] tags = new String[0];
    public String[] paths = new String[0];

    @Override
    public String toString()
    {
        return title + " " + id + " " + Arrays.toString(tags);
    }
}
