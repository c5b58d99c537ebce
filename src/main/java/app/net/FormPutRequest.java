/*
 * Turns a Session into a form-encoded PUT. Null keys and values are dropped from the session
 * params. The rest go through prepareParams for the PUT method and are encoded as UTF-8 key=value
 * pairs joined with &. The body, the URL from getUrl and the parent's headers plus a form content
 * type make up the PutRequest.
 */
package app.net;

import app.platform.PlatformServices;
import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import request.Header;
import request.HttpMethod;
import request.Request;
import request.Session;
import request.PutRequest;
import core.TaskRunner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormPutRequest extends ApiRequest {

    public FormPutRequest(final String api, final TaskRunner taskRunner, final PlatformServices services) {
        super(api, taskRunner, services);
    }

    @Override
    public List<Header> buildHeaders(final String requestId, final Session session) {
        final List<Header> headers = super.buildHeaders(requestId, session);
        // Without this header the server would not be told the body is form-encoded; it is added
        // last, after the parent's headers.
        headers.add(new Header("Content-type", "application/x-www-form-urlencoded"));
        return headers;
    }

    @Override
    public Request createRequest(final Session session) {
        final String url = getUrl();
        // Filtering yields a new map, so the session's own params are not what prepareParams
        // receives.
        final Map<String, String> nonNullParams = RequestParams.nonNullValues(session.params);
        final String body = encodeBody(nonNullParams);
        final List<Header> headers = buildHeaders(session.getRequestId(), session);
        return new PutRequest(url, body, headers, 5000);
    }

    public String encodeBody(final Map<String, String> requestParams) {
        // Passing PUT rather than POST lets prepareParams shape the fields for this method.
        final Map<String, String> params = prepareParams(HttpMethod.PUT, requestParams);
        final List<String> items = new ArrayList<String>();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            try {
                // Form encoding example: key "n" with value "x=1" becomes n=x%3D1.
                items.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                throw ApiException.create(e, ErrorType.UNSUPPORTED_ENCODING_EXCEPTION);
            }
        }
        return StringUtils.join("&", items);
    }

}
