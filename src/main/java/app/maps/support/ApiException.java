package app.maps.support;

/**
 * A failed map-service call. code is the kind (2001 network, 2002 capability, 2003 request, 2005
 * server or client), errorCode the string code the server or client gives, statusCode the HTTP
 * status (0 without one) and retryAfterMillis the Retry-After delay (-1 without one).
 */
public final class ApiException extends RuntimeException {
    public final int code;
    public final String errorCode;
    public final String detail;
    public final int statusCode;
    public final long retryAfterMillis;

    public ApiException(int code, String errorCode, String message, String detail) {
        this(code, errorCode, message, detail, 0, -1L, null);
    }

    public ApiException(int code, String errorCode, String message, String detail, int statusCode,
            long retryAfterMillis, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.errorCode = errorCode;
        this.detail = detail;
        this.statusCode = statusCode;
        this.retryAfterMillis = retryAfterMillis;
    }

    /** Network failures, a busy client, timeouts, rate limits and 5xx replies may succeed later. */
    public boolean isRetryable() {
        return code == 2001 || "CLIENT_BUSY".equals(errorCode) || statusCode == 408 || statusCode == 429
                || (statusCode >= 500 && statusCode <= 599);
    }

    /** The key is refused: a missing capability, 401 or 403. */
    public boolean isAuthFailure() {
        return code == 2002 || statusCode == 401 || statusCode == 403;
    }

    /** The dataset version the client holds is refused or gone, so it must be fetched again. */
    public boolean requiresReset() {
        return "DATASET_VERSION_DENIED".equals(errorCode) || "DATASET_VERSION_NOT_FOUND".equals(errorCode)
                || statusCode == 410;
    }

    /** Data cached under the current key or version can no longer be used. */
    public boolean invalidatesCache() {
        return isAuthFailure() || requiresReset();
    }

    /** The server refused the call for good: a 4xx other than timeout and rate limit, or 2002. */
    public boolean isFatal() {
        return code == 2002 || (statusCode >= 400 && statusCode <= 499 && statusCode != 408 && statusCode != 429);
    }
}
