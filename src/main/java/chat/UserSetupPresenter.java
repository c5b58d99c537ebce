package chat;

import app.res.DefaultSdkComponent;
import core.Task;
import observable.BooleanValue;
import task.CredentialsProcessor;
import setup.SetupCallback;

/**
 * Drives the user set-up screen: without a network it shows the offline error; while the current
 * (logged-in) user is not yet identified with the server it shows progress and has the user
 * identified; once set up, the screen opens the conversation, and when it cannot be, the screens close.
 */
public class UserSetupPresenter {
    public final SetupCallback callback;
    public final DefaultSdkComponent sdk;
    public final BooleanValue progressState = new BooleanValue(false);
    public final BooleanValue progressDescriptionState = new BooleanValue(false);
    public final BooleanValue offlineErrorState = new BooleanValue(false);
    /**
     * Volatile so a write in stop is seen by the result callback that start posts, whichever
     * thread runs it.
     */
    private volatile boolean stopped;

    public UserSetupPresenter(SetupCallback callback, DefaultSdkComponent sdk) {
        this.callback = callback;
        this.sdk = sdk;
    }

    public BooleanValue getProgressState() {
        return progressState;
    }

    public BooleanValue getProgressDescriptionState() {
        return progressDescriptionState;
    }

    public BooleanValue getOfflineErrorState() {
        return offlineErrorState;
    }

    public void open() {
        // Cleared on every open, so a presenter reopened after stop delivers results again.
        stopped = false;
        refresh();
    }

    public void refresh() {
        boolean online = sdk.component.platform.isConnected();
        offlineErrorState.setValue(!online);
        // Offline: both progress flags go false, leaving only the offline error shown.
        if (!online) {
            progressState.setValue(false);
            progressDescriptionState.setValue(false);
        } else if (isSetUp()) {
            callback.open();
        } else {
            progressState.setValue(true);
            progressDescriptionState.setValue(true);
            // Only asks the screen to start; the identification itself runs in start.
            callback.onStartRequested();
        }
    }

    /** Identifies the current user on the core's worker, then opens the conversation or closes. */
    public void start() {
        sdk.component.execute(new Task() {
            @Override
            public void execute() {
                new CredentialsProcessor(sdk, sdk.component, sdk.component.platform).refresh();
                // Read on the worker right after refresh, so the posted callback acts on this
                // snapshot and not a later state.
                final boolean ready = isSetUp();
                sdk.component.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result once stop has run, so a stopped screen is neither
                        // opened nor released.
                        if (stopped) {
                            return;
                        }
                        progressState.setValue(false);
                        progressDescriptionState.setValue(false);
                        if (ready) {
                            callback.open();
                        } else {
                            callback.onReleaseRequested();
                        }
                    }
                });
            }
        });
    }

    /** An anonymous user needs no identification; a logged-in one is set up once identified. */
    private boolean isSetUp() {
        return sdk.getCurrentTask().user.isTransient() || sdk.isReady();
    }

    public void stop() {
        stopped = true;
    }
}
