/*
 * Builds the JSON request targets for an avatar video session and for starting its capacity, both
 * tagged with the rgb_alpha_sbs_v1 transport. The capacity target reuses the session target and
 * adds a start_capacity confirmation.
 */
package net.dratevik.livecanvas;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarTransport {
    static final String RGB_ALPHA_SBS_V1 = "rgb_alpha_sbs_v1";

    static JSONObject videoSessionTarget(String workspaceId, String campaignId) {
        try {
            return new JSONObject()
                    .put("workspaceId", workspaceId)
                    .put("campaignId", campaignId)
                    .put("avatarTransport", RGB_ALPHA_SBS_V1);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static JSONObject videoCapacityTarget(String workspaceId,
                                          String campaignId,
                                          boolean waitUntilReady) {
        try {
            JSONObject target = videoSessionTarget(workspaceId, campaignId)
                    .put("confirmation", "start_capacity");
            // waitUntilReady is only written when true, so a false request omits the key entirely.
            if (waitUntilReady) {
                target.put("waitUntilReady", true);
            }
            return target;
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private NativeAvatarTransport() {
    }
}
