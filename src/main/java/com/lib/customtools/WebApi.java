package com.lib.customtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.lib.api.ApiDomainResolver;

import java.util.Locale;

/**
 * Addresses of the platform's server. The main platform follows the domain preference
 * ("pref_domain", as ApiDomainResolver reads it); the account scripts of a hosting account go to
 * its monitoring platform ("m_platform").
 */
public final class WebApi {

    private static final String[] SOCIAL_URLS = {"https://vk.ru/acme_company"};

    private WebApi() {
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lowercases a platform and strips a leading http or https scheme and trailing slashes, as
     * AccountAccess does.
     */
    private static String host(String platform) {
        return platform.trim().toLowerCase(Locale.ROOT).replaceFirst("^https?://", "")
                .replaceAll("/+$", "");
    }

    /** ".com" unless the user switched to ".ru". */
    public static String getDomainPreference(Context context) {
        return preferences(context).getString("pref_domain", ".com");
    }

    /** The chosen country, or the system's country until one is chosen. */
    public static String getCountryPreference(Context context) {
        return preferences(context).getString("pref_country",
                Resources.getSystem().getConfiguration().locale.getCountry());
    }

    /** Origin of the main platform, without a trailing slash. */
    public static String getHttpsDomainPath(Context context) {
        return ApiDomainResolver.forDomainPreference(getDomainPreference(context));
    }

    /** Host of the main platform. */
    public static String getDomain(Context context) {
        return host(getHttpsDomainPath(context));
    }

    /** Name of the default monitoring platform: the main platform's host. */
    public static String getMonitoringPlatformName(Context context) {
        return getDomain(context);
    }

    /** True for either host of the main platform, with or without scheme and trailing slash. */
    public static boolean equalMainDomain(String platform) {
        if (platform == null) return false;
        String host = host(platform);
        return host.equals(host(ApiDomainResolver.forDomainPreference(".com")))
                || host.equals(host(ApiDomainResolver.forDomainPreference(".ru")));
    }

    /** The stored monitoring platform, or defaultPlatform when none is stored. */
    public static String getMonitoringPlatform(Context context, String defaultPlatform) {
        String platform = preferences(context).getString("m_platform", "");
        return platform.isEmpty() ? defaultPlatform : platform;
    }

    /** The stored monitoring platform, or the main platform's host when none is stored. */
    public static String getMonitoringPlatform(Context context) {
        return getMonitoringPlatform(context, getDomain(context));
    }

    /** The monitoring platform of the given settings as an https origin. */
    public static String getHttpMonitoringPlatform(Context context, SharedPreferences settings) {
        String platform = settings.getString("m_platform", "");
        return platform.isEmpty() ? getHttpsDomainPath(context) : "https://" + host(platform);
    }

    /**
     * Origin of the account scripts: the monitoring platform of a hosting account, otherwise the
     * main platform.
     */
    public static String getHttpsApiDomainPath(Context context) {
        String platform = getMonitoringPlatform(context, "");
        return platform.isEmpty() || equalMainDomain(platform)
                ? getHttpsDomainPath(context) : "https://" + host(platform);
    }

    public static String getRttInfoPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/rttinfo.php";
    }

    public static String getParamPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/param.php";
    }

    public static String getViewDevicePhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/viewdevice.php";
    }

    public static String getViewDevicePositionPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/viewdevpos.php";
    }

    public static String getStatObjectsPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/statobjects.php";
    }

    public static String getRegAccountPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/regaccount.php";
    }

    public static String getRegAccountEndPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/regaccountend.php";
    }

    public static String getResendCodePhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/resendcode.php";
    }

    public static String getRegConfirmPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/regconfirm.php";
    }

    /** The app's update information on the main platform; test asks for the test build. */
    public static String getVersionAppPhpPath(Context context, String appName, boolean test) {
        return getHttpsDomainPath(context) + "/version.php?app=" + Uri.encode(appName)
                + "&test=" + (test ? 1 : 0);
    }

    public static String getPrivacyPolicyPath(Context context) {
        return getHttpsDomainPath(context) + "/privacy.html";
    }

    public static String getTermsPath(Context context) {
        return getHttpsDomainPath(context) + "/terms.html";
    }

    /** Terms of a kind of service, for example "paid". */
    public static String getTermsPath(Context context, String type) {
        return getHttpsDomainPath(context) + "/terms_" + type + ".html";
    }

    public static String getSupportMail(Context context) {
        return "support@" + getDomain(context);
    }

    /** Social network page by index; 0 is the community group. */
    public static String getSocialUrl(Context context, int index) {
        return SOCIAL_URLS[index];
    }

    /** "<package>/<version name> (Android <release>)". */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) version = name;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    // Reports: the data of a report template's type, trackers and period.
    public static String getReportPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/report.php";
    }

    // Tracks: a tracker's points, stops and days with data, and deleting points (act=...).
    public static String getTrackPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/track.php";
    }

    // Journal: the events of trackers in a period.
    public static String getJournalPhpPath(Context context) {
        return getHttpsApiDomainPath(context) + "/journal.php";
    }
}
