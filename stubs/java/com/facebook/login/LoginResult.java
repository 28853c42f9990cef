/*
 * Stand-in for the Facebook SDK (com.facebook.login): a successful sign-in; the app reads nothing from it.
 */
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
