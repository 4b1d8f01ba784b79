/*
 * Stand-in for the Google Fit client (Google Play services fitness with Google sign-in), which is
 * not served. It signs nobody in: connect() succeeds at once, and every session inserted while
 * connected is kept in memory, where getSessions() reads it back.
 */
package fitstandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FitClient {

    public static class Session {
        public final String activity;
        public final long start;
        public final long end;
        public final Map<String, Object> fields;

        Session(String activity, long start, long end, Map<String, Object> fields) {
            this.activity = activity;
            this.start = start;
            this.end = end;
            this.fields = fields;
        }
    }

    private static final List<Session> sessions = new ArrayList<>();
    private boolean connected = false;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void insertSession(String activity, long start, long end, Map<String, Object> fields) {
        if (!connected) {
            throw new IllegalStateException("Fit client not connected");
        }
        synchronized (sessions) {
            sessions.add(new Session(activity, start, end, fields));
        }
    }

    public static List<Session> getSessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions);
        }
    }
}
