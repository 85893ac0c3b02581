/*
 * Asks the server for the latest version and fills an UpdateResult with it. Failures are recorded
 * in the result's error, never thrown: "network_unavailable", "empty_response",
 * "invalid_response", or the simple class name of any exception. An update is reported only when
 * the remote version code, or a positive test override, is higher than the current one.
 */
package com.lorvito.updater;

import android.content.Context;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class UpdateChecker
{
	private static final String Tag = "UpdateChecker";

	/**
	 * Overload that checks the PRODUCTION environment.
	 */
	public static UpdateResult check(Context ctx, String appName, int currentVersionCode, UpdateMode updateMode, String markets, int testVersionCode)
	{
		return check(ctx, appName, currentVersionCode, updateMode, markets, testVersionCode, UpdateEnvironment.PRODUCTION);
	}

	public static UpdateResult check(Context ctx, String appName, int currentVersionCode, UpdateMode updateMode, String markets, int testVersionCode, UpdateEnvironment updateEnvironment)
	{
		UpdateResult result = new UpdateResult();
		result.setUpdateMode(updateMode);
		result.setMarkets(markets);

		try
		{
			if(!CustomTools.haveNetworkConnection(ctx, appName))
			{
				result.setError("network_unavailable");
				return result;
			}

			String urlVersionApp = WebApi.getVersionAppPhpPath(ctx, appName, updateEnvironment == UpdateEnvironment.TEST);
			String resultApp = HttpTools.HttpsGetRequest(urlVersionApp, WebApi.getUserAgent(ctx));
			if(resultApp == null || resultApp.isEmpty())
			{
				result.setError("empty_response");
				return result;
			}

			Logger.i(Tag, resultApp, false);
			// Response: versionName|apkUrl|apkSize|versionCode
			String[] parts = resultApp.split("\\|");
			if(parts.length != 4)
			{
				result.setError("invalid_response");
				return result;
			}

			// A non-numeric code throws here; the outer catch records "NumberFormatException".
			int siteVersionCode = Integer.parseInt(parts[3]);
			// A positive test code replaces the server's code. For example, test 50 with server 42
			// compares 50.
			int actualVersionCode = testVersionCode > 0 ? testVersionCode : siteVersionCode;
			// An equal or lower version returns with no update and no error.
			if(actualVersionCode <= currentVersionCode)
				return result;

			result.setUpdateAvailable(true);
			result.setVersionName(parts[0]);
			result.setVersionCode(actualVersionCode);
			result.setApkUrl(parts[1]);
			try
			{
				// A size that does not parse becomes 0, and the update is still reported.
				result.setApkSize(Long.parseLong(parts[2]));
			}
			catch(NumberFormatException nfe)
			{
				result.setApkSize(0);
			}
		}
		catch(Exception e)
		{
			result.setError(e.getClass().getSimpleName());
			Logger.e(Tag, "", e, true);
		}
		return result;
	}
}
