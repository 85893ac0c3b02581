/*
 * Stateless helpers: mapping a server reply onto a credentials outcome, and testing whether a
 * timestamp lies inside the notice window.
 */
package com.app.lgtlogin;

public final class AccountAccessRules {

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, seven days.
     */
    public static final long NOTICE_DURATION_MS = 7L * 24 * 60 * 60 * 1000;

    private AccountAccessRules() {
    }

    /**
     * Input is trimmed first. "1000" alone, or followed by a non-alphanumeric character plus more
     * text, is ACCEPTED: "1000:x" accepts, while "10001" and "1000:" fall through to
     * TEMPORARY_ERROR, as do null and unlisted codes.
     */
    public static CredentialsResult credentialsResult(String response) {
        if (response == null)
            return CredentialsResult.TEMPORARY_ERROR;
        String result = response.trim();
        if ("1000".equals(result) || (result.length() > 5
                && result.startsWith("1000")
                && !Character.isLetterOrDigit(result.charAt(4))))
            return CredentialsResult.ACCEPTED;
        if ("1002".equals(result))
            return CredentialsResult.REJECTED;
        if ("1005".equals(result))
            return CredentialsResult.SECOND_FACTOR;
        if ("1001".equals(result) || "1003".equals(result) || "1004".equals(result)
                || "1103".equals(result) || "1105".equals(result))
            return CredentialsResult.OTHER;
        return CredentialsResult.TEMPORARY_ERROR;
    }

    /**
     * Zero or negative means nothing recorded; a time in the future is not recent; exactly
     * NOTICE_DURATION_MS later is already outside.
     */
    public static boolean isRecent(long deletedAt, long currentTime) {
        return deletedAt > 0
                && currentTime >= deletedAt
                && currentTime - deletedAt < NOTICE_DURATION_MS;
    }

    public enum CredentialsResult {
        ACCEPTED,
        REJECTED,
        SECOND_FACTOR,
        OTHER,
        TEMPORARY_ERROR
    }
}
