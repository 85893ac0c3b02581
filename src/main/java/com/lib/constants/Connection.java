package com.lib.constants;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The account requests of the platform's scripts (login, account info, tracker check, server
 * check), the app language, the phone's identifiers and the texts of the scripts' result codes.
 * Every thread hands its raw answer, or null when none came, to its delegate on the main thread.
 */
public class Connection {
    private static final String Tag = "Connection";

    // Language codes by "pref_language": 1 - en, 2 - ru, 3 - es, 4 - et
    private static final String[] LANGUAGES = {"en", "ru", "es", "et"};

    /**
     * The account-info answer of rttinfo.php, read by Gson: result 1000 means the fields are
     * filled; any other result is an error code.
     */
    public static class Account {
        private int result;
        private String apppass = "";
        private double balance;
        private double tarcost;
        private double tarpay;
        private int tarid;
        private String tarname = "";
        private String vlt = "";
        private String country = "";
        private int pincode;

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public String getApppass() {
            return apppass;
        }

        public void setApppass(String apppass) {
            this.apppass = apppass;
        }

        public double getBalance() {
            return balance;
        }

        public double getTarcost() {
            return tarcost;
        }

        public double getTarpay() {
            return tarpay;
        }

        public int getTarid() {
            return tarid;
        }

        public String getTarname() {
            return tarname;
        }

        public String getVlt() {
            return vlt;
        }

        public String getCountry() {
            return country;
        }

        /** True when the account is entered with an access code instead of its password. */
        public boolean isPinEnabled() {
            return pincode != 0;
        }
    }

    private static void deliver(CheckLoginTaskComplete delegate, String answer) {
        if (delegate != null)
            new Handler(Looper.getMainLooper()).post(() -> delegate.checkLoginProcessFinish(answer));
    }

    private static String param(String[] params, int index) {
        return params.length > index && params[index] != null ? params[index] : "";
    }

    private static String passmd(String password) {
        return password.isEmpty() ? "" : CustomTools.getMD5String(password);
    }

    private static String post(Context context, String script, Map<String, String> fields) {
        return HttpTools.get_https_post_response(context,
                WebApi.getHttpsApiDomainPath(context) + script, fields);
    }

    /**
     * Requests the account info. Params: login, password, language and, optionally, the phone's
     * identifier.
     */
    public static class TaskAccountInfoThread extends Thread {
        public CheckLoginTaskComplete delegate;
        private final Context context;
        private String[] params = new String[0];

        public TaskAccountInfoThread(Context context) {
            this.context = context.getApplicationContext();
        }

        public TaskAccountInfoThread setParams(String... params) {
            this.params = params;
            return this;
        }

        @Override
        public void run() {
            Map<String, String> fields = new HashMap<>();
            fields.put("username", param(params, 0));
            fields.put("passmd", passmd(param(params, 1)));
            fields.put("lang", param(params, 2));
            fields.put("imei", param(params, 3));
            String answer = HttpTools.get_https_post_response(context, WebApi.getRttInfoPhpPath(context), fields);
            Logger.v(Tag, "Account info answer: " + answer, false);
            deliver(delegate, answer);
        }
    }

    /**
     * Checks a login and password. The answer is "1000|<monitoring platform>" when accepted,
     * otherwise a result code (1002 rejected, 1005 second factor needed, ...). With checkImei the
     * stored phone identifier is sent too, so the server can refuse a phone of another account;
     * answer is the code of the second factor.
     */
    public static class TaskLoginConfirmThread extends Thread {
        public CheckLoginTaskComplete delegate;
        private final Context context;
        private final boolean checkImei;
        private final String answer;
        private String login = "";
        private String password = "";

        public TaskLoginConfirmThread(Context context) {
            this(context, false, "");
        }

        public TaskLoginConfirmThread(Context context, boolean checkImei) {
            this(context, checkImei, "");
        }

        public TaskLoginConfirmThread(Context context, boolean checkImei, String answer) {
            this.context = context.getApplicationContext();
            this.checkImei = checkImei;
            this.answer = answer == null ? "" : answer;
        }

        public TaskLoginConfirmThread setParams(String login, String password) {
            this.login = login;
            this.password = password;
            return this;
        }

        @Override
        public void run() {
            Map<String, String> fields = new HashMap<>();
            fields.put("username", login);
            fields.put("passmd", passmd(password));
            if (!answer.isEmpty())
                fields.put("code", answer);
            String imei = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_imei", "");
            if (checkImei && !imei.isEmpty())
                fields.put("imei", imei);
            String result = post(context, "/login.php", fields);
            Logger.v(Tag, "Login answer: " + result, false);
            deliver(delegate, result);
        }
    }

    /**
     * Checks or adds a tracker. Params: login, password, imei, version and action ("check" asks
     * whether the imei is free: [{"result":1104}]). The answer reaches the delegate only while the
     * activity is alive.
     */
    public static class TaskAddDeviceThread extends Thread {
        public CheckLoginTaskComplete delegate;
        private final Context context;
        private final Activity activity;
        private String[] params = new String[0];

        public TaskAddDeviceThread(Context context, Activity activity) {
            this.context = context.getApplicationContext();
            this.activity = activity;
        }

        public TaskAddDeviceThread setParams(String... params) {
            this.params = params;
            return this;
        }

