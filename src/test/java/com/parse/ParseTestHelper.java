package com.parse;

/**
 * Parse keeps static state across the tests of one sandbox, and App initializes it for each test:
 * this lets a test drop it again.
 */
public class ParseTestHelper {

    public static void reset() {
        ParsePlugins.reset();
        ParseRequest.setDefaultInitialRetryDelay(10);
    }
}
