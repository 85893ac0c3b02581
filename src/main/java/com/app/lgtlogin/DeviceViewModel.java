/*
 * Holds the LiveData that device-setup screens observe and runs the server requests that feed it,
 * each on a background thread or task. Registration, test-tracker lookup, payment activation and
 * country loading post raw or parsed server responses. Account and balance loads also drop
 * outdated results. Each of those calls increments a volatile generation counter and takes an
 * AccountRequestSnapshot, and its callback publishes only while its generation is still the latest
 * and the settings are unchanged. onCleared bumps both counters so callbacks still in flight do
 * nothing.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewModel extends AndroidViewModel {
	/**
	 * Values of DeviceState.result from getTrackerState. OK means the stored IMEI is a test device
	 * on the account. EPSENT means it was not found or is not a test device. FAIL means the
	 * request or its response failed.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAIL = 2;
	public static final int RESULT_EPSENT = 3;
	/**
	 * Same value that checkImei publishes when there is no network.
	 */
	public static final String NO_INTERNER_REQUEST = "1";
	/**
	 * Preference key under which loadCountries stores the raw country response.
	 */
	public static final String COUNTRY_LIST = "country_list";

	private final String Tag = this.getClass().getName();

	private final MutableLiveData<AddDeviceResult> addDeviceResult = new MutableLiveData<>();
	private final MutableLiveData<DeviceState> testTrackerState = new MutableLiveData<>();
	private final MutableLiveData<String> payData = new MutableLiveData<>();
	private final MutableLiveData<String> balances = new MutableLiveData<>();
	/**
	 * Only stored and returned here; nothing in this class acts on it.
	 */
	private boolean needStart = false;
	private MutableLiveData<Boolean> reloadFragmentsData = new MutableLiveData<>();
	private MutableLiveData<Connection.Account> accountData = new MutableLiveData<>();
	private final MutableLiveData<Intent> recevierAction = new MutableLiveData<>();
	private final MutableLiveData<Boolean> validImeiState = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mapVisible = new MutableLiveData<>();
	private final MutableLiveData<ArrayList<Country>> countryList = new MutableLiveData<>();
	private final MutableLiveData<Integer> countryLoadResult = new MutableLiveData<>();
	/**
	 * Incremented at the start of each account request and in onCleared; a callback whose captured
	 * value differs has been superseded. It is volatile so the value is visible to whichever
	 * thread evaluates the staleness lambda.
	 */
	private volatile long accountRequestGeneration;
	private volatile long balanceRequestGeneration;
	private final MutableLiveData<String> checkImei = new MutableLiveData<>();

	public static class AddDeviceResult {
		private String imei;
		private int testDevice;
		private String result;

		public AddDeviceResult(String imei, int testDevice, String result) {
			this.imei = imei;
			this.testDevice = testDevice;
			this.result = result;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public int getTestDevice() {
			return testDevice;
		}

		public void setTestDevice(int testDevice) {
			this.testDevice = testDevice;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}
	}

	public DeviceViewModel(Application application) {
		super(application);
	}

	public MutableLiveData<AddDeviceResult> getAddDeviceResult() {
		return addDeviceResult;
	}

	public MutableLiveData<DeviceState> getTestTrackerState() {
		return testTrackerState;
	}

	public MutableLiveData<String> getPayData() {
		return payData;
	}

	public void setNeedStart(boolean state) {
		needStart = state;
	}

	public boolean isNeedStart() {
		return needStart;
	}

	/**
	 * Runs addTracker on a new thread with a fixed model code of 262 and conType as the tracker
	 * name. It then posts the IMEI, the test flag and the raw response together.
	 */
	public void regDevice(Context context, String login, String pass, String imei, String conType, int testDevice, int serverId) {
		new Thread(() -> {
			Logger.i(Tag, "Save tracker task started", true);
			String result = addTracker(context, login, pass, imei, 262, conType, testDevice, serverId);
			Logger.i(Tag, "Save tracker task result: " + result, true);
			addDeviceResult.postValue(new AddDeviceResult(imei, testDevice, result));
		}).start();
	}

	public MutableLiveData<String> getBalances() {
		return balances;
	}

	// Регистрация трекера
	// login - имя пользователя
	// password - пароль (в открытом виде)
	// model - код типа устройства
	// name - имя регистрируемого трекера
	// server_id - id сервера
	// Если доступ к учетной записи отклонен, возвращается "1006"
	public static String addTracker(Context context, String login, String passwd, String imei, int model, String name, int testDevice, int serverId) {
		String result;
		// Checked before the request is built, so a rejected account never contacts the server.
		if(AccountAccess.isRejected(context, login, passwd)) return "1006";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String passHash = CustomTools.getMD5String(passwd);
		Map<String, String> params = new HashMap<>();
		params.put("username", login);
		params.put("passmd", passHash);
		params.put("v", "2");
		params.put("act", "tracker_add");
		params.put("imei", imei);
		params.put("model", String.valueOf(model));
		params.put("name", name);
		params.put("testdevice", String.valueOf(testDevice));
		params.put("server_id", String.valueOf(serverId));
		// The raw server response is returned unparsed; interpreting it is left to observers of
		// addDeviceResult.
		result = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
		return result;
	}

	public MutableLiveData<Boolean> getReloadFragmentsData() {
		return reloadFragmentsData;
	}

	public void reloadFragments() {
		// postValue lets this be called from any thread; several quick calls may merge into one
		// delivery.
		reloadFragmentsData.postValue(true);
	}

	public static class DeviceState {
		public int result;
		public boolean isTest;

		public DeviceState(int result, boolean isTest) {
			this.result = result;
			this.isTest = isTest;
		}
	}

	public void getTrackerState() {
		new Thread(() -> {
			Logger.v(Tag, "Get devices list from server", false);
			int result = RESULT_FAIL;
			boolean isTest = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
			String jsStrRes = getDevicesList(getApplication().getApplicationContext());
			if (jsStrRes != null && jsStrRes.length() != 0) {
				JSONArray deviceList = null;
				try {
					JSONObject trackerData = new JSONObject(jsStrRes);
					String res = trackerData.getString("result");
					// A "001" result is reported as absent, while any result other than "001" or
					// "ok" leaves RESULT_FAIL.
					if (res.equals("001")) {
						result = RESULT_EPSENT;
					}
					if (res.equalsIgnoreCase("ok")) {
						deviceList = trackerData.getJSONArray("Data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (deviceList != null) {
					// Reported as absent unless the current device is found as a test device
					result = RESULT_EPSENT;
					try {
						for (int i = 0; i < deviceList.length(); i++) {
							JSONObject obj = deviceList.getJSONObject(i);
							if (obj != null) {
								if (!obj.isNull("imei")) {
									String imei = obj.getString("imei");
									// Matching uses the IMEI saved in preferences rather than a
									// parameter, so that IMEI must be stored before this runs.
									if (imei.equals(prefs.getString("pref_imei", ""))) {
										Logger.v(Tag, "Device " + imei + " was found.", false);
										if (!obj.isNull("testdev")) {
											String isTestDevice = obj.getString("testdev");
											if (isTestDevice != null && isTestDevice.length() != 0) {
												try {
													int testDevice = Integer.parseInt(isTestDevice);
													// A matching device whose testdev is not 1 is
													// skipped and the scan continues, so the result
													// stays EPSENT unless a later entry matches.
													if (testDevice == 1) {
														isTest = true;
														long testDeviceDate = prefs.getLong("test_tracker_created", 0);
														// The creation time is recorded only once; a stored
														// non-zero value is never overwritten by later
														// lookups.
														if (testDeviceDate == 0) {
															Logger.v(Tag, "Test date value is 0. Set from request for device.", false);
															if (!obj.isNull("dt")) {
																String dt = obj.getString("dt");
																// The format carries no time zone, so dt is read in
																// the device's default zone before being stored as
																// epoch milliseconds.
																SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
																try {
																	long milles = format.parse(dt).getTime();
																	prefs.edit().putLong("test_tracker_created", milles).commit();
																	Logger.v(Tag, "Test date set to " + milles, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}
														}
														result = RESULT_OK;
														break;
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Posted on every path, including after JSON errors, so observers always get a state
			// for each call.
			testTrackerState.postValue(new DeviceState(result, isTest));

		}).start();
	}

	// Список устройств
	// на входе: username, passmd (пароль зашифрованный по md5)
	private static String getDevicesList(Context context) {
		// Reads the stored login and password itself, so the request reflects the current
		// preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String login = prefs.getString("pref_lgt_login", "");
		String passHash = CustomTools.getMD5String(prefs.getString("pref_lgt_passwd", ""));
		Map<String, String> params = new HashMap<>();
		params.put("username", login);
		params.put("passmd", passHash);
		params.put("v", "3");
		params.put("app", "mda");
		return HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params);
	}

	public void setPaymentTracker(Context context) {
		new Thread(() -> {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Uses the stored IMEI and the current locale, and posts the raw response to payData
			// without interpreting it.
			String result = setPayTracker(context, prefs.getString("pref_imei", ""), Connection.getCurrentLocale(context));
			payData.postValue(result);
		}).start();
	}

	/*
	Активация подключения платежа для трекера
	на входе: username, passmd, lang (текущая локаль устройства), imei
	*/
	public static String setPayTracker(Context context, String imei, String locale) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String login = prefs.getString("pref_lgt_login", "");
		String passHash = CustomTools.getMD5String(prefs.getString("pref_lgt_passwd", ""));
		Map<String, String> params = new HashMap<>();
		params.put("username", login);
		params.put("passmd", passHash);
		params.put("v", "1");
		params.put("act", "tracker_enable");
		params.put("imei", imei);
		params.put("notfree", "1");
		params.put("lang", locale);
		// Uses the stored credentials, with the password hashed by MD5 like the other requests.
		return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
	}

	/*
	Проверка баланса пользователя
	На входе: логин, пароль, текущая локаль устройства, imei
	 */
	public void loadAccountBalance(String login, String passwd) {
		Context context = getApplication().getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
		// Incrementing before the network check means even an offline call invalidates any earlier
		// balance request still running.
		long generation = ++balanceRequestGeneration;
		// The snapshot is taken now so the callback can tell whether login, password, platform or
		// endpoint changed while waiting.
		AccountRequestSnapshot requestSnapshot = AccountInfoCache.snapshot(context);
		if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
			Connection.TaskAccountInfoThread accountThread = new AccountInfoAccessTask(context,
					() -> generation == balanceRequestGeneration);
			accountThread.delegate = result -> {
				// A newer balance call or onCleared changed the counter, so this response is
				// dropped without touching balances.
				if (generation != balanceRequestGeneration) return;
				Connection.Account account = AccountInfoCache.parse(result);
				// Publishes the raw JSON only for an unchanged, non-rejected account with result
				// 1000; every other outcome publishes an empty string, the same value used when
				// offline.
				String current = AccountInfoCache.isCurrent(context, requestSnapshot)
						&& !AccountAccess.isRejected(context) && account != null
						&& account.getResult() == 1000 ? result : "";
				// setValue must run on the main thread, so this delegate relies on being called
				// there.
				balances.setValue(current);
			};
			// Same parameter order that loadAccount uses for the same task type.
			final String params[] = new String[]{
					login,
					passwd,
					Connection.getCurrentLocale(context),
					prefs.getString("pref_imei", "")
			};
			accountThread.setParams(params);
			accountThread.start();
		} else {
			balances.setValue("");
		}
	}

	public MutableLiveData<Connection.Account> getAccountData() {
		return accountData;
	}

	/**
	 * Unlike loadAccountBalance there is no network check here; the task is started regardless.
	 */
	public void loadAccount(String login, String password) {
		final String params[] = new String[]{
				login,
				password,
				Connection.getCurrentLocale(getApplication().getApplicationContext()),
				PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getString("pref_imei", "")};
		Context context = getApplication().getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
		AccountRequestSnapshot requestSnapshot = AccountInfoCache.snapshot(context);
		long generation = ++accountRequestGeneration;
		Connection.TaskAccountInfoThread accountThread = new AccountInfoAccessTask(context,
				() -> generation == accountRequestGeneration);
		accountThread.delegate = result -> {
			if (generation != accountRequestGeneration) return;
			// If settings changed during the request, null is published and nothing is cached, so
			// the response is never stored under a different login or scope.
			if (!AccountInfoCache.isCurrent(context, requestSnapshot)) {
				accountData.setValue(null);
				return;
			}
			Connection.Account requestResult = AccountInfoCache.parse(result);
			// save stores the response only if it parsed with result 1000 and the login and
			// password given here match the ones stored when the request began.
			AccountInfoCache.save(prefs, login, password, AccountInfoCache.scope(context), result,
					requestSnapshot.usesStoredCredentials(login, password));
			// Published even when save skipped it, so observers may get null for malformed input
			// or an Account carrying only an error result.
			accountData.setValue(requestResult);
		};
		accountThread.setParams(params);
		accountThread.start();
	}

	@Override
	protected void onCleared() {
		// Bumping both counters makes pending callbacks fail their generation checks and return
		// early.
		accountRequestGeneration++;
		balanceRequestGeneration++;
		super.onCleared();
	}

	public MutableLiveData<Intent> getRecevierAction() {
		return recevierAction;
	}

	public MutableLiveData<Boolean> getValidImeiState() {
		return validImeiState;
	}

	public MutableLiveData<Boolean> getMapVisible() {
		return mapVisible;
	}

	public MutableLiveData<ArrayList<Country>> getCountryList() {
		return countryList;
	}

	public void loadCountries(boolean forceRefresh) {
		new Thread(() -> {
			String responce = Country.getCountry(getApplication().getApplicationContext(), Connection.getCurrentLocale(getApplication().getApplicationContext()), forceRefresh);
			Logger.d(Tag, "Get country list request result: "+responce, false);
			int result = Country.getRequestResult(responce);
			// Only result 1000 updates the list and caches the response; any other code goes to
			// countryLoadResult and countryList keeps its previous value.
			if(result == 1000){
				ArrayList<Country> countryList = Country.getAllCountryFromJson(responce);
				String currentCountry = Country.getCurrentCountry(responce);
				if(countryList != null) {
					// Marks the first country whose code equals the server's current country; none
					// is marked when that code is empty or unmatched.
					if (currentCountry != null && !currentCountry.isEmpty()) {
						for (Country country : countryList) {
							if (country.getCode().equals(currentCountry)) {
								country.setCurrent(true);
								break;
							}
						}
					}
					this.countryList.postValue(countryList);
					// The cache time is written only when a list was built. The raw response below
					// is stored for every 1000 result, even one whose list is null.
					PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit().putLong("country_cache_time", System.currentTimeMillis()).commit();
					Logger.v(Tag, "Load currency from server completed. Result: " + result + " size: " + countryList.size(), false);
				}else{
					Logger.v(Tag, "Load currency from server completed. Result: " + result + " List is null", false);
				}
				PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit().putString(COUNTRY_LIST, responce).commit();
			}else{
				Logger.v(Tag, "Load currency from server completed. Result: " + result, false);
				countryLoadResult.postValue(result);
			}
		}).start();
	}

	public MutableLiveData<Integer> getCountryLoadResult() {
		return countryLoadResult;
	}

	public MutableLiveData<String> getCheckImei() {
		return checkImei;
	}

	/**
	 * A non-empty addResult is published directly without any request; an empty one triggers a
	 * server check of the IMEI.
	 */
	public void checkImei(Activity activity, String imei, String addResult) {
		if (addResult.length() == 0) {
			if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
				Connection.TaskAddDeviceThread addDeviceThread = new Connection.TaskAddDeviceThread(activity, activity);
				addDeviceThread.delegate = result -> checkImei.setValue(result);
				// With an empty IMEI no task is started and nothing is published, so observers of
				// checkImei see no change.
				if (!imei.equals("")) {
					final String params[] = new String[]{
							PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getString("pref_lgt_login", ""),
							PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getString("pref_lgt_passwd", ""),
							imei,
							"1",
							"check"
					};
					addDeviceThread.setParams(params);
					addDeviceThread.start();
				}
			} else {
				// Publishes the same value as NO_INTERNER_REQUEST when there is no network.
				checkImei.setValue("1");
			}
		} else {
			checkImei.setValue(addResult);
		}
	}
}
