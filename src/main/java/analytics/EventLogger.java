package analytics;

import android.util.Log;

/**
 * Logs analytics events with their values to the Android log; there is no analytics service here.
 */
public class EventLogger {
    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    public void logEvent(String event, int value) {
        Log.i("EventLogger", event + " " + value);
    }
}
