/*
 * Shows one update prompt at a time over an activity; a static flag blocks a second prompt while
 * the first is showing. In STORE and MULTI modes the allowed markets appear as list items, and
 * tapping one opens that store. Otherwise the dialog shows message text. Closing through Close,
 * cancel or a market choice cancels the update notification and may record a prompt snooze. The
 * class also holds helpers that download an APK on a background thread and that choose a market.
 */
package com.lorvito.updater;

import static com.lorvito.updater.Constants.DEFAULT_UPDATE_INTERVAL_DAYS;
import static com.lorvito.updater.Constants.NOTIFICATION_FOR_UPDATE;
import static com.lorvito.updater.Constants.UPDATE_PROMPT_SNOOZE_UNTIL;
import static com.lorvito.updater.Constants.UPDATE_RESULT_PENDING_DISPLAY;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UpdateDialog
{
	private static final String Tag = "UpdateDialog";

	/**
	 * Static, so it is shared by every instance. It is set just before show and cleared only by
	 * the dismiss listener, so it stays true until the dialog is actually gone.
	 */
	private static boolean isDialogShowing = false;

	private final Activity activity;
	private final String message;
    private final String packageName;
	private final String appFolder;
	private final String apkUrl;
	private final boolean saveTimestampOnClose;
	private final UpdateMode updateMode;
	private final String markets;
	private final UpdateUserRegion userRegion;

	private AlertDialog dialog;
	private ProgressDialog progressDialog;

	/**
	 * Nulls become empty strings or APK mode. A null or empty packageName becomes the activity's
	 * own package, which is used as the store app id.
	 */
	private UpdateDialog(Activity activity, String message, String packageName, String appFolder, String apkUrl, boolean saveTimestampOnClose, UpdateMode updateMode, String markets, UpdateUserRegion userRegion)
	{
		this.activity = activity;
		this.message = message != null ? message : "";
        this.packageName = packageName != null && !packageName.isEmpty() ? packageName : activity.getPackageName();
		this.appFolder = appFolder != null ? appFolder : "";
		this.apkUrl = apkUrl != null ? apkUrl : "";
		this.saveTimestampOnClose = saveTimestampOnClose;
		this.updateMode = updateMode != null ? updateMode : UpdateMode.APK;
		this.markets = markets != null ? markets : "";
		this.userRegion = userRegion;
	}

	/**
	 * Overload without a user region, so MarketUpdater falls back to its own region lookup.
	 */
	public static void show(Activity activity, int title, String message, String packageName, String appFolder, String apkName, long timestamp, boolean saveTimestampOnClose, int adver_id, UpdateMode updateMode, String markets)
	{
		show(activity, title, message, packageName, appFolder, apkName, timestamp, saveTimestampOnClose, adver_id, updateMode, markets, null);
	}

	/**
	 * The apkName argument fills the apkUrl field, so any non-empty value counts as an update in
	 * APK mode.
	 */
	public static void show(Activity activity, int title, String message, String packageName, String appFolder, String apkName, long timestamp, boolean saveTimestampOnClose, int adver_id, UpdateMode updateMode, String markets, UpdateUserRegion userRegion)
	{
		if(activity == null || activity.isFinishing()) return;

		if(isDialogShowing) return;

		UpdateDialog update = new UpdateDialog(activity, message, packageName, appFolder, apkName, saveTimestampOnClose, updateMode, markets, userRegion);
		update.showDialog(title);
	}

	private void showDialog(int title)
	{
		// When markets are listed, the message moves into the title and no body message is set,
		// because an AlertDialog with a message does not show its item list.
		boolean canShowMarkets = hasUpdate() && (updateMode == UpdateMode.STORE || updateMode == UpdateMode.MULTI);
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
			.setTitle(canShowMarkets ? message : activity.getString(R.string.check_update_title))
			.setOnCancelListener(dialog -> close(false));

		if(!canShowMarkets)
			builder.setMessage(getDialogMessage());

		if(hasUpdate())
		{
			if(canShowMarkets)
			{
				ArrayList<UpdateMarket> availableMarkets = getAvailableMarkets();
				String[] marketNames = new String[availableMarkets.size()];
				for(int i = 0; i < availableMarkets.size(); i++)
					marketNames[i] = getMarketLabel(availableMarkets.get(i));
				// Picking a market opens it and closes the dialog with a snooze request.
				builder.setItems(marketNames, (dialog, which) ->
				{
					MarketUpdater.openMarket(activity, availableMarkets.get(which), packageName, userRegion);
					close(true);
				});
			}
		}

		// Close and cancel pass false, so they snooze only when saveTimestampOnClose is set.
		builder.setNeutralButton(R.string.close, (dialog, which) -> close(false));

		dialog = builder.create();
		// Resetting the flag on dismiss covers every way the dialog goes away, including the
		// dismiss call in close.
		dialog.setOnDismissListener(d -> isDialogShowing = false);

		isDialogShowing = true;
		dialog.show();
	}

	private String getDialogMessage()
	{
		// Only APK mode with an update gets the extra site text.
		if(hasUpdate() && updateMode == UpdateMode.APK)
			return message + "\n\n" + activity.getString(R.string.update_site_message);

		return message;
	}

	private boolean hasUpdate()
	{
		// STORE and MULTI always count as having an update; APK needs a non-empty URL. For
		// example, APK mode with "" shows the plain message under the check_update_title heading.
		return !apkUrl.isEmpty() || updateMode == UpdateMode.STORE || updateMode == UpdateMode.MULTI;
	}

	/**
	 * With only one allowed market, it opens that market directly and skips the list.
	 */
	private void showMarketChooser()
	{
		ArrayList<UpdateMarket> availableMarkets = getAvailableMarkets();
		if(availableMarkets.size() == 1)
		{
			MarketUpdater.openMarket(activity, availableMarkets.get(0), packageName, userRegion);
			close(true);
			return;
		}

		String[] marketNames = new String[availableMarkets.size()];
		for(int i = 0; i < availableMarkets.size(); i++)
			marketNames[i] = getMarketLabel(availableMarkets.get(i));

		new MaterialAlertDialogBuilder(activity)
			.setTitle(R.string.update_market)
			.setItems(marketNames, (dialog, which) ->
			{
				MarketUpdater.openMarket(activity, availableMarkets.get(which), packageName, userRegion);
				close(true);
			})
			.setNegativeButton(R.string.close, null)
			.show();
	}

	/**
	 * The result is never empty; if nothing is allowed, it falls back to Google Play alone.
	 */
	private ArrayList<UpdateMarket> getAvailableMarkets()
	{
		ArrayList<UpdateMarket> availableMarkets = MarketUpdater.filterAllowedMarkets(activity, parseMarkets(), userRegion);
		if(availableMarkets.isEmpty())
			availableMarkets.add(UpdateMarket.GOOGLE_PLAY);
		return availableMarkets;
	}

	/**
	 * Reads comma-separated names, trimmed and matched case-sensitively. Unknown names are logged
	 * and skipped, so "GOOGLE_PLAY, rustore" gives only GOOGLE_PLAY.
	 */
	private ArrayList<UpdateMarket> parseMarkets()
	{
		ArrayList<UpdateMarket> result = new ArrayList<>();
		if(markets.isEmpty())
			return result;

		for(String value : markets.split(","))
		{
			try
			{
				result.add(UpdateMarket.valueOf(value.trim()));
			}
			catch(IllegalArgumentException e)
			{
				Logger.e(Tag, "", e, false);
			}
		}
		return result;
	}

	private String getMarketLabel(UpdateMarket market)
	{
		switch(market)
		{
			case RUSTORE:
				return "RuStore";
			case APP_GALLERY:
				return "Huawei AppGallery";
			case GOOGLE_PLAY:
			default:
				return "Google Play";
		}
	}

	/**
	 * Stops with a toast when there is no URL, and opens the install-permission settings when
	 * ApkInstaller.canInstallApk is false. The download runs on a new thread behind a progress
	 * dialog that cannot be cancelled, and the result is handled back on the UI thread.
	 */
	private void downloadAndInstallApk()
	{
		if(apkUrl.isEmpty())
		{
			Toast.makeText(activity, R.string.download_apk_error, Toast.LENGTH_LONG).show();
			return;
		}

		if(!ApkInstaller.canInstallApk(activity))
		{
			ApkInstaller.openInstallPermissionSettings(activity);
			return;
		}

		showProgress();
		new Thread(() ->
		{
			boolean isDownloaded;
			File apkFile = null;
			try
			{
				apkFile = downloadApk();
				isDownloaded = apkFile != null && apkFile.exists();
			}
			catch (Exception e)
			{
				isDownloaded = false;
				Logger.e(Tag, "", e, true);
			}

			// Copied into final locals so that the UI-thread lambda can capture them.
			final boolean downloaded = isDownloaded;
			final File downloadedApk = apkFile;
			activity.runOnUiThread(() ->
			{
				hideProgress();
				if(downloaded)
				{
					ApkInstaller.installApk(activity, downloadedApk);
					close(true);
				}
				else
				{
					Toast.makeText(activity, R.string.download_apk_error, Toast.LENGTH_LONG).show();
				}
			});
		}).start();
	}

	private File downloadApk() throws Exception
	{
		// getExternalFilesDir returns null when shared storage is unavailable, so app-internal
		// storage is used instead.
		File updatesDir = activity.getExternalFilesDir("updates");
		if(updatesDir == null)
			updatesDir = activity.getFilesDir();
		if(!updatesDir.exists())
			updatesDir.mkdirs();

		File apkFile = new File(updatesDir, getFileName(apkUrl));
		// Any earlier file with the same name is removed before writing.
		if(apkFile.exists())
			apkFile.delete();

		URL url = new URL(apkUrl);
		URLConnection connection = url.openConnection();
		connection.connect();

		// try-with-resources closes both streams, even on failure. Data is copied in 8 KB chunks
		// until read returns -1.
		try(InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(apkFile))
		{
			byte[] buffer = new byte[8192];
			int length;
			while((length = input.read(buffer)) != -1)
				output.write(buffer, 0, length);
		}

		return apkFile;
	}

	/**
	 * For example, ".../app-release.apk" gives "app-release.apk". A URL with no slash, or one
	 * ending in a slash, gives "update.apk".
	 */
	private String getFileName(String url)
	{
		int index = url.lastIndexOf("/");
		if(index >= 0 && index + 1 < url.length())
			return url.substring(index + 1);
		return "update.apk";
	}

	private void showProgress()
	{
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.progress_caption);
		progressDialog.setMessage(activity.getString(R.string.check_update));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress()
	{
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Does nothing unless saveTimestampOnClose is set. The snooze lasts 5 days (432,000,000 ms)
	 * from now and also clears the pending-display flag that the worker set.
	 */
	private void saveTimestamp()
	{
		if(!saveTimestampOnClose)
			return;

		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		e.putLong(UPDATE_PROMPT_SNOOZE_UNTIL, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(DEFAULT_UPDATE_INTERVAL_DAYS));
		e.putBoolean(UPDATE_RESULT_PENDING_DISPLAY, false);
		e.apply();
	}

	/**
	 * Whatever the argument, it cancels the update notification and dismisses the dialog if it is
	 * still showing.
	 */
	private void close(boolean shouldSaveTimestamp)
	{
		if(shouldSaveTimestamp || saveTimestampOnClose)
			saveTimestamp();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm != null)
			nm.cancel(NOTIFICATION_FOR_UPDATE);
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
