/*
 * Stores that MarketUpdater maps to a package, a deep link and a web URL.
 */
package com.lorvito.updater;

public enum UpdateMarket
{
	GOOGLE_PLAY,
	APP_GALLERY,
	RUSTORE
}
