package com.app.rtt.profile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The profile's data, shared by ProfileActivity's pages: the account summary, the notification
 * channels, the two-factor sign-in, the password, the friends, and the account's country and
 * currency (which Activity_Main changes too). Every request runs on its own thread with the
 * stored login and password, and its answer comes back through a LiveData. The account's calls
 * are acts of param.php ([{"result":1000,...}]); the country calls go to country.php.
 */
public class ProfileViewModel extends AndroidViewModel {

    private final String Tag = "ProfileViewModel";

    /** A two-factor answer: action 1 status, 2 off, 3 key mode, 4 password mode, 5 on, -1 no network. */
    public static class Auth2Result {
        private final int action;
        private final String result;

        public Auth2Result(int action, String result) {
            this.action = action;
            this.result = result;
        }

        public int getAction() {
            return action;
        }

        public String getResult() {
            return result;
        }
    }

    /** The answer to a channel change: its action (setemail, checkphone, ...) and result code. */
    public static class ChannelResult {
        private final String action;
        private final int result;

        public ChannelResult(String action, int result) {
            this.action = action;
            this.result = result;
        }

        public String getAction() {
            return action;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * The notification channels and the messenger bots' statuses (0 the bot waits for the code,
     * 1 connected). result is 1000 when loaded, -1 when no answer came, else the error code.
     */
    public static class Channels {
        private final int result;
        private final JSONObject data;

        public Channels(int result, JSONObject data) {
            this.result = result;
            this.data = data == null ? new JSONObject() : data;
        }

        public int getResult() {
            return result;
        }

        public String getEmail() {
            return data.optString("email");
        }

        public String getPhone() {
            return data.optString("phone");
        }

        public String getTelegram() {
            return data.optString("telegram");
        }

        public String getViber() {
            return data.optString("viber");
        }

        public String getVk() {
            return data.optString("vk");
        }

        public String getMax() {
            return data.optString("max");
        }

        public int getTelegramStatus() {
            return data.optInt("telegram_status");
        }

        public int getMaxStatus() {
            return data.optInt("max_status");
        }

        public int getViberStatus() {
            return data.optInt("viber_status");
        }

        public int getVkStatus() {
            return data.optInt("vk_status");
        }
    }

    private final MutableLiveData<Boolean> progress = new MutableLiveData<>();
    private MutableLiveData<Connection.Account> account;
    private MutableLiveData<Channels> channels;
    private final MutableLiveData<ChannelResult> channelResult = new MutableLiveData<>();
    private final MutableLiveData<String> passwordResult = new MutableLiveData<>();
    private MutableLiveData<Auth2Result> auth2Result;
    private MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> friends;
    private final MutableLiveData<Integer> friendResult = new MutableLiveData<>();
    private final MutableLiveData<List<Country>> countryList = new MutableLiveData<>();
    private final MutableLiveData<Connection.Account> checkBalanceResult = new MutableLiveData<>();
    private final MutableLiveData<Connection.Account> updateCountryResult = new MutableLiveData<>();
    // Set from the setphone answer before its result is posted: 1 the next code SMS is paid,
    // 2 this one was paid.
    private volatile int paidSmsStatus = 0;

    public ProfileViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Boolean> getProgress() {
        return progress;
    }

    /** Loads the summary, channels, two-factor status and friends again (after a change of account). */
    public void reloadAllData() {
        loadAccount();
        loadChannels();
        getAuth2Status();
        loadFriends();
    }

    /** The account answer (tariff, balance, country); loaded when first asked for. */
    public MutableLiveData<Connection.Account> getAccount() {
        if (account == null) {
            account = new MutableLiveData<>();
            loadAccount();
        }
        return account;
    }

    private void loadAccount() {
        if (account == null)
            account = new MutableLiveData<>();
        if (!signedIn()) {
            account.setValue(null);
            return;
        }
        Connection.TaskAccountInfoThread thread = new Connection.TaskAccountInfoThread(getApplication());
        thread.delegate = answer -> account.setValue(parseAccount(answer));
        thread.setParams(login(), password(), Connection.getCurrentLocale(getApplication())).start();
    }

