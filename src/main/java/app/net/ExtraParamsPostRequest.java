/*
 * Builds a form-encoded POST like FormPostRequest, but merges a map of extra parameters, given at
 * construction, into every body. createRequest filters the session params, encodeBody lays the
 * extra params over them and hands the result to prepareParams, then each key and value is
 * URL-encoded as UTF-8 and the pairs are joined with &.
 */
package app.net;

import app.platform.PlatformServices;
import util.StringUtils;
import errors.ApiException;
import errors.ErrorType;
import request.Header;
import request.HttpMethod;
import request.PostRequest;
import request.Request;
import request.Session;
import core.TaskRunner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtraParamsPostRequest extends FormPostRequest {

    /**
     * Merged after the session values, so an extra key wins; e.g. session {a=1} with extra
     * {a=null} ends as a null entry that the second filter drops, leaving no a at all.
     */
    public Map<String,String> extraParams;

    public ExtraParamsPostRequest(final String api, final TaskRunner taskRunner, final PlatformServices services, final Map<String,String> extraParams) {
        super(api,taskRunner,services);
        this.extraParams = extraParams;
    }

    @Override
    public Request createRequest(final Session session) {
        final String url = getUrl();
        // Filtering null values here produces a new map, so the putAll in encodeBody does not
        // change session.params.
        final Map<String, String> nonNullParams = RequestParams.nonNullValues(session.params);
        final String body = encodeBody(nonNullParams);
        final List<Header> headers = buildHeaders(session.getRequestId(), session);
        return new PostRequest(url, body, headers, 5000);
    }

    @Override
    public String encodeBody(final Map<String, String> requestParams) {
        // putAll writes into the argument, so a map passed straight to encodeBody gains the extra
        // params.
        requestParams.putAll(this.extraParams);

        // Null values are dropped, then prepareParams adds and signs the POST parameters as the
        // parent class does.
        final Map<String, String> params = prepareParams(HttpMethod.POST, RequestParams.nonNullValues(requestParams));
        final List<String> items = new ArrayList<String>();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            try {
                // Both key and value are encoded, unlike QueryGetRequest, which leaves keys raw.
                items.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                throw ApiException.create(e, ErrorType.UNSUPPORTED_ENCODING_EXCEPTION);
            }
        }
        return StringUtils.join("&", items);
    }


}
