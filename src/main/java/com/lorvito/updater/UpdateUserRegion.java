/*
 * Immutable region context that decides whether the RuStore option may be offered. Each factory
 * fixes the guest flag and whether the country should count as confirmed. The constructor trims
 * the account id, trims and lowercases the country, and drops the confirmation when the country
 * ends up empty. isRuStoreAllowed is true only for a confirmed country equal to "ru".
 */
package com.lorvito.updater;

import java.util.Locale;

/**
 * Проверенный контекст пользователя/гостя для показа кнопки RuStore.
 */
public final class UpdateUserRegion {

    private final boolean guest;
    private final String accountId;
    private final String countryCode;
    private final boolean countryConfirmed;

    private UpdateUserRegion(boolean guest, String accountId, String countryCode, boolean countryConfirmed) {
        this.guest = guest;
        this.accountId = accountId == null ? "" : accountId.trim();
        this.countryCode = normalizeCountryCode(countryCode);
        // For example, guest("  ") normalizes the country to "", so countryConfirmed is false even
        // though the factory passed true.
        this.countryConfirmed = countryConfirmed && !this.countryCode.isEmpty();
    }

    public static UpdateUserRegion guest(String observedCountryCode) {
        // A guest's observed country is treated as confirmed, and the guest has no account id.
        return new UpdateUserRegion(true, "", observedCountryCode, true);
    }

    public static UpdateUserRegion authenticated(String confirmedCountryCode) {
        return new UpdateUserRegion(false, "", confirmedCountryCode, true);
    }

    public static UpdateUserRegion authenticated(String accountId, String confirmedCountryCode) {
        return new UpdateUserRegion(false, accountId, confirmedCountryCode, true);
    }

    public static UpdateUserRegion authenticatedUnknown() {
        return authenticatedUnknown("");
    }

    public static UpdateUserRegion authenticatedUnknown(String accountId) {
        // The country is never confirmed here, so isRuStoreAllowed is false for any account.
        return new UpdateUserRegion(false, accountId, "", false);
    }

    public boolean isGuest() {
        return guest;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isCountryConfirmed() {
        return countryConfirmed;
    }

    public boolean isRuStoreAllowed() {
        // " RU " passes because the constructor has already normalized it to "ru".
        return countryConfirmed && "ru".equals(countryCode);
    }

    private static String normalizeCountryCode(String countryCode) {
        if (countryCode == null) return "";
        // Locale.ROOT makes the lowercasing independent of the device locale.
        return countryCode.trim().toLowerCase(Locale.ROOT);
    }
}
