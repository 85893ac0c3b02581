/*
 * Carries either a success value or a failure kind with an ApiError, together with the HTTP
 * status. Only success() produces Kind.SUCCESS; both error factories refuse it, so isSuccess is
 * true exactly when the result came from success(). Failures built from code and message always
 * get an ApiError, even when both are null.
 */
package com.lib.api;

/** Immutable API result. */
public final class ApiResult<T> {

    public enum Kind {
        SUCCESS,
        SERVER_ERROR,
        HTTP_ERROR,
        NETWORK_ERROR,
        PROTOCOL_ERROR
    }

    private final Kind kind;
    private final T value;
    private final ApiError error;
    /**
     * For results built by ApiClient, 0 marks a network failure where no status was received.
     */
    private final int httpStatus;

    private ApiResult(Kind kind, T value, ApiError error, int httpStatus) {
        this.kind = kind;
        this.value = value;
        this.error = error;
        this.httpStatus = httpStatus;
    }

    public static <T> ApiResult<T> success(T value, int httpStatus) {
        return new ApiResult<>(Kind.SUCCESS, value, null, httpStatus);
    }

    public static <T> ApiResult<T> error(Kind kind, String code, String message, int httpStatus) {
        if (kind == Kind.SUCCESS) throw new IllegalArgumentException("Use success() for success");
        return error(kind, new ApiError(code, message), httpStatus);
    }

    public static <T> ApiResult<T> error(Kind kind, ApiError error, int httpStatus) {
        if (kind == Kind.SUCCESS) throw new IllegalArgumentException("Use success() for success");
        return new ApiResult<>(kind, null, error, httpStatus);
    }

    public Kind getKind() { return kind; }
    public T getValue() { return value; }
    public ApiError getError() { return error; }
    /**
     * Null-safe shortcuts; a failure created with a null ApiError returns null here.
     */
    public String getCode() { return error == null ? null : error.getCode(); }
    public String getMessage() { return error == null ? null : error.getMessage(); }
    public int getHttpStatus() { return httpStatus; }
    public boolean isSuccess() { return kind == Kind.SUCCESS; }
}
