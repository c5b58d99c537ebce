package app.net;

import request.Response;
import request.Session;

// Request/response interceptor chain
public interface Interceptor
{
    // Intercepts and may modify the request and/or response, proceeding as necessary
    Response intercept(Session session);
}
