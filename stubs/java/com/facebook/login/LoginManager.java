/*
 * Stand-in for the Facebook SDK (com.facebook.login): signing in always succeeds at once, without any
 * server, and is reported to the callback given to registerCallback. The context of the last sign-in is
 * kept for ShareApi (getContext: not in the real API, where the SDK holds the application context).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager s_instance;

    private FacebookCallback<LoginResult> m_callback;
    private Context m_context;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        if (s_instance == null) {
            s_instance = new LoginManager();
        }
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        m_callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        m_context = activity.getApplicationContext();
        if (m_callback != null) {
            m_callback.onSuccess(new LoginResult());
        }
    }

    public Context getContext() {
        return m_context;
    }
}
