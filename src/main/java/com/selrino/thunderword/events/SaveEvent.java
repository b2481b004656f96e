/*
 * Carries no data; receivers go by the event's class alone.
 */
package com.selrino.thunderword.events;

public class SaveEvent {
}
