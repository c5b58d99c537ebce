// Stand-in for Firebase Crashlytics (not served here): recordException writes the exception to the log as a non-fatal report.
package com.google.firebase.crashlytics;

import org.slf4j.LoggerFactory;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        LoggerFactory.getLogger("Crashlytics").error("non-fatal", throwable);
    }
}
