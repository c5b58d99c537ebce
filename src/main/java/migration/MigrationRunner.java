/*
 * Migrates a user's stored profile record by posting the profile id, the device id, and the user
 * id and email when present to "/migrate-profile/", and tracks progress as a MigrationState in the
 * MigrationStore. getState treats an empty user id or a missing record as COMPLETED. migrate acts
 * only on NOT_STARTED or FAILED: it marks the record IN_PROGRESS and sends the request through the
 * interceptor chain. On success, or on the listed errors, it finishes as COMPLETED; on any other
 * error it stores FAILED and rethrows. updateState writes the store, removing the record on
 * COMPLETED, and posts the listener callback through the executor. scheduleMigration runs migrate
 * as an executor task and reports any ApiException.
 */
package migration;

import app.net.FormPostRequest;
import app.net.Interceptor;
import app.net.NonRetriableInterceptor;
import app.net.RetryingRequest;
import app.net.StatusCodeInterceptor;
import app.net.TimedRequest;
import app.net.TimestampRetryInterceptor;
import app.platform.PlatformServices;

import core.Task;
import core.TaskRunner;

import errors.ApiException;
import errors.ErrorType;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import profile.ProfileRecord;

import reporting.ErrorReporter;

import request.Session;

import task.Syncable;

import util.StringUtils;

public class MigrationRunner {

    public PlatformServices context;
    public TaskRunner executor;
    public Syncable user;
    /**
     * Held weakly so the runner does not keep the listener alive; once it is collected, callbacks
     * are skipped.
     */
    public WeakReference<StateListener> listener;
    public MigrationStore store;

    public MigrationRunner(PlatformServices context, TaskRunner executor,
                           Syncable user, StateListener listener) {
        this.context = context;
        this.executor = executor;
        this.user = user;
        this.listener = new WeakReference<>(listener);
        this.store = context.getMigrationStore();
    }

    public MigrationState getState() {
        if (StringUtils.isEmpty(user.getUserId())) {
            return MigrationState.COMPLETED;
        }

        ProfileRecord record = store.getRecord(user.getUserId());
        if (record == null) {
            return MigrationState.COMPLETED;
        }
        return record.state;
    }

    public void start() {
        migrate();
    }

    public final void migrate() {

        MigrationState state = getState();
        // IN_PROGRESS also blocks a rerun; reset is the way back to NOT_STARTED.
        if (state == MigrationState.COMPLETED || state == MigrationState.IN_PROGRESS) {
            return;
        }

        ProfileRecord record = store.getRecord(user.getUserId());
        if (record == null) {
            return;
        }

        state = record.state;

        if (state == MigrationState.NOT_STARTED || state == MigrationState.FAILED) {
            FormPostRequest request = new FormPostRequest("/migrate-profile/", executor, context);
            // The form post is sent through this chain of wrappers
            Interceptor pipeline = new StatusCodeInterceptor(
                new RetryingRequest(
                    new TimedRequest(
                        new NonRetriableInterceptor(
                            new TimestampRetryInterceptor(
                              request, context
                            )
                        )
                    )
                )
            );

            HashMap<String, String> params = new HashMap<>();
            params.put("profile-id", record.profileId);
            params.put("did", user.getDeviceId());

            if (!StringUtils.isEmpty(user.getUserId())) {
                params.put("uid", user.getUserId());
            }

            if (!StringUtils.isEmpty(user.getEmail())) {
                params.put("email", user.getEmail());
            }

            // Stored before the request, so later calls to migrate or scheduleMigration see
            // IN_PROGRESS and return.
            updateState(state, MigrationState.IN_PROGRESS);

            try {
                pipeline.intercept(new Session(params));
                // previousState stays the state read at the start, not IN_PROGRESS, so the
                // listener sees, for example, FAILED to COMPLETED.
                updateState(state, MigrationState.COMPLETED);

            } catch (ApiException ex) {

                // These errors count as finished, so the record is removed and no retry happens.
                if (ex.errorCode == ErrorType.USER_PRE_CONDITION_FAILED ||
                        ex.errorCode == ErrorType.USER_NOT_FOUND) {
                    updateState(state, MigrationState.COMPLETED);

                } else if (ex.errorCode == ErrorType.NON_RETRIABLE) {
                    updateState(state, MigrationState.COMPLETED);

                } else {
                    // FAILED keeps the record, so a later migrate or scheduleMigration call tries
                    // again.
                    updateState(state, MigrationState.FAILED);
                    throw ex;
                }
            }
        }
    }

    public void reset() {
        MigrationState state = getState();

        if (state == MigrationState.IN_PROGRESS) {
            updateState(state, MigrationState.NOT_STARTED);
        }
    }

    public void scheduleMigration() {
        MigrationState state = getState();

        // migrate checks the state again when the task runs, since it may change while the task is
        // queued.
        if (state == MigrationState.COMPLETED || state == MigrationState.IN_PROGRESS) {
            return;
        }

        executor.execute(new Task() {
            @Override
            public void execute() {
                try {
                    migrate();
                } catch (ApiException ex) {
                    // Reported before rethrowing, so the executor still sees the failure.
                    executor.getErrorReporter().report(ErrorReporter.Category.MIGRATION, ex.getDetails());
                    throw ex;
                }
            }
        });
    }

    public final void updateState(final MigrationState previousState,
                                  final MigrationState newState) {
        // Removing the record makes getState return COMPLETED from then on; any other state is
        // written in place.
        if (newState == MigrationState.COMPLETED) {
            store.remove(user.getUserId());
        } else {
            store.updateState(user.getUserId(), newState);
        }

        // Posted through the executor rather than called on the caller's thread.
        executor.post(new Task() {
            @Override
            public void execute() {
                StateListener target = listener.get();
                if (target != null) {
                    target.onStateChanged(user, previousState, newState);
                }
            }
        });
    }

    public interface StateListener {
        void onStateChanged(Syncable user, MigrationState previousState,
                            MigrationState newState);
    }
}
