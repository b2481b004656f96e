/*
 * An AppCompatActivity subclass with no members, so it behaves exactly like its base class.
 */
package com.selrino.storyfinding;

public class OpenIntFictionDownloadListActivity extends android.support.v7.app.AppCompatActivity
{
}
