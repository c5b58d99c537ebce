package remote;

import app.net.AuthErrorInterceptor;
import app.net.FormPostRequest;
import app.net.NonRetriableInterceptor;
import app.net.RequestParams;
import app.net.StatusCodeInterceptor;
import app.platform.PlatformServices;
import core.TaskRunner;
import errors.ApiException;
import model.TokenResponse;
import org.json.JSONException;
import org.json.JSONObject;
import request.Response;
import request.Session;
import task.Syncable;

import java.util.Map;

/**
 * Exchanges an account's stored sync token for a new auth token.
 */
public class TokenFetcher {
    public final PlatformServices platform;
    public final TaskRunner session;
    public final Syncable account;

    public TokenFetcher(PlatformServices platform, TaskRunner session, Syncable account) {
        this.platform = platform;
        this.session = session;
        this.account = account;
    }

    public TokenResponse fetch(String syncToken) {
        Map<String, String> params = RequestParams.userParams(account);
        // Put after the user params, so it replaces any sync_token among them.
        params.put("sync_token", syncToken);
        // Wrapped outermost to innermost: StatusCodeInterceptor, AuthErrorInterceptor,
        // NonRetriableInterceptor, then the POST.
        Response response = new StatusCodeInterceptor(new AuthErrorInterceptor(new NonRetriableInterceptor(
                new FormPostRequest("/sync-token/", session, platform)))).intercept(new Session(params));
        try {
            JSONObject json = new JSONObject(response.body);
            // A missing token throws; missing data becomes "[]", so the history sync gets an empty
            // list.
            return new TokenResponse(json.getString("token"), json.optString("data", "[]"));
        } catch (JSONException e) {
            throw ApiException.wrap(e);
        }
    }
}