    public MutableLiveData<Channels> getChannels() {
        if (channels == null) {
            channels = new MutableLiveData<>();
            loadChannels();
        }
        return channels;
    }

    public void loadChannels() {
        if (channels == null)
            channels = new MutableLiveData<>();
        request("getchannels", null, answer -> {
            JSONObject data = first(answer);
            channels.postValue(new Channels(data == null ? -1 : data.optInt("result", -1), data));
        });
    }

    public MutableLiveData<ChannelResult> getChannelResult() {
        return channelResult;
    }

    /**
     * Sends a channel's new value with its action: setemail, setphone (an SMS code goes to the
     * number), checkphone (the value is that code), settelegram, setmax, setviber, setvk (a blank
     * value removes the channel). After a change the channels are loaded again.
     */
    public void setChannel(String value, String action) {
        Map<String, String> params = new HashMap<>();
        params.put("value", value.trim());
        request(action, params, answer -> {
            JSONObject data = first(answer);
            int result = data == null ? -1 : data.optInt("result", -1);
            if (action.equals("setphone"))
                paidSmsStatus = data == null ? 0 : data.optInt("paidsms");
            channelResult.postValue(new ChannelResult(action, result));
            if (result == 1000)
                loadChannels();
        });
    }

    public int getPaidSmsStatus() {
        return paidSmsStatus;
    }

    /** The text of a channel answer's code. */
    public static String getChannelError(Context context, int result) {
        switch (result) {
            case -1:
                return context.getString(R.string.model_param_load_error);
            case 1003:
                return context.getString(R.string.incorrect_format_error);
            case 1005:
                return context.getString(R.string.channel_code_error);
            default:
                return Connection.getTparamError(context, result);
        }
    }

    public MutableLiveData<String> getPasswordResult() {
        return passwordResult;
    }

    /** Changes the account's password; the answer goes to getPasswordResult as it came ("" when none). */
    public void setNewPassword(String oldPassword, String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("username", login());
        params.put("passmd", CustomTools.getMD5String(oldPassword));
        params.put("passwd", newPassword);
        request("setpassword", params, answer -> passwordResult.postValue(answer == null ? "" : answer));
    }

    /** The two-factor answers: [{"result":1000,"ga":"<base32 key or empty>","gatype":0|1|2}]. */
    public MutableLiveData<Auth2Result> getAuth2Result() {
        if (auth2Result == null) {
            auth2Result = new MutableLiveData<>();
            getAuth2Status();
        }
        return auth2Result;
    }

    public void getAuth2Status() {
        auth2("getauth2", 1, null);
    }

    public void disableAuth2() {
        auth2("disableauth2", 2, null);
    }

    /** Sign-in asks for the authenticator's code. */
    public void setAuth2KeyMode() {
        auth2("setauth2mode", 3, "1");
    }

    /** Sign-in asks for the password and then the authenticator's code. */
    public void setAuth2PassMode() {
        auth2("setauth2mode", 4, "2");
    }

    public void enableAuth2() {
        auth2("enableauth2", 5, null);
    }

    private void auth2(String act, int action, String gatype) {
        if (auth2Result == null)
            auth2Result = new MutableLiveData<>();
        Map<String, String> params = new HashMap<>();
        if (gatype != null)
            params.put("gatype", gatype);
        request(act, params, answer -> auth2Result.postValue(
                answer == null ? new Auth2Result(-1, "") : new Auth2Result(action, answer)));
    }

    /** The account's friends; loaded when first asked for. null when they could not be loaded. */
    public MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> getFriends() {
        if (friends == null) {
            friends = new MutableLiveData<>();
            loadFriends();
        }
        return friends;
    }

    public void loadFriends() {
        if (friends == null)
            friends = new MutableLiveData<>();
        request("getfriends", null, answer -> friends.postValue(parseUsers(answer)));
    }

    /** The result code of the last removal of a friend (-1 no answer). */
    public MutableLiveData<Integer> getFriendResult() {
        return friendResult;
    }

    /** Ends the friendship with a user; the list is loaded again afterwards. */
    public void deleteFriend(String name) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        request("delfriend", params, answer -> {
            JSONObject data = first(answer);
            friendResult.postValue(data == null ? -1 : data.optInt("result", -1));
            loadFriends();
        });
    }

