/*
 * Builds the commerce binding that ties a template canvas to chosen products. seed copies any
 * existing binding, records up to six product ids and regenerates the text slots through slots.
 * slots uses only the first product: it keeps facts that are approved, normal-risk, current and
 * unexpired, then derives brand, a spec line, core benefit, name and price, and pairs them by
 * index with NativeCommerceTemplate.SLOT_KEYS. ids, matches, hasAvatar and avatarId read a canvas
 * back, with ids turning product id lists written as arrays, JSON text or comma lists into one
 * ordered set.
 */
package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateMarketBinding {
  private NativeTemplateMarketBinding() {}

  /**
   * Copying existing through toString leaves the caller's object untouched. Only theme and
   * primaryColor survive from it, each with a default, and every other field is reset on each
   * call. With eight products, productIds holds the first six ids. getString throws JSONException
   * if one of those entries has no "id".
   */
  static JSONObject seed(
      JSONArray products,
      JSONObject existing,
      boolean avatarVisible)
      throws JSONException {
    JSONObject commerce = existing == null
        ? new JSONObject()
        : new JSONObject(existing.toString());
    JSONArray productIds = new JSONArray();
    for (int i = 0; i < products.length() && i < 6; i++) {
      productIds.put(products.getJSONObject(i).getString("id"));
    }
    commerce
        .put("version", 1)
        .put("mode", "commerce")
        .put("layout", "standard")
        .put("theme", commerce.optString("theme", "heritage"))
        .put("primaryColor", commerce.optString("primaryColor", "#15533C"))
        .put("manual", false)
        .put("autoColor", false)
        .put("productIds", productIds)
        .put("slots", slots(products, avatarVisible));
    return commerce;
  }

  /**
   * values has eight entries, so SLOT_KEYS must have no more than eight keys. Slot 7's visibility
   * follows avatarVisible, and every other slot is visible only when its text is non-empty, so
   * slot 4 is always hidden.
   */
  static JSONArray slots(
      JSONArray products,
      boolean avatarVisible)
      throws JSONException {
    JSONObject product = products.optJSONObject(0);
    String productName = product == null ? "商品展示" : product.optString("name", "商品展示");
    // Insertion order plus putIfAbsent means the first qualifying fact for a key wins. Keys are
    // trimmed and lower-cased, so a key of "Brand " is found as "brand".
    Map<String, String> facts = new LinkedHashMap<>();
    JSONArray productFacts = product == null ? null : product.optJSONArray("facts");
    if (productFacts != null) {
      for (int i = 0; i < productFacts.length(); i++) {
        JSONObject fact = productFacts.optJSONObject(i);
        if (fact != null
            && "approved".equals(fact.optString("status"))
            && "normal".equals(fact.optString("riskLevel"))
            && fact.optBoolean("isCurrent", true)) {
          String validUntil = fact.optString("validUntil", "");
          // The text "null" is treated like an empty value, meaning no expiry.
          if (!validUntil.isEmpty() && !"null".equals(validUntil)) {
            // 过期或无法解析的有效期都跳过该资料
            try {
              // Instant.parse accepts only ISO-8601 instants with a zone designator, so a bare
              // date fails to parse and the fact is dropped.
              if (Instant.parse(validUntil).toEpochMilli() < System.currentTimeMillis()) {
                continue;
              }
            } catch (Exception ignored) {
              continue;
            }
          }
          String value = clean(fact.optString("value"));
          if (!value.isEmpty()) {
            facts.putIfAbsent(
                fact.optString("key").trim().toLowerCase(Locale.ROOT), value);
          }
        }
      }
    }
    // first returns the value of the first listed name that is present, so the Chinese keys take
    // precedence over the English ones.
    String brand = first(facts, "品牌", "品牌名", "brand");
    String coreBenefit = first(facts, "核心卖点", "core selling point", "core benefit");
    List<String> specValues = new ArrayList<>();
    String[] specKeys = {
      "材质", "容量", "规格", "颜色",
      "material", "capacity", "specification", "color"
    };
    // Values are taken in specKeys order, each at most 8 code points long and not repeated, up to
    // three in all. With 材质=棉, 容量=500ml and 颜色=棉, the line becomes "棉 · 500ml".
    for (String specKey : specKeys) {
      String value = facts.getOrDefault(specKey, "");
      if (!value.isEmpty()
          && value.codePointCount(0, value.length()) <= 8
          && !specValues.contains(value)
          && specValues.size() < 3) {
        specValues.add(value);
      }
    }
    String price = "";
    // priceMinor is in hundredths. 1990 gives "¥19.9" and 2000 gives "¥20". USD gets "$", any
    // other code is prefixed with a space, as in "EUR 19.9", and a missing currency is treated as
    // CNY.
    if (product != null && !product.isNull("priceMinor") && product.has("priceMinor")) {
      String currency = product.optString("currency", "CNY");
      String symbol = "CNY".equals(currency) ? "¥" : "USD".equals(currency) ? "$" : currency + " ";
      price = symbol + BigDecimal.valueOf(product.optLong("priceMinor"), 2)
          .stripTrailingZeros().toPlainString();
    }
    // The brand slot falls back to the product name. Without a product, the name is "商品展示".
    String[] values = {
      shorten(brand.isEmpty() ? productName : brand, 40),
      String.join(" · ", specValues),
      shorten(coreBenefit, 18),
      shorten(productName, 24),
      "",
      price,
      "欢迎来到直播间",
      "AI主播"
    };
    JSONArray slots = new JSONArray();
    for (int i = 0; i < NativeCommerceTemplate.SLOT_KEYS.length; i++) {
      slots.put(new JSONObject()
          .put("key", NativeCommerceTemplate.SLOT_KEYS[i])
          .put("text", values[i])
          .put("visible", i == 7 ? avatarVisible : !values[i].isEmpty())
          .put("manual", false));
    }
    return slots;
  }

  /**
   * Accepts a JSONArray, JSON array text, or comma-separated text; any other type yields an empty
   * set. Only string entries are kept, trimmed, blanks dropped and duplicates collapsed in
   * first-seen order, so "a, b,,a" gives {a, b}.
   */
  static Set<String> ids(Object value) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    JSONArray array = value instanceof JSONArray
        ? (JSONArray) value
        : null;
    if (value instanceof String) {
      try {
        array = new JSONArray((String) value);
      } catch (JSONException ignored) {
        for (String id : ((String) value).split(",")) {
          if (!id.trim().isEmpty()) {
            result.add(id.trim());
          }
        }
      }
    }
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        if (array.opt(i) instanceof String && !array.optString(i).trim().isEmpty()) {
          result.add(array.optString(i).trim());
        }
      }
    }
    return result;
  }

  static boolean matches(JSONObject canvas, JSONObject commerce) {
    Set<String> expected = ids(commerce.opt("productIds"));
    Set<String> actual = ids(canvas.opt("productIds"));
    // Comparison is order-insensitive. An empty expected set never matches, even against a canvas
    // with no ids.
    return !expected.isEmpty() && expected.equals(actual);
  }

  /**
   * A layer without "visible" counts as visible.
   */
  static boolean hasAvatar(JSONObject canvas) {
    JSONArray layers = canvas.optJSONArray("layers");
    if (layers != null) {
      for (int i = 0; i < layers.length(); i++) {
        JSONObject layer = layers.optJSONObject(i);
        if (layer != null
            && "avatar".equals(layer.optString("type"))
            && layer.optBoolean("visible", true)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reads properties.avatarId from the first visible avatar layer, the same one hasAvatar finds,
   * and returns "" when there is none.
   */
  static String avatarId(JSONObject canvas) {
    JSONArray layers = canvas.optJSONArray("layers");
    if (layers != null) {
      for (int i = 0; i < layers.length(); i++) {
        JSONObject layer = layers.optJSONObject(i);
        if (layer != null && "avatar".equals(layer.optString("type"))
            && layer.optBoolean("visible", true)) {
          return NativeApi.object(layer.opt("properties")).optString("avatarId");
        }
      }
    }
    return "";
  }

  /**
   * Collapses every whitespace run to one space and trims.
   */
  private static String clean(String value) {
    return value.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ").trim();
  }

  /**
   * Counts code points so surrogate pairs are never split. Over the limit, it keeps limit-1 code
   * points plus "…". For example, a 20-code-point text with limit 18 becomes 17 code points and
   * the ellipsis.
   */
  private static String shorten(String value, int limit) {
    String cleaned = clean(value);
    return cleaned.codePointCount(0, cleaned.length()) <= limit
        ? cleaned
        : cleaned.substring(0, cleaned.offsetByCodePoints(0, limit - 1)) + "…";
  }

  private static String first(Map<String, String> facts, String... names) {
    for (String name : names) {
      if (facts.containsKey(name)) {
        return facts.get(name);
      }
    }
    return "";
  }
}
