/*
 * Stand-in for the Facebook SDK (com.facebook): the real one routes the sign-in activity's result to the
 * login callback. Here sign-in reports at once, so there is never a result to route.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
