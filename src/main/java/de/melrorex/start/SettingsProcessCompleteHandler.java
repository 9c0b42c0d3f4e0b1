/*
 * Callback that PreLoaderWindow runs once the preload task has succeeded.
 */
package de.melrorex.start;

interface SettingsProcessCompleteHandler {
	public void complete();
}