        @Override
        public void run() {
            Map<String, String> fields = new HashMap<>();
            fields.put("username", param(params, 0));
            fields.put("passmd", passmd(param(params, 1)));
            fields.put("imei", param(params, 2));
            fields.put("v", param(params, 3));
            fields.put("act", param(params, 4));
            String answer = post(context, "/adddevice.php", fields);
            Logger.v(Tag, "Add device answer: " + answer, false);
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && delegate != null)
                    delegate.checkLoginProcessFinish(answer);
            });
        }
    }

    /**
     * Asks whether a monitoring server exists (answer "1000") and tells the user the outcome.
     * Params: the server's name, and optionally a login and password on it.
     */
    public static class TaskConfirmServerThread extends Thread {
        private final Activity activity;
        private String server = "", login = "", password = "";

        public TaskConfirmServerThread(Activity activity) {
            this.activity = activity;
        }

        public TaskConfirmServerThread setParams(String server, String login, String password) {
            this.server = server.trim();
            this.login = login;
            this.password = password;
            return this;
        }

        @Override
        public void run() {
            Map<String, String> fields = new HashMap<>();
            fields.put("hostname", server);
            fields.put("username", login);
            fields.put("passmd", passmd(password));
            String answer = post(activity, "/checkserver.php", fields);
            Logger.i(Tag, "Server " + server + " check answer: " + answer, false);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (answer == null || answer.trim().isEmpty())
                    CustomTools.ShowToast(activity, activity.getString(R.string.server_answ_empty));
                else if (answer.trim().equals("1000"))
                    CustomTools.ShowToast(activity, activity.getString(R.string.server_confirm_ok, server));
                else
                    CustomTools.ShowToast(activity, activity.getString(R.string.server_confirm_fail, server));
            });
        }
    }

    private static int getLanguageType(Context context) {
        try {
            int type = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_language", ""));
            if (type >= 1 && type <= LANGUAGES.length) return type;
        } catch (NumberFormatException ignored) {
        }
        // Until a language is chosen, the system's language if the app has it, else English.
        String system = Resources.getSystem().getConfiguration().locale.getLanguage();
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(system)) return i + 1;
        }
        return 1;
    }

    /** The app language's code ("en", "ru", "es" or "et"), as the scripts take it in "lang". */
    public static String getCurrentLocale(Context context) {
        return LANGUAGES[getLanguageType(context) - 1];
    }

    /**
     * Applies the app language to the context's resources and returns its "pref_language" number
     * (1 - en, 2 - ru, 3 - es, 4 - et).
     */
    @SuppressWarnings("deprecation")
    public static int initLocale(Context context) {
        int type = getLanguageType(context);
        Locale locale = new Locale(LANGUAGES[type - 1]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return type;
    }

    /** The phone's IMEI, or "" when it can't be read (no permission, Android 10 and later). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException | UnsupportedOperationException e) {
            Logger.w(Tag, "IMEI unavailable: " + e.getMessage(), false);
            return "";
        }
    }

    /** The app's identifier of this phone (Android ID). */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static String other(Context context, String code) {
        if (code == null || code.trim().isEmpty())
            return context.getString(R.string.server_answ_empty);
        return context.getString(R.string.server_answ_other, code.trim());
    }

    /** Text of a login.php (or rttinfo.php) answer other than 1000. */
    public static String TranslateConfirmLoginCode(Context context, String code) {
        String c = code == null ? "" : code.trim();
        if (c.equals("1001")) return context.getString(R.string.answ_fields_missing);
        if (c.equals("1002")) return context.getString(R.string.login_confirm_answ_1002);
        if (c.equals("1003")) return context.getString(R.string.login_confirm_answ_1003);
        if (c.equals("1004")) return context.getString(R.string.login_confirm_answ_1004);
        if (c.equals("1005")) return context.getString(R.string.login_confirm_answ_1005);
        if (c.equals("1103")) return context.getString(R.string.login_confirm_answ_1103);
        if (c.equals("1105")) return context.getString(R.string.login_confirm_answ_1105);
        return other(context, c);
    }

    /** Text of a regaccount.php answer other than 1000. */
    public static String TranslateRegistrationCode(Context context, String code) {
        String c = code == null ? "" : code.trim();
        if (c.equals("1001")) return context.getString(R.string.answ_fields_missing);
        if (c.equals("1002")) return context.getString(R.string.reg_account_answ_1002);
        if (c.equals("1003")) return context.getString(R.string.reg_account_answ_1003);
        return other(context, c);
    }

    /** Text of a regaccountend.php (confirmation code) answer other than 1000. */
    public static String TranslateConfirmCode(Context context, String code) {
        String c = code == null ? "" : code.trim();
        if (c.equals("1001")) return context.getString(R.string.reg_code_answ_1001);
        if (c.equals("1002")) return context.getString(R.string.reg_code_answ_1002);
        if (c.equals("1003")) return context.getString(R.string.reg_code_answ_1003);
        return other(context, c);
    }

    /** Text of a regconfirm.php answer other than 1000 (not confirmed) and 1001 (confirmed). */
    public static String TranslateCheckCodeConfirmation(Context context, String code) {
        String c = code == null ? "" : code.trim();
        if (c.equals("1002")) return context.getString(R.string.login_confirm_answ_1002);
        return other(context, c);
    }

    /** Text of an error result of param.php, restore.php and the other account scripts. */
    public static String getTparamError(Context context, int code) {
        switch (code) {
            case 1001:
            case 1003:
                return context.getString(R.string.answ_fields_missing);
            case 1002:
                return context.getString(R.string.login_confirm_answ_1002);
            case 1004:
                return context.getString(R.string.login_confirm_answ_1004);
            case 1006:
                return context.getString(R.string.tparam_answ_1006);
            case 1007:
                return context.getString(R.string.tparam_answ_1007);
            case 1008:
                return context.getString(R.string.tparam_answ_1008);
            case 1010:
                return context.getString(R.string.tparam_answ_1010);
            case 1036:
                return context.getString(R.string.tparam_answ_1036);
            default:
                return other(context, String.valueOf(code));
        }
    }
}
