/*
 * Turns launch-readiness JSON into what the launch screens need. It tests whether a job has a
 * confirmed script and a chosen avatar and voice, and maps check codes to button labels and
 * guidance text. It filters out passed checks and collapses checks into ordered repair steps, with
 * the campaign, avatar and voice codes sharing one step. It also picks the index of the next
 * preparation step.
 */
package net.dratevik.livecanvas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Labels, guidance and ordering for launch readiness checks. */
final class LaunchGuide {

    /**
     * The job needs a "program" object whose confirmedContent is non-blank; whitespace-only
     * content counts as missing.
     */
    static boolean hasConfirmedScript(JSONObject job) {
        JSONObject program = job.optJSONObject("program");
        return program != null && !program.optString("confirmedContent").trim().isEmpty();
    }

    static boolean hasCast(JSONObject job) {
        // optString yields "" for a missing key, so the job fails if either id is absent.
        return !job.optString("avatarId").isEmpty() && !job.optString("voiceId").isEmpty();
    }

    /** Short action label for a failed check code. */
    static String fixLabel(String code) {
        // The code must be non-null, since a switch on a null String throws NullPointerException.
        // Codes not listed, including "gpu", get "".
        switch (code) {
            case "campaign": return "完善主播配置";
            case "products": return "补全商品资料";
            case "script": return "去准备口播";
            case "scene": return "检查画面布局";
            case "voice": return "选择可用声音";
            case "avatar": return "选择可用主播";
            case "billing": return "查看账户状态";
            case "balance": return "查看积分余额";
            case "concurrency": return "查看正在进行的直播";
            default: return "";
        }
    }

    /** User-facing guidance for a failed checklist item. */
    static String fixDetail(String code) {
        switch (code) {
            case "campaign": return "保存本场主播与声音后重新检查；若仍未通过，请联系管理员检查直播间状态。";
            case "products": return "请确认商品价格、规格和可用资料。";
            case "script": return "填写或生成讲解内容，阅读后确认用于直播。";
            case "scene": return "检查并保存本场直播画布。";
            case "voice": return "选择已就绪的声音，并试听效果。";
            case "avatar": return "当前主播尚不可用，请选择已就绪的主播。";
            case "billing": return "账户状态暂不支持新开播，请查看套餐与订单。";
            case "balance": return "当前可用积分或套餐有效期未满足开播要求。";
            case "concurrency": return "当前同时开播数量已达上限，请先处理正在进行的直播。";
            case "gpu": return "直播生成资源尚未就绪，可以请求准备后重新检查。";
            // Any code not listed gets this generic instruction.
            default: return "此项需要处理后才能开始，请重新检查；仍未通过时联系管理员。";
        }
    }

    /** Returns the checks that did not pass. */
    static JSONArray failedChecks(JSONArray checks) {
        JSONArray failed = new JSONArray();
        for (int i = 0; i < checks.length(); i++) {
            JSONObject check = checks.optJSONObject(i);
            // optBoolean defaults to false, so a check without "passed" counts as failed. Entries
            // that are not objects are skipped.
            if (check != null && !check.optBoolean("passed")) {
                failed.put(check);
            }
        }
        return failed;
    }

    /** Orders checks content first, then cast, then the rest, keeping one step per destination. */
    static JSONArray repairSteps(JSONArray checks) {
        LinkedHashMap<String, JSONObject> grouped = new LinkedHashMap<>();
        ArrayList<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; i < checks.length(); i++) {
            JSONObject check = checks.optJSONObject(i);
            if (check != null) ordered.add(check);
        }
        // List.sort is stable, so checks keep their input order within each rank. For example,
        // [gpu, voice, script, avatar] becomes [script, voice, avatar, gpu], and grouping then
        // yields [script, voice, gpu].
        ordered.sort(Comparator.comparingInt(check -> {
            String code = check.optString("code");
            if (code.equals("products") || code.equals("script")) return 0;
            if (isCast(code)) return 1;
            return 2;
        }));
        for (JSONObject check : ordered) {
            String code = check.optString("code");
            // Campaign, avatar and voice checks share one repair step.
            if (isCast(code)) code = "cast";
            // The first check for each grouped code wins, and LinkedHashMap keeps the sorted
            // order. Duplicate codes and checks without a code each collapse to one step.
            if (!grouped.containsKey(code)) grouped.put(code, check);
        }
        JSONArray steps = new JSONArray();
        for (JSONObject check : grouped.values()) steps.put(check);
        return steps;
    }

    static boolean isCast(String code) {
        return code.equals("campaign") || code.equals("avatar") || code.equals("voice");
    }

    /** Returns the first unfinished step before Live readiness is attempted. */
    static int nextStep(boolean preparationComplete, boolean canvasSaved, boolean scriptReady) {
        // Returns 0 until preparation is complete and the canvas is saved, 1 until the script is
        // ready, and then 2.
        if (!preparationComplete || !canvasSaved) return 0;
        if (!scriptReady) return 1;
        return 2;
    }
}
