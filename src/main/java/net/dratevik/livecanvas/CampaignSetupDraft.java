/*
 * Holds the fields of a campaign being set up. Its request id is built from the resolved name,
 * output kind and product id, joined by newlines.
 */
package net.dratevik.livecanvas;

import org.json.JSONObject;

final class CampaignSetupDraft {
    String name = "";
    String outputKind = "douyin";
    JSONObject product;
    JSONObject templateEntry;

    private final DraftRequest request = new DraftRequest();

    String requestId() {
        return request.id("create-campaign", resolvedName() + "\n" + outputKind + "\n" + (product == null ? "" : product.optString("id")));
    }

    String resolvedName() {
        // A blank name falls back to the product's name, or stays empty when there is no product.
        return name.trim().isEmpty() && product != null ? product.optString("name") : name.trim();
    }
}
