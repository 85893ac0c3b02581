/*
 * Maps the reply code of a request for a new registration code to an outcome carrying the string
 * resource to show, and updates the count of successful sends.
 */
package com.app.lgtregistration;

enum RegistrationResendResponse {
    SUCCESS(R.string.registration_confirm_new_code_answ_1000),
    INVALID_CREDENTIALS(R.string.registration_confirm_new_code_answ_1001),
    INVALID_CHARACTERS(R.string.registration_confirm_new_code_answ_1002),
    MISSING_FIELDS(R.string.registration_confirm_new_code_answ_1003),
    FAILURE(R.string.registration_resend_failed);

    /**
     * String resource shown to the user for this outcome.
     */
    final int messageResource;

    RegistrationResendResponse(int messageResource) {
        this.messageResource = messageResource;
    }

    /**
     * Trims the code before matching; for example " 1002 " gives INVALID_CHARACTERS, while null or
     * any unknown code gives FAILURE.
     */
    static RegistrationResendResponse from(String value) {
        if (value == null) {
            return FAILURE;
        }
        switch (value.trim()) {
            case "1000":
                return SUCCESS;
            case "1001":
                return INVALID_CREDENTIALS;
            case "1002":
                return INVALID_CHARACTERS;
            case "1003":
                return MISSING_FIELDS;
            default:
                return FAILURE;
        }
    }

    /**
     * Only SUCCESS increments the count, so a total of 2 becomes 3 on success and stays 2
     * otherwise.
     */
    int successfulCountAfter(int totalSend) {
        return this == SUCCESS ? totalSend + 1 : totalSend;
    }
}
