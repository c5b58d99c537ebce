package support;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.Map;

import app.res.SdkFacade;
import errors.InstallException;

/**
 * The app's side of the support SDK: the delegate the SDK calls back to start itself, to set the
 * user and to open what an attachment or link intent points at.
 */
public class AttachmentCallbacks implements SdkFacade.SdkDelegate {
    private static final AttachmentCallbacks DELEGATE = new AttachmentCallbacks();

    public static SdkFacade.SdkDelegate getDelegate() {
        return DELEGATE;
    }

    @Override
    public void startWithOptions(Application app, String key, String secret, String domain,
                                 @Nullable Map<String, Object> config) {
        startWithMap(app, key, secret, domain, config);
    }

    @Override
    public void startWithMap(Application app, String key, String secret, String domain,
                             @Nullable Map<String, Object> config) {
        try {
            SdkFacade.startLegacy(app, key, secret, domain, config);
        } catch (InstallException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setUserIdentifier(String identifier) {
        SdkFacade.setUserIdentifier(identifier);
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