    /** [{"result":1000},[{"name","friend"}...]] → the users, visible meaning "is a friend"; null when refused. */
    static ArrayList<TrackerFriendFragment.Friend> parseUsers(String answer) {
        JSONObject data = first(answer);
        if (data == null || data.optInt("result") != 1000)
            return null;
        ArrayList<TrackerFriendFragment.Friend> list = new ArrayList<>();
        try {
            JSONArray users = new JSONArray(answer).getJSONArray(1);
            for (int i = 0; i < users.length(); i++)
                list.add(new TrackerFriendFragment.Friend(users.getJSONObject(i).getString("name"),
                        users.getJSONObject(i).optInt("friend", 1) == 1));
        } catch (JSONException e) {
            return null;
        }
        return list;
    }

    public MutableLiveData<List<Country>> getCountryList() {
        return countryList;
    }

    /** Loads the platform's country list (kept a day); runs on the caller's thread. */
    public void getCountry() {
        String answer = Country.getCountry(getApplication(), Connection.getCurrentLocale(getApplication()), false);
        List<Country> list = answer == null ? null : Country.getAllCountryFromJson(answer);
        countryList.postValue(list == null ? new ArrayList<>() : list);
    }

    public MutableLiveData<Connection.Account> getCheckBalanceResult() {
        return checkBalanceResult;
    }

    public MutableLiveData<Connection.Account> getUpdateCountryResult() {
        return updateCountryResult;
    }

    /** The balance (getBalance, getVlt) that the account would have in country's currency vlt. */
    public void checkBalance(String country, String vlt, boolean hosting) {
        country("check", country, vlt, hosting, checkBalanceResult);
    }

    /** Moves the account to the country and its balance to the currency vlt. */
    public void updateCountry(String country, String vlt, boolean hosting) {
        country("set", country, vlt, hosting, updateCountryResult);
    }

    /** A hosting account's country is kept by its monitoring platform, any other's by the main one. */
    private void country(String act, String country, String vlt, boolean hosting, MutableLiveData<Connection.Account> target) {
        Context context = getApplication();
        new Thread(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("act", act);
            params.put("username", login());
            params.put("passmd", CustomTools.getMD5String(password()));
            params.put("country", country);
            params.put("vlt", vlt);
            String origin = hosting ? WebApi.getHttpsApiDomainPath(context) : WebApi.getHttpsDomainPath(context);
            target.postValue(parseAccount(HttpTools.get_https_post_response(context, origin + "/country.php", params)));
        }).start();
    }

    private static Connection.Account parseAccount(String answer) {
        Connection.Account result = null;
        try {
            result = new Gson().fromJson(answer, Connection.Account.class);
        } catch (RuntimeException e) {
            Logger.e("ProfileViewModel", "Not an account answer: " + answer, e, false);
        }
        if (result == null) {
            result = new Connection.Account();
            result.setResult(-1);
        }
        return result;
    }

    private interface Answer {
        void take(String answer);
    }

    /** Posts an act of param.php with the stored login and password; answer null when none came. */
    private void request(String act, Map<String, String> fields, Answer callback) {
        Context context = getApplication();
        String login = login();
        String password = password();
        new Thread(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("username", login);
            params.put("passmd", CustomTools.getMD5String(password));
            params.put("lang", Connection.getCurrentLocale(context));
            if (fields != null)
                params.putAll(fields);
            params.put("act", act);
            String answer = login.isEmpty() ? null
                    : HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
            Logger.v(Tag, act + ": " + (act.contains("auth2") && answer != null ? answer.length() + " chars" : answer), false);
            if (answer != null && answer.isEmpty())
                answer = null;
            callback.take(answer);
        }).start();
    }

    private static JSONObject first(String answer) {
        if (answer == null)
            return null;
        try {
            return new JSONArray(answer).getJSONObject(0);
        } catch (JSONException e) {
            return null;
        }
    }

    private boolean signedIn() {
        return !login().isEmpty();
    }

    private String login() {
        return preferences().getString("pref_lgt_login", "");
    }

    private String password() {
        return preferences().getString("pref_lgt_passwd", "");
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }
}
