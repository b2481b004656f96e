/*
 * Plain Firebase data record that pairs a story hash and a window id with that window's opening
 * text; stored properties it does not know are ignored on read.
 */
package com.selrino.thunderword.cloud;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class StoryOpeningRecord
{
    public String hash;
    public long windowId;
    public String text;

    public StoryOpeningRecord()
    {
    }

    public StoryOpeningRecord(String hash, long windowId, String text)

    {
        this.hash = hash;
        this.windowId = windowId;
        this.text = text;
    }

}
