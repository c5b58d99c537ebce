/*
 * The three HTTP methods that the request classes can carry.
 */
package request;

public enum HttpMethod {
    POST,
    GET,
    PUT
}
