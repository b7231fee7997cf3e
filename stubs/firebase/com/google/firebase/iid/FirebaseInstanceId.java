/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), Google's push-token
 * service. Only AndroidX builds of it are served, and they need a configured Firebase project and
 * Google's servers. This one mints a random token once per process; the build compiles it into
 * the app.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
