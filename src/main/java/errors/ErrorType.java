package errors;

/**
 * Kinds of SDK network and API failures; interceptors set the server status code they saw.
 */
public enum ErrorType implements ErrorCode {
    AUTH_TOKEN_NOT_PROVIDED,
    INVALID_AUTH_TOKEN,
    CONTENT_UNCHANGED,
    CONVERSATION_ARCHIVED,
    CONVERSATION_REOPEN_EXPIRED,
    CSAT_EXPIRED,
    ENTITY_TOO_LARGE_RETRIES_EXHAUSTED,
    TIMESTAMP_CORRECTION_RETRIES_EXHAUSTED,
    NON_RETRIABLE,
    UNHANDLED_STATUS_CODE,
    UNSUPPORTED_ENCODING_EXCEPTION,
    USER_NOT_FOUND,
    USER_PRE_CONDITION_FAILED,
    NETWORK_FAILURE,
    GENERIC;

    public int serverStatusCode;
}
