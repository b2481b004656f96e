package com.selrino.thunderword.apperror;

/**
 * The native engine reported a crash (an app_error chunk); the crash report starts.
 */
public class EventAppErrorCrash {
}
