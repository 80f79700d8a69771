/*
 * Maps reply state strings to display labels: one method covers the comment-section text and one
 * covers the spoken answer. Null or unlisted states fall through to a default label.
 */
package net.dratevik.livecanvas;

final class NativeReplyDisplay {
    /**
     * States other than the four listed, including null, give the "not sent" label.
     */
    static String textStatus(String state) {
        if ("submitted".equals(state)) return "文字已提交到抖音评论区";
        if ("failed".equals(state)) return "评论区文字发送失败";
        if ("sending".equals(state)) return "正在发送评论区文字";
        if ("queued".equals(state)) return "文字回复等待发送";
        return "未发送评论区文字";
    }

    /**
     * "text_only" gives an empty label, and the three waiting states share one label; any other
     * state, including null, reads as an answer generated.
     */
    static String status(String state) {
        if ("text_only".equals(state)) return "";
        if ("speaking".equals(state)) return "正在回答这条评论";
        if ("ready".equals(state)) return "音视频已生成";
        if ("queued_audio".equals(state)) return "语音已排队 · 播放状态待确认";
        if ("rendering".equals(state)) return "主播正在准备回答";
        if ("failed".equals(state)) return "未能播出 · 请检查主播与评论连接";
        if ("queued".equals(state) || "processing".equals(state) || "retry".equals(state)) {
            return "等待主播处理";
        }
        return "回答已生成";
    }
}
