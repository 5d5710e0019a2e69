package com.parse;

/**
 * Parse keeps static state across the tests of one sandbox, and App initializes it for each test:
 * this lets a test drop it again.
 */
public class ParseTestHelper {

    public static void reset() {
        ParsePlugins.reset();
        fastRetries();
    }

    /** The old cloud server is gone: let a save give up after short waits. */
    public static void fastRetries() {
        ParseRequest.setDefaultInitialRetryDelay(10);
    }
}
