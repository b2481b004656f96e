package com.selrino.thunderword.apperror;

/**
 * Posted 3 s after EventAppErrorCrash: the native crash report is finished.
 */
public class EventAppErrorFinalReport {
}
