package net.dratevik.livecanvas;

/** Shared predicates and labels for canvas-video session states. */
final class NativeCanvasVideoSession {
    private NativeCanvasVideoSession() {}

    /** States after which a session is finished. */
    static boolean terminal(String state) {
        return "ended".equals(state) || "stopped".equals(state) || "failed".equals(state);
    }

    /** States in which a session is still running or winding down. */
    static boolean active(String state) {
        return "provisioning".equals(state) || "ready".equals(state)
                || "live".equals(state) || "paused".equals(state)
                || "stopping".equals(state);
    }

    /**
     * True only when the current id is non-empty and equals the target. A null or empty current id
     * is always false.
     */
    static boolean enterNewOutput(String targetId, String currentId) {
        return currentId != null && !currentId.isEmpty() && currentId.equals(targetId);
    }

    /**
     * A null or empty current id is never reused.
     */
    static boolean reuseRemote(String newestId, String currentId, String state) {
        // A session in a terminal state is never reused.
        return currentId != null && !currentId.isEmpty()
                && currentId.equals(newestId) && !terminal(state);
    }

    /** Button label for the given session state. */
    static String action(String state) {
        if ("provisioning".equals(state)) return "查看准备进度";
        if ("ready".equals(state)) return "查看直播预览";
        if ("live".equals(state)) return "查看直播画面";
        if ("paused".equals(state)) return "返回已暂停的直播";
        if ("stopping".equals(state)) return "正在结束直播…";
        return "刷新直播状态";
    }

    /**
     * Terminal and unknown states read as "confirming status".
     */
    static String notice(String state) {
        if ("provisioning".equals(state)) return "本场画面正在准备";
        if ("ready".equals(state)) return "本场画面已就绪 · 口播尚未开始";
        if ("live".equals(state)) return "本场画面直播正在运行";
        if ("paused".equals(state)) return "本场画面直播已暂停";
        if ("stopping".equals(state)) return "本场直播正在结束";
        return "正在确认本场直播状态";
    }
}
