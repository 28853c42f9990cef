/*
 * Stand-in for the Facebook SDK (com.facebook.share): Result is what a successful share reports; the app
 * reads nothing from it.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
        Result() {
        }
    }
}
