package app.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.platform.PlatformServices;
import core.TaskRunner;
import errors.ApiException;
import errors.ErrorType;
import request.Header;
import request.HttpMethod;
import request.Request;
import request.Response;
import request.Session;
import util.StringUtils;

/**
 * A call to one SDK endpoint: builds the request from the session's parameters, signs the
 * parameters with the app key and sends it through the platform's HTTP client.
 */
public abstract class ApiRequest implements Interceptor {
    public final String api;
    public final TaskRunner taskRunner;
    public final PlatformServices services;

    public ApiRequest(String api, TaskRunner taskRunner, PlatformServices services) {
        this.api = api;
        this.taskRunner = taskRunner;
        this.services = services;
    }

    public abstract Request createRequest(Session session);

    @Override
    public Response intercept(Session session) {
        return services.createHttpClient().intercept(createRequest(session));
    }

    public String getUrl() {
        // The host comes from the stored "domain" preference and is read on every call, so a
        // changed domain applies to the next request. With no domain stored, the host part is left
        // empty.
        return UrlConfig.protocol + services.getPreferences().getString("domain", "") + api;
    }

    public List<Header> buildHeaders(String requestId, Session session) {
        List<Header> headers = new ArrayList<>();
        headers.add(new Header("Accept", "application/json"));
        headers.add(new Header("Accept-Language", taskRunner.getLocale().toLanguageTag()));
        headers.add(new Header("X-HS-V", services.getClientVersion()));
        headers.add(new Header("X-HS-Request-ID", requestId));
        // Session headers go after the fixed ones. A header with the same name is added again, not
        // replaced.
        Map<String, String> extra = session.getHeaders();
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                headers.add(new Header(e.getKey(), e.getValue()));
            }
        }
        return headers;
    }

    /**
     * The parameters plus platform-id, uri and timestamp, signed as "signature" with the app key.
     */
    public Map<String, String> prepareParams(HttpMethod method, Map<String, String> params) {
        // Works on a copy, so the caller's map never gets the added keys.
        Map<String, String> result = new HashMap<>(params);
        result.put("platform-id", services.getAppId());
        result.put("uri", api);
        // platform-id, uri and timestamp are added before signing, so the signature covers them
        // too.
        result.put("timestamp", RequestParams.timestamp(services.getSessionConfig()));
        // The signature is put in only after sign() has run, so it is never part of the signed
        // text.
        result.put("signature", sign(method, result));
        return result;
    }

    public final String sign(HttpMethod method, Map<String, String> params) {
        List<String> items = new ArrayList<>();
        items.add(method.name());
        // The TreeMap sorts by key, so the signature does not depend on HashMap order. Example:
        // GET with {b=2, a=1} signs "GET&a=1&b=2".
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            items.add(e.getKey() + "=" + e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(services.getAppKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(StringUtils.join("&", items).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure while signing, such as the algorithm or key being rejected, becomes a
            // GENERIC ApiException.
            throw ApiException.create(e, ErrorType.GENERIC);
        }
    }
}
