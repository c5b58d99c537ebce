/*
 * Status codes as interface fields, which Java makes public, static and final, so the interceptors
 * compare response.code against them by name. The set NON_RETRIABLE_CODES lists the 4xx codes that
 * NonRetriableInterceptor turns into final failures.
 */
package app.net;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Status code constants
public interface HttpStatus {

    Integer ZERO = 0;
    Integer ONE = 1;
    Integer TWO = 2;
    Integer THREE = 3;
    Integer FOUR = 4;
    Integer FIVE = 5;

    // 1xx
    Integer PROCESSING = 102;

    // 2xx
    Integer OK = 200;

    // 3xx
    Integer NOT_MODIFIED = 304;

    // 4xx
    Integer BAD_REQUEST = 400;
    /**
     * 401 is absent from NON_RETRIABLE_CODES; AuthErrorInterceptor maps its two token bodies
     * instead.
     */
    Integer UNAUTHORIZED = 401;
    Integer PAYMENT_REQUIRED = 402;
    Integer FORBIDDEN = 403;
    Integer NOT_FOUND = 404;
    Integer METHOD_NOT_ALLOWED = 405;
    Integer NOT_ACCEPTABLE = 406;
    /**
     * 408 is absent from NON_RETRIABLE_CODES, so NonRetriableInterceptor lets it through.
     */
    Integer REQUEST_TIMEOUT = 408;
    Integer CONFLICT = 409;
    Integer GONE = 410;
    Integer LENGTH_REQUIRED = 411;
    Integer PRECONDITION_FAILED = 412;
    Integer PAYLOAD_TOO_LARGE = 413;
    Integer URI_TOO_LONG = 414;
    Integer UNSUPPORTED_MEDIA_TYPE = 415;
    Integer RANGE_NOT_SATISFIABLE = 416;
    Integer EXPECTATION_FAILED = 417;
    /**
     * 422 is absent from NON_RETRIABLE_CODES; TimestampRetryInterceptor resends on it after
     * storing a new clock offset.
     */
    Integer UNPROCESSABLE_ENTITY = 422;
    Integer LOCKED = 423;
    Integer FAILED_DEPENDENCY = 424;
    Integer UPGRADE_REQUIRED = 426;
    Integer PRECONDITION_REQUIRED = 428;
    Integer HEADER_FIELDS_TOO_LARGE = 431;
    /**
     * 441 and 443 are outside the standard HTTP codes; AuthErrorInterceptor stores them as the
     * server status for missing and invalid auth tokens.
     */
    Integer CUSTOM_441 = 441;
    Integer CUSTOM_443 = 443;
    Integer UNAVAILABLE_FOR_LEGAL_REASONS = 451;

    // 5xx
    Integer INTERNAL_SERVER_ERROR = 500;


    // Status codes for which a request is treated as non-retriable
    Set<Integer> NON_RETRIABLE_CODES = new HashSet<Integer>(Arrays.asList(
            BAD_REQUEST,
            PAYMENT_REQUIRED,
            FORBIDDEN,
            NOT_FOUND,
            METHOD_NOT_ALLOWED,
            NOT_ACCEPTABLE,
            CONFLICT,
            GONE,
            LENGTH_REQUIRED,
            PRECONDITION_FAILED,
            PAYLOAD_TOO_LARGE,
            URI_TOO_LONG,
            UNSUPPORTED_MEDIA_TYPE,
            RANGE_NOT_SATISFIABLE,
            EXPECTATION_FAILED,
            LOCKED,
            FAILED_DEPENDENCY,
            UPGRADE_REQUIRED,
            PRECONDITION_REQUIRED,
            HEADER_FIELDS_TOO_LARGE,
            UNAVAILABLE_FOR_LEGAL_REASONS));
}
