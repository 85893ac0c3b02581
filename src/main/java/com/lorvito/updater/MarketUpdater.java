/*
 * Opens an app's store page. It picks a market, replaces a disallowed one with Google Play,
 * launches that store's own app through a deep link, and falls back to a browser URL when the
 * store app is missing or cannot handle the link. RuStore is the only restricted market. It is
 * allowed by the given user region or, without one, by a stored "pref_country" of "ru".
 * filterAllowedMarkets applies the same rule to a whole list for UpdateDialog.
 */
package com.lorvito.updater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class MarketUpdater
{
	private static final String MOBILE_DISPATCHER_PACKAGE = "com.app.rtt.viewer";
	/**
	 * AppGallery web id used in the browser link for the package above, instead of its package
	 * name.
	 */
	private static final String MOBILE_DISPATCHER_APP_GALLERY_ID = "C103518059";

	public static void openMarket(Context context, UpdateMarket market, String appId)
	{
		openMarket(context, market, appId, null);
	}

	public static void openMarket(Context context, UpdateMarket market, String appId, UpdateUserRegion userRegion)
	{
		// A null market means Google Play. This also keeps the switches below from receiving null.
		UpdateMarket selectedMarket = market == null ? UpdateMarket.GOOGLE_PLAY : market;
		// The region used here comes from Updater.refreshUserRegion, not straight from the
		// argument. For example, RUSTORE with a region that disallows it opens Google Play
		// instead.
		if(!isMarketAllowed(context, selectedMarket, Updater.refreshUserRegion(context, userRegion)))
			selectedMarket = UpdateMarket.GOOGLE_PLAY;

		String marketPackage = getMarketPackage(selectedMarket);
		Uri marketUri = getMarketUri(selectedMarket, appId);
		// The store app must be installed before the intent is limited to it with setPackage;
		// otherwise the browser link is used.
		if(isPackageInstalled(context, marketPackage))
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.setPackage(marketPackage);
			// NEW_TASK is needed because the context may not be an Activity.
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				context.startActivity(marketIntent);
				return;
			}
			catch(ActivityNotFoundException e)
			{
				// The store app is present but has no activity for this link, so the browser link
				// is used.
				openWebFallback(context, selectedMarket, appId);
				return;
			}
		}

		openWebFallback(context, selectedMarket, appId);
	}

	public static ArrayList<UpdateMarket> filterAllowedMarkets(Context context, ArrayList<UpdateMarket> markets)
	{
		return filterAllowedMarkets(context, markets, null);
	}

	/**
	 * A null list gives an empty list. Order and duplicates are kept. Unlike openMarket, the
	 * region is used as passed, and null falls back to the stored country.
	 */
	public static ArrayList<UpdateMarket> filterAllowedMarkets(Context context, ArrayList<UpdateMarket> markets, UpdateUserRegion userRegion)
	{
		ArrayList<UpdateMarket> allowedMarkets = new ArrayList<>();
		if(markets == null)
			return allowedMarkets;

		for(UpdateMarket market : markets)
		{
			if(isMarketAllowed(context, market, userRegion))
				allowedMarkets.add(market);
		}

		return allowedMarkets;
	}

	public static boolean isMarketAllowed(Context context, UpdateMarket market)
	{
		return isMarketAllowed(context, market, null);
	}

	/**
	 * Every market other than RUSTORE is allowed, including null.
	 */
	public static boolean isMarketAllowed(Context context, UpdateMarket market, UpdateUserRegion userRegion)
	{
		if(market == UpdateMarket.RUSTORE)
		{
			if(userRegion != null)
				return userRegion.isRuStoreAllowed();

			// The empty default means a missing preference disallows RuStore. The comparison
			// ignores case, so "RU" is also allowed.
			String country = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_country", "");
			return "ru".equalsIgnoreCase(country);
		}

		return true;
	}

	private static String getMarketPackage(UpdateMarket market)
	{
		switch(market)
		{
			case RUSTORE:
				return "ru.vk.store";
			case APP_GALLERY:
				return "com.huawei.appmarket";
			case GOOGLE_PLAY:
			default:
				return "com.android.vending";
		}
	}

	private static Uri getMarketUri(UpdateMarket market, String appId)
	{
		switch(market)
		{
			case RUSTORE:
				return Uri.parse("rustore://apps.rustore.ru/app/" + appId);
			case APP_GALLERY:
				return Uri.parse("appmarket://details?id=" + appId);
			case GOOGLE_PLAY:
			default:
				return Uri.parse("market://details?id=" + appId);
		}
	}

	private static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is not visible as
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private static void openWebFallback(Context context, UpdateMarket market, String appId)
	{
		String url;
		switch(market)
		{
			case RUSTORE:
				url = "https://www.rustore.ru/catalog/app/" + appId;
				break;
			case APP_GALLERY:
				// Only that one package uses the fixed AppGallery id and the path without "#/";
				// every other app id goes into the "#/app/" form.
				url = MOBILE_DISPATCHER_PACKAGE.equals(appId)
					? "https://appgallery.huawei.com/app/" + MOBILE_DISPATCHER_APP_GALLERY_ID
					: "https://appgallery.huawei.com/#/app/" + appId;
				break;
			case GOOGLE_PLAY:
			default:
				url = "https://play.google.com/store/apps/details?id=" + appId;
		}

		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(webIntent);
	}
}
