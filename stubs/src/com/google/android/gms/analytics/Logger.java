// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Keeps the log level.
package com.google.android.gms.analytics;

public final class Logger {
    public static final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }

    private int mLogLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
