/*
 * Maps an application name to an update mode: the names md, rtt and lgta, in any letter case, give
 * STORE, and every other name, including null, gives APK.
 */
package com.lorvito.updater;

/**
 * Определяет способ обновления по имени приложения.
 * Поддерживает короткие суффиксы (md/rtt/ertt/lgta/hmd/hrtt).
 */
public class UpdateModeResolver {

    public static UpdateMode resolve(String appName) {
        if (appName == null) return UpdateMode.APK;
        String normalized = appName.toLowerCase();
        switch (normalized) {
            case "md":
            case "rtt":
            case "lgta":
                return UpdateMode.STORE;
            // hmd, hrtt and ertt return APK, the same result as the default branch.
            case "hmd":
            case "hrtt":
            case "ertt":
                return UpdateMode.APK;
            default:
                return UpdateMode.APK;
        }
    }
}
