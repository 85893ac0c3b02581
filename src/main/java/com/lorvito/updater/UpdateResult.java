/*
 * Holds the outcome of an update check and converts it to and from a pipe-separated string. Every
 * string setter turns null into an empty string and setUpdateMode turns null into APK, so these
 * getters never return null. toParamsString writes six fields in a fixed order, and
 * fromParamsString reads them back by position.
 */
package com.lorvito.updater;

/**
 * Результат проверки обновлений.
 */
public class UpdateResult {
    private boolean updateAvailable;
    private String versionName = "";
    private String apkUrl = "";
    private long apkSize;
    private int versionCode;
    private UpdateMode updateMode = UpdateMode.APK;
    private String markets = "";
    private String error = "";

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName == null ? "" : versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl == null ? "" : apkUrl;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode == null ? UpdateMode.APK : updateMode;
    }

    public String getMarkets() {
        return markets;
    }

    public void setMarkets(String markets) {
        this.markets = markets == null ? "" : markets;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error == null ? "" : error;
    }

    /**
     * The field order is versionName, apkUrl, apkSize, versionCode, mode name, markets, and
     * fromParamsString depends on it. A '|' inside any text field would shift the positions on
     * parsing.
     */
    public String toParamsString() {
        return versionName + "|" + apkUrl + "|" + apkSize + "|" + versionCode + "|" + updateMode.name() + "|" + markets;
    }

    public static UpdateResult fromParamsString(String params) {
        UpdateResult result = new UpdateResult();
        // Null or empty input returns a default result with updateAvailable false.
        if (params == null || params.isEmpty()) return result;
        // Java's split drops trailing empty strings, so "1.0|u|10|5|STORE|" gives five parts and
        // markets stays "".
        String[] parts = params.split("\\|");
        // With fewer than four parts, every field keeps its default.
        if (parts.length >= 4) {
            result.setVersionName(parts[0]);
            result.setApkUrl(parts[1]);
            try {
                // A size or code that will not parse falls back to 0 instead of failing the whole
                // parse.
                result.setApkSize(Long.parseLong(parts[2]));
            } catch (NumberFormatException e) {
                result.setApkSize(0);
            }
            try {
                result.setVersionCode(Integer.parseInt(parts[3]));
            } catch (NumberFormatException e) {
                result.setVersionCode(0);
            }
            if (parts.length > 4) {
                try {
                    // valueOf needs the exact constant name, so a misspelled or lower-case mode
                    // falls back to APK.
                    result.setUpdateMode(UpdateMode.valueOf(parts[4]));
                } catch (IllegalArgumentException e) {
                    result.setUpdateMode(UpdateMode.APK);
                }
            }
            if (parts.length > 5) {
                result.setMarkets(parts[5]);
            }
            // Availability depends only on the version code: "2.0|u|10|0" parses with
            // updateAvailable false.
            result.setUpdateAvailable(result.getVersionCode() > 0);
        }
        return result;
    }
}
