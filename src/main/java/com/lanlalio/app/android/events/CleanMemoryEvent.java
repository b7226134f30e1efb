/*
 * Marker class with no fields or state; only its type carries meaning.
 */
package com.lanlalio.app.android.events;

public class CleanMemoryEvent {

	public CleanMemoryEvent () {}
}
