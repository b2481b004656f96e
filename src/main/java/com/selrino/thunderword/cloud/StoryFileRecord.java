/*
 * Plain data record for one story file that Firebase serializes from its public fields; Firebase
 * uses the no-argument constructor when it reads records back.
 */
package com.selrino.thunderword.cloud;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.File;

@IgnoreExtraProperties
public class StoryFileRecord
{
    public String storyHash;
    public String title;
    public String filePath;
    public String fileName;
    public long fileSize;
    public int mode;

    public StoryFileRecord()
    {
    }

    /**
     * Path, name and size are read from the File here, and File.length gives 0 for a missing file.
     */
    public StoryFileRecord(String hash, String titleIn, File storyFile, int fileMode)

    {
        storyHash = hash;
        title = titleIn;
        filePath = storyFile.getPath();
        fileName = storyFile.getName();
        fileSize = storyFile.length();
        mode = fileMode;
    }
}
