package com.selrino.thunderword.keys;

/**
 * Asks the engine host to send the RemGlk init message (screen metrics) to the engine.
 */
public class RemGlkScreenEvent {
}
