package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneHistory {
    static final class Entry {
        final String snapshot;
        final String label;
        final long timestamp;

        private Entry(String snapshot, String label, long timestamp) {
            this.snapshot = snapshot;
            this.label = label;
            this.timestamp = timestamp;
        }
    }

    private static final int MAX_STEPS = 50;
    private static final int FORMAT_VERSION = 1;
    private static final int MAX_LABEL_LENGTH = 120;

    private final ArrayList<Entry> timeline = new ArrayList<>();
    private int cursor = -1;
    private String current;
    private String groupStart;
    private boolean grouping;

    void reset(String snapshot) {
        reset(snapshot, "打开画布");
    }

    void reset(String snapshot, String label) {
        requireSnapshot(snapshot);
        current = snapshot;
        timeline.clear();
        timeline.add(new Entry(snapshot, safeLabel(label, "打开画布"), now()));
        cursor = 0;
        groupStart = null;
        grouping = false;
    }

    boolean record(String snapshot) {
        return record(snapshot, null);
    }

    boolean record(String snapshot, String label) {
        requireInitialized();
        requireSnapshot(snapshot);
        if (snapshot.equals(current)) {
            return false;
        }
        String before = current;
        current = snapshot;
        // While grouping, only the final state is recorded by end().
        if (grouping) {
            return false;
        }
        append(snapshot, safeLabel(label, NativeSceneHistoryLabels.describe(before, snapshot)));
        return true;
    }

    void begin() {
        requireInitialized();
        if (grouping) {
            return;
        }
        groupStart = current;
        grouping = true;
    }

    boolean end(String snapshot) {
        return end(snapshot, null);
    }

    boolean end(String snapshot, String label) {
        requireInitialized();
        requireSnapshot(snapshot);
        if (!grouping) {
            return record(snapshot, label);
        }
        String baseline = groupStart;
        current = snapshot;
        groupStart = null;
        grouping = false;
        if (snapshot.equals(baseline)) {
            return false;
        }
        append(snapshot, safeLabel(label, NativeSceneHistoryLabels.describe(baseline, snapshot)));
        return true;
    }

    boolean isGrouping() {
        return grouping;
    }

    boolean canUndo() {
        return !grouping && cursor > 0;
    }

    boolean canRedo() {
        return !grouping && cursor >= 0 && cursor < timeline.size() - 1;
    }

    String current() {
        return current;
    }

    int cursor() {
        return cursor;
    }

    List<Entry> entries() {
        return Collections.unmodifiableList(new ArrayList<>(timeline));
    }

    String undo() {
        if (!canUndo()) {
            return null;
        }
        return jump(cursor - 1);
    }

    String redo() {
        if (!canRedo()) {
            return null;
        }
        return jump(cursor + 1);
    }

    String jump(int index) {
        if (grouping || index < 0 || index >= timeline.size() || index == cursor) {
            return null;
        }
        cursor = index;
        current = timeline.get(index).snapshot;
        return current;
    }

    JSONObject exportState() {
        if (current == null || grouping) {
            return null;
        }
        try {
            JSONArray entries = new JSONArray();
            for (Entry entry : timeline) {
                entries.put(new JSONObject()
                        .put("snapshot", entry.snapshot)
                        .put("label", entry.label)
                        .put("timestamp", entry.timestamp));
            }
            return new JSONObject()
                    .put("version", FORMAT_VERSION)
                    .put("cursor", cursor)
                    .put("current", current)
                    .put("entries", entries);
        } catch (JSONException error) {
            throw new IllegalStateException("暂时无法保存画布历史", error);
        }
    }

    boolean restoreState(JSONObject state, String currentSnapshot) {
        if (grouping || state == null || currentSnapshot == null) {
            return false;
        }
        try {
            if (toLong(state.opt("version")) != FORMAT_VERSION) {
                return false;
            }
            JSONArray rawEntries = state.optJSONArray("entries");
            long rawCursor = toLong(state.opt("cursor"));
            if (rawEntries == null || rawEntries.length() < 1 || rawEntries.length() > MAX_STEPS + 1
                    || rawCursor < 0 || rawCursor >= rawEntries.length()) {
                return false;
            }
            Object rawCurrent = state.opt("current");
            if (!(rawCurrent instanceof String) || !currentSnapshot.equals(rawCurrent)) {
                return false;
            }
            ArrayList<Entry> restored = new ArrayList<>();
            for (int index = 0; index < rawEntries.length(); index += 1) {
                JSONObject rawEntry = rawEntries.optJSONObject(index);
                if (rawEntry == null) {
                    return false;
                }
                Object snapshotValue = rawEntry.opt("snapshot");
                if (!(snapshotValue instanceof String)) {
                    return false;
                }
                String snapshot = (String) snapshotValue;
                Object labelValue = rawEntry.opt("label");
                if (!(labelValue instanceof String)) {
                    return false;
                }
                String label = (String) labelValue;
                if (label.trim().isEmpty() || label.length() > MAX_LABEL_LENGTH || label.indexOf('\u0000') >= 0) {
                    return false;
                }
                long timestamp = toLong(rawEntry.opt("timestamp"));
                if (timestamp <= 0) {
                    return false;
                }
                // Only snapshots already in canonical form are accepted.
                NativeSceneSnapshot.DecodedState decoded = NativeSceneSnapshot.decode(snapshot);
                if (!snapshot.equals(NativeSceneSnapshot.of(decoded.name, decoded.canvas))) {
                    return false;
                }
                if (index > 0 && snapshot.equals(restored.get(index - 1).snapshot)) {
                    return false;
                }
                restored.add(new Entry(snapshot, label, timestamp));
            }
            int restoredCursor = (int) rawCursor;
            if (!restored.get(restoredCursor).snapshot.equals(rawCurrent)) {
                return false;
            }
            timeline.clear();
            timeline.addAll(restored);
            cursor = restoredCursor;
            current = currentSnapshot;
            groupStart = null;
            grouping = false;
            return true;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    private void append(String snapshot, String label) {
        // Drop the redo branch, then keep at most MAX_STEPS undo steps.
        while (timeline.size() > cursor + 1) {
            timeline.remove(timeline.size() - 1);
        }
        timeline.add(new Entry(snapshot, label, now()));
        if (timeline.size() > MAX_STEPS + 1) {
            timeline.remove(0);
        }
        cursor = timeline.size() - 1;
    }

    private static long toLong(Object value) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("历史记录数字不正确");
        }
        try {
            return new BigDecimal(value.toString()).longValueExact();
        } catch (NumberFormatException | ArithmeticException error) {
            throw new IllegalArgumentException("历史记录数字不正确", error);
        }
    }

    private static long now() {
        return Math.max(1, System.currentTimeMillis());
    }

    private static String safeLabel(String value, String fallback) {
        String trimmed = value == null ? "" : value.replace('\u0000', ' ').trim();
        String result = trimmed.isEmpty() ? fallback : trimmed;
        return result.length() <= MAX_LABEL_LENGTH
                ? result
                : result.substring(0, MAX_LABEL_LENGTH);
    }

    private static void requireSnapshot(String snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("画布快照不能为空");
        }
    }

    private void requireInitialized() {
        if (current == null) {
            throw new IllegalStateException("请先设置画布历史基线");
        }
    }
}
