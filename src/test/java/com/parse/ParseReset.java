package com.parse;

/**
 * Robolectric makes a new Application for every test, but Parse's static state survives it: this
 * clears it, so that the next application's Parse.initialize runs again.
 */
public final class ParseReset {
    public static void reset() {
        ParsePlugins.reset();
        Parse.eventuallyQueue = null;
    }
}
