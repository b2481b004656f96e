/*
 * Creating a KeyboardLauncher starts the remote keyboard activity with the given context at once;
 * the constructor does nothing else.
 */
package com.selrino.launcher;

import android.content.Context;

import com.selrino.keyboard.RemoteKeyboardStarter;

public class KeyboardLauncher
{
    public RemoteKeyboardStarter keyboardStarter = new RemoteKeyboardStarter();

    public KeyboardLauncher(Context context)
    {
        keyboardStarter.startRemoteKeyboard(context);
    }
}
