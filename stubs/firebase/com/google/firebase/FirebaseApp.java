/*
 * Stand-in for Firebase's FirebaseApp (Firebase Cloud Messaging can't be had here). The default app
 * exists when the app's resources carry the google-services strings, as Firebase's own start-up
 * reads them; each new application process initialises it anew.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context application = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != application) {
            boolean configured = !setting(application, "google_app_id").isEmpty()
                && !setting(application, "google_api_key").isEmpty()
                && !setting(application, "project_id").isEmpty();
            defaultApp = configured ? new FirebaseApp(application) : null;
        }
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }

    private static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
