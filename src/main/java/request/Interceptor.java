/*
 * Takes a request and returns the response produced for it.
 */
package request;

public interface Interceptor {
    public Response intercept(Request request);
}
