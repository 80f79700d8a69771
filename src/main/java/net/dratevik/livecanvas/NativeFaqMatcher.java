/*
 * Finds FAQ entries in a JSON array that match typed text. normalize brings both sides to one
 * form; an entry matches when the query equals its question or any similar question, or contains
 * any keyword of at least two characters. Matches come back in array order.
 */
package net.dratevik.livecanvas;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFaqMatcher {
    private NativeFaqMatcher() {}

    /**
     * NFKC folds full-width forms, then trailing spaces and punctuation are stripped and inner
     * whitespace collapses: "  How  To Pay？ " becomes "how to pay".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("[\\s？！?!。.,，]+$", "")
                .replaceAll("\\s+", " ");
    }

    static List<JSONObject> matches(JSONArray items, String input) {
        String query = normalize(input);
        List<JSONObject> result = new ArrayList<>();
        // Blank or punctuation-only input matches nothing.
        if (query.isEmpty()) return result;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            boolean found = query.equals(normalize(item.optString("question")));
            JSONArray similarQuestions = item.optJSONArray("similarQuestions");
            if (similarQuestions != null) {
                for (int similar = 0; similar < similarQuestions.length(); similar++) {
                    found |= query.equals(normalize(similarQuestions.optString(similar)));
                }
            }
            JSONArray keywords = item.optJSONArray("keywords");
            if (keywords != null) {
                for (int keyword = 0; keyword < keywords.length(); keyword++) {
                    String value = normalize(keywords.optString(keyword));
                    // Keywords shorter than two characters after normalizing never match.
                    found |= value.length() >= 2 && query.contains(value);
                }
            }
            if (found) result.add(item);
        }
        return result;
    }
}
