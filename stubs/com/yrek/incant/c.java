package com.yrek.incant;

import android.content.Context;

/**
 * Stand-in for the Incant story browser's story-finder hook (outside code no registry serves): the
 * app installs its own finder in b and has it load with b(Context).
 */
public abstract class c {
    public static c b;

    public abstract void b(Context context);
}
