package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase's FirebaseInstanceId: no push service can be had here. The instance token is made
 * on this machine (random), kept in the app's own preferences file "firebase_iid" so it stays the same across
 * starts, and never sent anywhere.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance = null;
    private String token = null;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** A task holding the instance token. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            SharedPreferences preferences = preferences();
            token = (preferences != null) ? preferences.getString("token", null) : null;
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                if (preferences != null) {
                    preferences.edit().putString("token", token).apply();
                }
            }
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }

    /** The running application's preferences (there is no FirebaseApp here to hand over a context). */
    private static SharedPreferences preferences() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (application != null) ? application.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE) : null;
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }
}
