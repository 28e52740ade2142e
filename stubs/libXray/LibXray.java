package libXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Xray core's Android library, which no registry serves. It moves no traffic:
 * it checks the requests the app sends, keeps whether the core runs and with which config, and
 * answers {"success": …, "error": …, "data": …} as the app reads it.
 */
public final class LibXray {
    private static String runningConfig;

    private LibXray() {
    }

    /** Takes {"apiVersion", "method", "payload"}; methods: runXrayFromJSON, stopXray. */
    public static synchronized String invoke(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            String method = request.getString("method");
            JSONObject payload = request.optJSONObject("payload");
            switch (method) {
                case "runXrayFromJSON":
                    return run(payload == null ? "" : payload.optString("configJSON"));
                case "stopXray":
                    if (runningConfig == null) {
                        return answer(false, "xray is not running");
                    }
                    runningConfig = null;
                    return answer(true, null);
                default:
                    return answer(false, "unknown method: " + method);
            }
        } catch (JSONException e) {
            return answer(false, "malformed request: " + e.getMessage());
        }
    }

    /** The config that the running core was started with, or null when it is stopped. */
    public static synchronized String runningConfig() {
        return runningConfig;
    }

    public static void resetDNS() {
        // The stand-in changes no resolver, so there is nothing to put back.
    }

    private static String run(String configJson) throws JSONException {
        if (runningConfig != null) {
            return answer(false, "xray is already running");
        }
        JSONObject config;
        try {
            config = new JSONObject(configJson);
        } catch (JSONException e) {
            return answer(false, "config is not JSON: " + e.getMessage());
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0) {
            return answer(false, "config has no inbounds");
        }
        if (outbounds == null || outbounds.length() == 0) {
            return answer(false, "config has no outbounds");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).optString("protocol").isEmpty()) {
                return answer(false, "outbound " + i + " has no protocol");
            }
        }
        runningConfig = configJson;
        return answer(true, null);
    }

    /** The answer form: success, the error text ("" on success) and data (none of these methods gives any). */
    private static String answer(boolean success, String error) {
        try {
            return new JSONObject().put("success", success).put("error", error == null ? "" : error)
                    .put("data", JSONObject.NULL).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
