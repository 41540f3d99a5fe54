// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

/**
 * Keeps the login callback. No login ever starts, so the callback is never called.
 */
public final class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        // Ignores callbackManager, which the SDK registers the callback with.
        this.callback = callback;
    }
}
