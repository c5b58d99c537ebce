package task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;

import app.net.AuthErrorInterceptor;
import app.net.FormPostRequest;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.RequestParams;
import app.net.StatusCodeInterceptor;
import app.net.TimestampRetryInterceptor;
import app.platform.PlatformServices;
import app.res.Credentials;
import app.res.SdkComponent;
import core.TaskRunner;
import errors.ApiException;
import migration.MigrationRunner;
import request.Header;
import request.Response;
import request.Session;
import util.StringUtils;

/**
 * Logs a user in: makes it the SDK's current user and identifies it with the server
 * (POST /profiles/), which answers the user's profile id; the profile id is kept under the
 * user's install key.
 */
public class CredentialsProcessor {
    public final SdkComponent component;
    public final TaskRunner core;
    public final PlatformServices platform;

    public CredentialsProcessor(SdkComponent component, TaskRunner core, PlatformServices platform) {
        this.component = component;
        this.core = core;
        this.platform = platform;
    }

    /** Logs in the user of the credentials; false when they are not valid or the server refused. */
    public boolean process(Credentials credentials) {
        // Id and secret must both be non-empty; otherwise nothing is stored, set or sent.
        if (credentials == null || StringUtils.isEmpty(credentials.getId()) || StringUtils.isEmpty(credentials.getSecret())) {
            return false;
        }
        // A user already stored under this id is reused, so logging in again adds no second
        // record.
        Syncable user = platform.getTraceRepository().findTrace(credentials.getId(), null);
        if (user == null) {
            user = new Syncable(null, credentials.getId(), platform.getDeviceInfo().getDeviceId(), null, credentials.getAlias());
            user = platform.getTraceRepository().addTrace(user);
        }
        user.userAuthToken = credentials.getSecret();
        user.name = credentials.getAlias();
        user.anonymous = false;
        // Secret, alias and the non-anonymous flag are stored before the user becomes current and
        // is identified.
        platform.getTraceRepository().saveTrace(user);
        core.getTaskManager().setCurrentUser(user);
        boolean identified = identify(user, credentials.getScope());
        // The user's legacy profile, if the device holds one, moves to the logged-in user.
        new MigrationRunner(platform, core, user, null).scheduleMigration();
        // Only the identify result decides the return; migration is scheduled even when identify
        // failed.
        return identified;
    }

    /** Identifies the current user again. */
    public void refresh() {
        Syncable user = core.getTaskManager().getCurrentTask().user;
        // Anonymous users are never identified with the server.
        if (!user.isTransient()) {
            identify(user, null);
        }
    }

    /** Whether the current user is logged in and identified. */
    public boolean isReady() {
        Syncable user = core.getTaskManager().getCurrentTask().user;
        return !user.isTransient() && user.getStatus() == TaskStatus.COMPLETED;
    }

    private boolean identify(Syncable user, String scope) {
        // Interceptors wrap from the inside out: the form POST runs innermost and the status-code
        // check outermost.
        Interceptor pipeline = new StatusCodeInterceptor(new AuthErrorInterceptor(new TimestampRetryInterceptor(
                new NonRetriableInterceptor(new FormPostRequest("/profiles/", core, platform)), platform)));
        HashMap<String, String> params = RequestParams.userParams(user);
        params.put("name", user.name);
        // Scope is null on refresh; the map keeps the key with a null value.
        params.put("scope", scope);
        // This status reaches the store only through the finally block, after the request has
        // ended.
        user.status = TaskStatus.IN_PROGRESS;
        try {
            Response response = pipeline.intercept(new Session(params));
            String profileId = new JSONObject(response.body).getString("profile_id");
            // The user id becomes the install key, so the profile id is stored under it.
            user.installKey = user.userId;
            platform.getProfileSource().deliverProfiles(Collections.singletonList(new Header(user.installKey, profileId)));
            user.status = TaskStatus.COMPLETED;
            return true;
        } catch (ApiException | JSONException e) {
            user.status = TaskStatus.FAILED;
            return false;
        } finally {
            // Runs on every exit, so the stored status matches the outcome: COMPLETED or FAILED.
            platform.getTraceRepository().saveTrace(user);
        }
    }
}
