/*
 * Runs one update check as WorkManager background work: it reads the check settings from the input
 * Data, asks UpdateChecker for a result, saves that result to the default SharedPreferences,
 * broadcasts completion to the app's own package, and returns the same fields as output Data.
 * Missing or unrecognised enum strings fall back to MANUAL, APK and PRODUCTION. If an exception
 * reaches doWork, it only clears IS_UPDATING and reports failure, so preferences from the previous
 * check stay as they were. The preference keys written here are shared with UpdateDialog, which
 * later clears UPDATE_RESULT_PENDING_DISPLAY.
 */
package com.lorvito.updater;

import static com.lorvito.updater.Constants.ACTION_UPDATE_CHECK_COMPLETED;
import static com.lorvito.updater.Constants.DEFAULT_UPDATE_INTERVAL_DAYS;
import static com.lorvito.updater.Constants.IS_UPDATING;
import static com.lorvito.updater.Constants.UPDATE_AVAILABLE;
import static com.lorvito.updater.Constants.UPDATE_LAST_ERROR;
import static com.lorvito.updater.Constants.UPDATE_PARAMS;
import static com.lorvito.updater.Constants.UPDATE_RESULT_PENDING_DISPLAY;
import static com.lorvito.updater.Constants.UPDATE_TIMESTAMP;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

public class CheckUpdatesWorker extends Worker
{
	private static final String Tag = "CheckUpdatesWorker";

	/**
	 * Keys for the worker's input Data. KEY_CHECK_TYPE is also reused as the extra name on the
	 * completion broadcast.
	 */
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_CHECK_TYPE = "check_type";
	public static final String KEY_UPDATE_MODE = "update_mode";
	public static final String KEY_MARKETS = "markets";
	public static final String KEY_CURRENT_VERSION_CODE = "current_version_code";
	public static final String KEY_TEST_VERSION_CODE = "test_version_code";
	public static final String KEY_UPDATE_ENVIRONMENT = "update_environment";
	public static final String KEY_INTERVAL_DAYS = "interval_days";

	public CheckUpdatesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}

	/**
	 * Returns success even when the result carries an error such as "network_unavailable", because
	 * UpdateChecker.check puts such errors in the result instead of throwing. Only an exception
	 * that escapes into this method gives failure.
	 */
	@NonNull
	@Override
	public Result doWork()
	{
		Context ctx = getApplicationContext();

		try
		{
			Data input = getInputData();
			String appName = input.getString(KEY_APP_NAME);
			UpdateCheckType checkType = parseCheckType(input.getString(KEY_CHECK_TYPE));
			UpdateMode updateMode = parseUpdateMode(input.getString(KEY_UPDATE_MODE));
			String markets = input.getString(KEY_MARKETS);
			// The default argument is evaluated before getInt runs, so the installed version code
			// is read even when the input supplies one.
			int currentVersionCode = input.getInt(KEY_CURRENT_VERSION_CODE, CustomTools.get_version_code(ctx));
			// 0 means no test override, since UpdateChecker only uses a positive value.
			int testVersionCode = input.getInt(KEY_TEST_VERSION_CODE, 0);
			UpdateEnvironment updateEnvironment = parseUpdateEnvironment(input.getString(KEY_UPDATE_ENVIRONMENT));
			// The interval only affects AUTO checks, where it sets the next check time.
			long intervalDays = input.getLong(KEY_INTERVAL_DAYS, DEFAULT_UPDATE_INTERVAL_DAYS);
			UpdateResult result = UpdateChecker.check(ctx, appName, currentVersionCode, updateMode, markets, testVersionCode, updateEnvironment);
			// The result is saved before the broadcast so that a receiver in this process reading
			// the preferences sees the new values; apply updates the in-memory copy at once.
			saveResult(ctx, result, checkType, intervalDays);

			// setPackage keeps the broadcast inside this app. Receivers get the check type name
			// and the availability flag.
			ctx.sendBroadcast(new Intent(ACTION_UPDATE_CHECK_COMPLETED)
				.setPackage(ctx.getPackageName())
				.putExtra(KEY_CHECK_TYPE, checkType.name())
				.putExtra(UPDATE_AVAILABLE, result.isUpdateAvailable()));

			// The error goes out under the literal "update_error" key, not UPDATE_LAST_ERROR, and
			// may be null.
			Data output = new Data.Builder()
				.putBoolean(UPDATE_AVAILABLE, result.isUpdateAvailable())
				.putString(UPDATE_PARAMS, result.toParamsString())
				.putString("update_error", result.getError())
				.build();

			Logger.i(Tag, result.isUpdateAvailable() ? "Update available" : "No updates", true);
			return Result.success(output);
		}
		catch(Exception e)
		{
			Logger.e(Tag, "", e, true);
			// Clearing IS_UPDATING here stops a failed check from staying marked as in progress.
			// Every other key is left untouched.
			PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(IS_UPDATING, false)
				.apply();
			return Result.failure();
		}
	}

	/**
	 * All writes go through one editor and one apply, so they land together. Storing a null error
	 * removes UPDATE_LAST_ERROR, and UPDATE_PARAMS is removed when there is no update, so stale
	 * parameters from an earlier check are not left behind.
	 */
	private void saveResult(Context ctx, UpdateResult result, UpdateCheckType checkType, long intervalDays)
	{
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		e.putBoolean(UPDATE_AVAILABLE, result.isUpdateAvailable());
		e.putString(UPDATE_LAST_ERROR, result.getError());

		if(result.isUpdateAvailable())
			e.putString(UPDATE_PARAMS, result.toParamsString());
		else
			e.remove(UPDATE_PARAMS);

		if(checkType == UpdateCheckType.AUTO)
		{
			// The value is the time of the next check, not of this one. For example, 5 days gives
			// now + 432,000,000 ms.
			e.putLong(UPDATE_TIMESTAMP, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(intervalDays));
			// Marks an available update as not yet shown. UpdateDialog resets this to false when
			// it records a snooze.
			e.putBoolean(UPDATE_RESULT_PENDING_DISPLAY, result.isUpdateAvailable());
		}

		// Only a manual check clears the in-progress flag; an AUTO check leaves it as it is.
		if(checkType == UpdateCheckType.MANUAL)
			e.putBoolean(IS_UPDATING, false);

		e.apply();
	}

	/**
	 * valueOf is case-sensitive, so "auto", an empty string or null all become MANUAL.
	 */
	private UpdateCheckType parseCheckType(String value)
	{
		if(value == null || value.isEmpty())
			return UpdateCheckType.MANUAL;

		try
		{
			return UpdateCheckType.valueOf(value);
		}
		catch(IllegalArgumentException e)
		{
			return UpdateCheckType.MANUAL;
		}
	}

	/**
	 * Null, empty or unknown names all become APK.
	 */
	private UpdateMode parseUpdateMode(String value)
	{
		if(value == null || value.isEmpty())
			return UpdateMode.APK;

		try
		{
			return UpdateMode.valueOf(value);
		}
		catch(IllegalArgumentException e)
		{
			return UpdateMode.APK;
		}
	}

	/**
	 * Catching Exception also covers the NullPointerException that valueOf throws for null, so
	 * null, empty and unknown names all become PRODUCTION.
	 */
	private UpdateEnvironment parseUpdateEnvironment(String value)
	{
		try
		{
			return UpdateEnvironment.valueOf(value);
		}
		catch(Exception e)
		{
			return UpdateEnvironment.PRODUCTION;
		}
	}
}
