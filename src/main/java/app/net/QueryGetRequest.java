/*
 * Builds a GET by appending the session params to the URL as a query string. Null entries are
 * dropped, prepareParams adds the GET fields, and the pairs are joined with &. Headers come
 * straight from the parent's buildHeaders, with no content type, since the request carries no
 * body.
 */
package app.net;

import app.platform.PlatformServices;
import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import request.GetRequest;
import request.Header;
import request.HttpMethod;
import request.Request;
import request.Session;
import core.TaskRunner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryGetRequest extends ApiRequest {

    public QueryGetRequest(final String api, final TaskRunner taskRunner, final PlatformServices services) {
        super(api, taskRunner, services);
    }

    @Override
    public Request createRequest(final Session session) {
        final String url = buildUrl(session);
        final List<Header> headers = buildHeaders(session.getRequestId(), session);
        return new GetRequest(url, headers, 5000);
    }

    private String buildUrl(final Session session) {

        final Map<String, String> nonNullParams = RequestParams.nonNullValues(session.params);
        // The ? is added however many params remain.
        return getUrl() + "?" + encodeQuery(nonNullParams);

    }

    public final String encodeQuery(final Map<String, String> requestParams) {
        final Map<String, String> params = prepareParams(HttpMethod.GET, requestParams);
        final List<String> items = new ArrayList<String>();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            try {
                // Only the value is URL-encoded; keys go in as they are, so they must already be
                // valid in a query string.
                items.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                throw ApiException.create(e, ErrorType.UNSUPPORTED_ENCODING_EXCEPTION);
            }
        }
        return StringUtils.join("&", items);
    }

}
