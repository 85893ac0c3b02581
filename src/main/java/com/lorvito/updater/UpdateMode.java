/*
 * How the dialog offers an update: STORE and MULTI list markets, while APK shows the site message.
 */
package com.lorvito.updater;

public enum UpdateMode
{
	STORE,
	APK,
	MULTI
}
