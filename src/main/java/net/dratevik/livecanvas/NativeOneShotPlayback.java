/*
 * Tracks the one-shot segments of a session. observe filters manifest entries into a pending
 * queue, begin makes the lowest-sequence unexpired item current, checkpoint records progress, and
 * complete marks it done. completedState serializes the completed ids, and the constructor reloads
 * them so they are marked seen and never queued again. A synchronized static map keeps at most
 * eight sessions, evicting the least recently requested. program separately strips one-shot
 * segments from a manifest and moves the playback position onto the remaining segments.
 */
package net.dratevik.livecanvas;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOneShotPlayback {
  /**
   * MAX_PENDING caps pending plus current together, and MAX_SEEN caps ids ever accepted; once that
   * cap is reached, new ids are ignored.
   */
  static final int MAX_PENDING = 32;
  static final int MAX_SEEN = 8_192;
  private static final Map<String, NativeOneShotPlayback> SESSIONS = new LinkedHashMap<>();
  private static final long MAX_DURATION_MS = 300_000;
  private static final long MAX_RETENTION_MS = 60_000;

  static final class Item {
    final String id;
    final long sequence;
    final long durationMs;
    final String url;
    final String text;
    final long expiresAt;
    long positionMs;

    Item(String id, long sequence, long durationMs, String url, String text, long expiresAt) {
      this.id = id;
      this.sequence = sequence;
      this.durationMs = durationMs;
      this.url = url;
      this.text = text;
      this.expiresAt = expiresAt;
    }
  }

  static final class Program {
    final JSONObject manifest;
    final boolean workerInOneShot;

    Program(JSONObject manifest, boolean workerInOneShot) {
      this.manifest = manifest;
      this.workerInOneShot = workerInOneShot;
    }
  }

  static synchronized NativeOneShotPlayback forSession(String sessionId, String stored) {
    // Removing and re-inserting moves the session to the end of insertion order, so the loop
    // evicts from the front. A returning session keeps its existing instance and ignores stored.
    NativeOneShotPlayback playback = SESSIONS.remove(sessionId);
    if (playback == null) playback = new NativeOneShotPlayback(sessionId, stored);
    SESSIONS.put(sessionId, playback);
    while (SESSIONS.size() > 8) SESSIONS.remove(SESSIONS.keySet().iterator().next());
    return playback;
  }

  private final String session;
  private final Set<String> seen = new LinkedHashSet<>();
  private final Set<String> completed = new LinkedHashSet<>();
  private final Map<String, Item> pending = new LinkedHashMap<>();
  private Item current;

  /**
   * Restores completed ids only from version-1 state for this same session. Malformed JSON leaves
   * both sets empty, an id list longer than MAX_SEEN is ignored whole, and invalid ids are
   * skipped.
   */
  NativeOneShotPlayback(String session, String stored) {
    this.session = session;
    try {
      JSONObject state = new JSONObject(stored == null ? "{}" : stored);
      if (integer(state.opt("version")) == 1
          && session.equals(state.opt("sessionId"))) {
        JSONArray ids = state.optJSONArray("completedIds");
        if (ids != null && ids.length() <= MAX_SEEN)
          for (int i = 0; i < ids.length(); i++) {
            Object id = ids.opt(i);
            if (validId(id)) {
              completed.add((String) id);
              seen.add((String) id);
            }
          }
      }
    } catch (Exception ignored) {
    }
  }

  void observe(JSONObject manifest, String baseUrl, long now) {
    if (manifest == null || !session.equals(manifest.opt("sessionId")) || now < 0) return;
    JSONArray source = manifest.optJSONArray("oneShotSegments");
    if (source == null || source.length() > 256) return;
    List<Item> accepted = new ArrayList<>();
    for (int i = 0; i < source.length(); i++) {
      JSONObject raw = source.optJSONObject(i);
      if (raw == null || !Boolean.TRUE.equals(raw.opt("oneShot")) || !validId(raw.opt("id"))) continue;
      String id = (String) raw.opt("id");
      long sequence = integer(raw.opt("sequence"));
      long duration = integer(raw.opt("durationMs")), retention = integer(raw.opt("expiresInMs"));
      Object rawText = raw.opt("text");
      Object rawUrl = raw.opt("url");
      // Each entry needs a non-negative sequence, a duration in (0, 300000] ms, a retention in (0,
      // 60000] ms, text of up to 20000 characters and a url of up to 8192. The overflow test keeps
      // now + retention from wrapping.
      if (sequence < 0 || duration <= 0 || duration > MAX_DURATION_MS || retention <= 0
          || retention > MAX_RETENTION_MS || now > Long.MAX_VALUE - retention
          || !(rawText instanceof String) || ((String) rawText).length() > 20_000
          || !(rawUrl instanceof String) || ((String) rawUrl).length() > 8_192) continue;
      try {
        String url = OutputTimeline.media(baseUrl, (String) rawUrl);
        // The resolved path must match exactly; for example, session abc with sequence 4 needs
        // /output/abc/segments/4. Parse failures land in the catch and skip the entry.
        if (!URI.create(url).getRawPath().equals("/output/" + session + "/segments/" + sequence))
          continue;
        accepted.add(new Item(id, sequence, duration, url, (String) rawText, now + retention));
      } catch (RuntimeException ignored) {
      }
    }
    // Sorting first means the lower sequences win when a cap is reached.
    accepted.sort(Comparator.comparingLong(item -> item.sequence));
    for (Item item : accepted) {
      // An id is marked seen even when the queue is full, so a dropped item is never queued later.
      if (seen.contains(item.id) || seen.size() >= MAX_SEEN) continue;
      seen.add(item.id);
      // Example: with a current item and 31 pending, 31 + 1 < 32 fails and the item is dropped.
      if (pending.size() + (current == null ? 0 : 1) < MAX_PENDING) pending.put(item.id, item);
    }
  }

  Item current() {
    return current;
  }

  Item begin(long now) {
    // An unfinished current item is returned unchanged. Otherwise pending is scanned by sequence:
    // expired items are removed and discarded until one with now < expiresAt becomes current.
    if (current != null) return current;
    List<Item> queued = new ArrayList<>(pending.values());
    queued.sort(Comparator.comparingLong(item -> item.sequence));
    for (Item item : queued) {
      pending.remove(item.id);
      if (now < item.expiresAt) {
        current = item;
        break;
      }
    }
    return current;
  }

  void checkpoint(long positionMs) {
    if (current == null || positionMs < 0) return;
    // Clamps the position below the end; for example, a duration of 5000 and a position of 7000
    // gives 4999.
    current.positionMs = Math.min(positionMs, Math.max(0, current.durationMs - 1));
  }

  boolean complete(String id) {
    // Only the current id can complete. The result reaches storage only through a later
    // completedState call.
    if (current == null || !current.id.equals(id)) return false;
    completed.add(current.id);
    current = null;
    return true;
  }

  void terminal() {
    // Drops current and the queue without marking anything complete; their ids stay seen, so
    // observe will not queue them again.
    current = null;
    pending.clear();
  }

  String completedState() {
    try {
      return new JSONObject()
          .put("version", 1)
          .put("sessionId", session)
          .put("completedIds", new JSONArray(completed))
          .toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  static Program program(JSONObject manifest) {
    try {
      // Works on a copy, so the caller's manifest is left unchanged. Any failure becomes
      // IllegalArgumentException.
      JSONObject normalized = new JSONObject(manifest.toString());
      JSONArray source = manifest.optJSONArray("segments");
      if (source == null) source = new JSONArray();
      long[] durations = new long[source.length()];
      for (int i = 0; i < source.length(); i++) {
        JSONObject segment = source.optJSONObject(i);
        // Missing segments and durations below 1 ms count as 1 ms when locating the position.
        durations[i] = segment == null ? 1 : Math.max(1, segment.optLong("durationMs", 1));
      }
      // location[0] is used as a segment index and location[1] as an offset within that segment.
      long[] location = OutputTimeline.locate(durations, manifest.optLong("playbackPositionMs"));
      JSONObject currentSegment =
          location[0] < source.length() ? source.optJSONObject((int) location[0]) : null;
      boolean currentOneShot =
          currentSegment != null && Boolean.TRUE.equals(currentSegment.opt("oneShot"));
      Object currentId = currentSegment == null ? null : currentSegment.opt("id");
      JSONArray cleaned = new JSONArray();
      long position = 0;
      long positionReplacement = 0;
      boolean replaced = false;
      boolean workerInOneShot = false;
      for (int i = 0; i < source.length(); i++) {
        JSONObject segment = source.optJSONObject(i);
        if (segment == null) continue;
        if (Boolean.TRUE.equals(segment.opt("oneShot"))) workerInOneShot = true;
        else {
          cleaned.put(segment);
          if (!currentOneShot && !replaced && currentId instanceof String && currentId.equals(segment.opt("id"))) {
            replaced = true;
            // Re-bases the position onto the kept segments. Example: a kept X of 3000 ms, then a
            // one-shot Y, then the current Z at offset 400 gives 3000 + 400 = 3400.
            positionReplacement = position + location[1];
          }
          position += durations[i];
        }
      }
      normalized.put("segments", cleaned);
      // When the current segment was one-shot or was not found, the position moves to the end of
      // the kept segments.
      normalized.put("playbackPositionMs", replaced ? positionReplacement : position);
      // motionContinuity is cleared whenever any one-shot segment was removed.
      if (workerInOneShot) normalized.put("motionContinuity", JSONObject.NULL);
      // The Program flag receives currentOneShot, meaning whether the playback position lay inside
      // a one-shot segment.
      return new Program(normalized, currentOneShot);
    } catch (Exception error) {
      throw new IllegalArgumentException("Invalid one-shot program", error);
    }
  }

  private static boolean validId(Object value) {
    // Ids are 1 to 160 characters of letters, digits, underscore or hyphen.
    return value instanceof String && ((String) value).matches("[A-Za-z0-9_-]{1,160}");
  }

  private static long integer(Object value) {
    // Only boxed integral types count; doubles, strings and missing values give -1, which every
    // caller rejects.
    return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
        ? ((Number) value).longValue()
        : -1;
  }
}
