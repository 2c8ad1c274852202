/*
 * Turns each usage event into one POST to /stats whose body holds the event name and a nested
 * values map built from alternating key and value arguments. Sends go through ApiClient.post with
 * no callback, so answers and network failures are dropped, and nothing is retried or queued.
 */
package stats;

import presentation.ApiClient;

/**
 * Sends the app's usage events, each with its values, to the API server's /stats.
 */
public class StatsReporter {

    /**
     * The sole instance; the reporter keeps no fields of its own.
     */
    private static final StatsReporter INSTANCE = new StatsReporter();

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    private void report(String event, Object... values) {
        // values must alternate String keys and values: ApiClient.body casts each even item to
        // String, and an odd count throws ArrayIndexOutOfBoundsException on the caller's thread
        // before anything is posted.
        ApiClient.post("/stats", ApiClient.body("event", event, "values", ApiClient.body(values)), null);
    }

    public void reportConnectStart(int protocolMode, String country, long sessionId, int connectMode) {
        report("connect_start", "protocol", protocolMode, "country", country, "session", sessionId, "connect_mode", connectMode);
    }

    /** A negative duration is a failed round. */
    public void reportConnectResult(int protocolMode, String country, long sessionId, long duration, int connectMode) {
        // The session key carries sessionId, the same key that connect_start uses.
        report("connect_result", "protocol", protocolMode, "country", country, "session", sessionId,
                "duration", duration, "connect_mode", connectMode);
    }

    public void reportNodeStart(String host, int port, int protocolMode, long serverListTimestamp, String country,
                                int recommand, long nodeSessionId) {
        // The recommand value goes out under the key recommand as spelled, and list_time carries
        // the server list's timestamp.
        report("node_start", "host", host, "port", port, "protocol", protocolMode, "list_time", serverListTimestamp,
                "country", country, "recommand", recommand, "session", nodeSessionId);
    }

    /** A negative duration is a failed node. */
    public void reportNodeResult(String host, int port, int protocolMode, long serverListTimestamp, String country,
                                 int recommand, long nodeSessionId, long duration) {
        report("node_result", "host", host, "port", port, "protocol", protocolMode, "list_time", serverListTimestamp,
                "country", country, "recommand", recommand, "session", nodeSessionId, "duration", duration);
    }

    public void reportDisconnected(String host, int protocolMode, int port, long duration) {
        // Here protocol comes before port in both the parameters and the body, unlike the node
        // events.
        report("disconnected", "host", host, "protocol", protocolMode, "port", port, "duration", duration);
    }

    public void reportUser(int userType, String groupName, long userid) {
        report("user", "user_type", userType, "group", groupName, "userid", userid);
    }

    public void reportVpnPermissionRequested(long requestId) {
        report("vpn_permission_requested", "request", requestId);
    }

    public void reportVpnPermissionCanceled(long requestId) {
        report("vpn_permission_canceled", "request", requestId);
    }
}
