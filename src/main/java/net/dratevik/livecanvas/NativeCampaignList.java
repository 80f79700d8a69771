/*
 * Decides how campaigns appear in a list, using JSON campaign records together with an array of
 * activity records keyed by campaignId. activity looks up a campaign's record. live, label and
 * priority interpret the record's kind and status. matches applies the name search and the
 * selected filter. ordered sorts campaigns by priority, and reusable with productIds finds a
 * non-archived campaign that holds exactly one given product.
 */
package net.dratevik.livecanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure campaign-list ordering/filtering rules backed by live activity state. */
final class NativeCampaignList {
  /**
   * This is a linear scan in which the first matching record wins; it returns null when none
   * matches, and campaignId must not be null.
   */
  static JSONObject activity(JSONArray activities, String campaignId) {
    for (int i = 0; i < activities.length(); i += 1) {
      JSONObject value = activities.optJSONObject(i);
      if (value != null && campaignId.equals(value.optString("campaignId")))
        return value;
    }
    return null;
  }

  static boolean live(JSONObject activity) {
    return activity != null && "session".equals(activity.optString("kind"))
        && "live".equals(activity.optString("status"));
  }

  /**
   * known is false when activity state has not been loaded. A record of kind "capacity" reads as
   * preparing, except when its status is "parking", which means resources are being reclaimed.
   */
  static String label(JSONObject activity, boolean known) {
    if (!known) return "状态暂不可用";
    if (activity == null) return "待开播";
    String status = activity.optString("status");
    if ("capacity".equals(activity.optString("kind")))
      return "parking".equals(status) ? "正在回收资源" : "准备中";
    switch (status) {
      case "live":
        return "直播中";
      case "paused":
        return "已暂停";
      case "stopping":
        return "正在结束";
      default:
        return "准备中";
    }
  }

  static boolean matches(JSONObject campaign, JSONObject activity,
      boolean activitiesKnown, String filter, String search) {
    // The search is trimmed and compared case-insensitively as a substring, so a blank search
    // matches every name.
    String name = campaign.optString("name").toLowerCase(Locale.ROOT);
    if (!name.contains(search.trim().toLowerCase(Locale.ROOT))) return false;
    if ("all".equals(filter)) return true;
    // The archived filter works even when activity state is unknown; the "live" filter and any
    // other value reject everything in that case.
    if ("archived".equals(filter))
      return "archived".equals(campaign.optString("status")) && !live(activity);
    if (!activitiesKnown) return false;
    if ("live".equals(filter)) return live(activity);
    // Any other filter value selects non-archived campaigns with no activity or only a capacity
    // record.
    return !"archived".equals(campaign.optString("status"))
        && (activity == null
            || "capacity".equals(activity.optString("kind")));
  }

  private static int priority(JSONObject activity) {
    // Live sessions rank 0, other records 1, paused, stopping or parking records 2, and campaigns
    // with no record 3.
    if (live(activity)) return 0;
    if (activity == null) return 3;
    String status = activity.optString("status");
    return "paused".equals(status) || "stopping".equals(status)
        || "parking".equals(status) ? 2 : 1;
  }

  static List<JSONObject> ordered(JSONArray campaigns, JSONArray activities) {
    List<JSONObject> output = new ArrayList<>();
    for (int i = 0; i < campaigns.length(); i += 1) {
      JSONObject value = campaigns.optJSONObject(i);
      if (value != null) output.add(value);
    }
    // List.sort is stable, so equal priorities keep their input order; each comparison rescans the
    // activities array.
    output.sort((first, second) -> Integer.compare(
        priority(activity(activities, first.optString("id"))),
        priority(activity(activities, second.optString("id")))));
    return output;
  }

  /** Returns the first non-archived campaign whose only product is the given id. */
  static JSONObject reusable(JSONArray campaigns, String productId) {
    // Campaigns with zero products, or with several, are skipped.
    if (productId == null || productId.isEmpty()) return null;
    for (int index = 0; index < campaigns.length(); index += 1) {
      JSONObject campaign = campaigns.optJSONObject(index);
      if (campaign == null || "archived".equals(campaign.optString("status")))
        continue;
      List<String> campaignProducts =
          productIds(campaign.opt("productIds"));
      if (campaignProducts.size() == 1
          && productId.equals(campaignProducts.get(0)))
        return campaign;
    }
    return null;
  }

  static List<String> productIds(Object raw) {
    List<String> output = new ArrayList<>();
    // Accepts a JSONArray or a string of JSON array text; anything else, or unparsable text,
    // yields an empty list. Empty entries are dropped, so ["a","",3] gives a and 3.
    JSONArray array = raw instanceof JSONArray ? (JSONArray) raw : null;
    if (array == null && raw instanceof String) {
      try {
        array = new JSONArray((String) raw);
      } catch (JSONException ignored) {
        return output;
      }
    }
    if (array != null) {
      for (int index = 0; index < array.length(); index += 1) {
        String productId = array.optString(index, "");
        if (!productId.isEmpty()) output.add(productId);
      }
    }
    return output;
  }

  private NativeCampaignList() {}
}
