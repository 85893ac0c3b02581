/*
 * Checks account-info JSON responses and caches successful ones in SharedPreferences per login,
 * together with the request scope and an MD5 hash of the password. parse is the single gate: save,
 * read and callers rely on it to reject malformed input and to treat only result 1000 as a full
 * account. save writes an entry after a request, and read returns it only while login, password
 * hash and scope still match. snapshot and isCurrent capture settings at request start so a caller
 * can later tell whether they changed.
 */
package com.app.lgtlogin;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.io.IOException;
import java.io.StringReader;

final class AccountInfoCache {
	private AccountInfoCache() {}

	/**
	 * Returns null for blank, malformed or trailing-content JSON, a non-object root, or a result
	 * that is not all digits. For example "result":"1000" and "result":1000 both pass, while
	 * 1000.5 or -1 fail. A digit string too long for int makes parseInt throw, which the catch
	 * below turns into null.
	 */
	static Connection.Account parse(String json) {
		if (json == null || json.trim().isEmpty()) return null;
		try {
			JsonReader reader = new JsonReader(new StringReader(json));
			reader.setLenient(false);
			JsonElement rootElement = new Gson().getAdapter(JsonElement.class).read(reader);
			if (reader.peek() != JsonToken.END_DOCUMENT || !rootElement.isJsonObject()) return null;
			JsonObject root = rootElement.getAsJsonObject();
			JsonElement resultElement = root.get("result");
			if (resultElement == null || !resultElement.isJsonPrimitive()
					|| !resultElement.getAsString().matches("[0-9]+")) return null;
			int result = Integer.parseInt(resultElement.getAsString());
			// Any other numeric result yields an Account carrying only that code, so callers must
			// check getResult before using other fields.
			if (result != 1000) {
				Connection.Account error = new Connection.Account();
				error.setResult(result);
				return error;
			}
			JsonElement appPassElement = root.get("apppass");
			// A present, non-null apppass must be a string or a number; an object, array or
			// boolean rejects the whole response.
			if (appPassElement != null && !appPassElement.isJsonNull()
					&& (!appPassElement.isJsonPrimitive() || appPassElement.getAsJsonPrimitive().isBoolean())) return null;
			Connection.Account account = new Gson().fromJson(root, Connection.Account.class);
			// A missing or null apppass becomes an empty string, so getApppass is never null for a
			// parsed success.
			if (appPassElement == null || appPassElement.isJsonNull()) account.setApppass("");
			return account;
		} catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	/**
	 * Writes nothing and returns false unless the caller confirms the credentials are the stored
	 * ones and the response parses with result 1000.
	 */
	static boolean save(SharedPreferences prefs, String login, String password, String scope, String json, boolean credentialsAreStored) {
		Connection.Account account = parse(json);
		if (!credentialsAreStored || account == null || account.getResult() != 1000) return false;

		// Reparsing tells whether apppass was sent at all; parse has already accepted this JSON as
		// an object.
		JsonObject root = new JsonParser().parse(json).getAsJsonObject();
		SharedPreferences.Editor editor = prefs.edit()
				.putString("last_req_" + login, json)
				.putString("account_cache_scope_" + login, scope)
				.putString("account_cache_password_" + login, CustomTools.getMD5String(password));
		JsonElement remoteAppPass = root.get("apppass");
		// The shared apppass key is overwritten only by a non-empty remote value, so an empty or
		// absent one keeps the previous entry.
		if (remoteAppPass != null && !remoteAppPass.isJsonNull() && !remoteAppPass.getAsString().isEmpty()) {
			editor.putString("apppass", account.getApppass());
		}
		editor.apply();
		return true;
	}

	static Connection.Account read(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (AccountAccess.isRejected(context)) return null;
		return read(prefs, prefs.getString("pref_lgt_login", ""), prefs.getString("pref_lgt_passwd", ""), scope(context));
	}

	static Connection.Account read(SharedPreferences prefs, String login, String password, String scope) {
		if (login.isEmpty() || password.isEmpty()) return null;
		String storedScope = prefs.getString("account_cache_scope_" + login, "");
		String storedPasswordHash = prefs.getString("account_cache_password_" + login, "");
		// An empty stored scope or hash skips its check, so entries saved without them are still
		// accepted; a non-empty mismatch invalidates the cache.
		if ((!storedScope.isEmpty() && !storedScope.equals(scope))
				|| (!storedPasswordHash.isEmpty() && !storedPasswordHash.equals(CustomTools.getMD5String(password)))) {
			return null;
		}
		Connection.Account account = parse(prefs.getString("last_req_" + login, ""));
		return account != null && account.getResult() == 1000 ? account : null;
	}

	static String scope(Context context) {
		// Joining platform and endpoint with a newline means a change to either one invalidates
		// cached entries.
		return AccountAccess.platform(context) + "\n" + WebApi.getRttInfoPhpPath(context);
	}

	static AccountRequestSnapshot snapshot(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return new AccountRequestSnapshot(prefs.getString("pref_lgt_login", ""), prefs.getString("pref_lgt_passwd", ""),
				AccountAccess.platform(context), WebApi.getRttInfoPhpPath(context));
	}

	/**
	 * True only when login, password, platform and endpoint all equal the values captured in the
	 * snapshot.
	 */
	static boolean isCurrent(Context context, AccountRequestSnapshot snapshot) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return snapshot.isCurrent(prefs.getString("pref_lgt_login", ""), prefs.getString("pref_lgt_passwd", ""),
				AccountAccess.platform(context), WebApi.getRttInfoPhpPath(context));
	}
}
