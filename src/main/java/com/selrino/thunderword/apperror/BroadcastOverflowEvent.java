package com.selrino.thunderword.apperror;

/**
 * Posted by RemGlkPayloadBroadcaster when a RemGlk payload is too large to broadcast.
 */
public class BroadcastOverflowEvent {
}
