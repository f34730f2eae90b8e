package com.parse;

/** Clears Parse's singletons, so that the next test's Application can initialise Parse again. */
public class ParseReset {
    /**
     * Sits in package com.parse to reach these package-level members.
     */
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
