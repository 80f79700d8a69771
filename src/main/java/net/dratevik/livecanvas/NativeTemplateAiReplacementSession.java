/*
 * Runs an AI product-sticker replacement for one live campaign's template as a resumable flow
 * whose progress lives in a JSON record in SharedPreferences, keyed by scope and campaign id. The
 * constructor loads that record or builds it from a fresh "ai" selection. open() then routes to
 * prepare(), recover() or straight to the finished callback. prepare() checks that the scene's
 * products and the selected product are unchanged, then binds a prepared canvas. recover() looks
 * up a task by operation key and submits only when allowed; poll() and handle() then re-query
 * every five seconds until the server reports the auto-apply result. Static helpers read or
 * refresh the same record without building any UI, and every callback checks active() and the
 * working flag before it touches state or views.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only through render(). The private constructor throws when there is
 * neither a saved record nor a new AI selection, or when the record belongs to another workspace,
 * campaign or scene.
 */
final class NativeTemplateAiReplacementSession {
    private final Activity host;
    private final NativeUi ui;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final NativeProductStickerDialog.Client api;
    private final String workspace;
    private final JSONObject campaign;
    /**
     * Caller-supplied liveness check. active() combines it with the activity's finishing and
     * destroyed state so that late network callbacks do nothing.
     */
    private final BooleanSupplier current;
    private final Consumer<JSONObject> finished;
    /**
     * Main-looper handler used for the five-second poll delays, so a delayed poll runs on the UI
     * thread like the request callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The persisted record. It is mutated in place and written back by save() or put(), so the
     * in-memory copy and the stored copy match after each successful commit.
     */
    private final JSONObject record;
    private final String storageKey;
    /**
     * True only when the caller passed a selection whose mode is "ai". It decides whether the
     * recover() calls made from open() and prepare() may submit a new generation request.
     */
    private final boolean newlyConfirmed;
    private NativeTemplateAiReplacementView visual;
    private TextView status;
    private TextView retry;
    private TextView confirmedCost;
    /**
     * Guard against overlapping requests. It is set before a request starts, and cleared in the
     * request callback or in problem() so the next action can run.
     */
    private boolean working;

    // Preference key built from the scope and the campaign id, URL-safe Base64 without padding.
    private static String key(String scope, String campaignId) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((scope + "\n" + campaignId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; every session for every campaign shares this one preference
     * file.
     */
    private static SharedPreferences preferences(Activity host) {
        return host.getSharedPreferences("template-ai-replacements-v1", 0);
    }

    /**
     * Missing keys read as "{}", so a campaign without a record has no operation id and reports
     * false. Malformed stored JSON also reports false instead of throwing. Note that the key is
     * built from the workspace as its scope.
     */
    static boolean hasPending(Activity host, String workspace, String campaignId) {
        try {
            JSONObject record = new JSONObject(NativeTemplateAiReplacementSession.preferences(host).getString(
                    NativeTemplateAiReplacementSession.key(workspace, campaignId), "{}"));
            return !record.optString("operationId").isEmpty() && !"applied".equals(record.optString("phase"));
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * True only after the phase is "applied" and the stored copyStatus is "fallback". Both
     * observeTask() and handle() copy that status from the task's result.templateCopy.
     */
    static boolean copyNeedsReview(Activity host, String workspace, String campaignId) {
        try {
            JSONObject record = new JSONObject(NativeTemplateAiReplacementSession.preferences(host).getString(
                    NativeTemplateAiReplacementSession.key(workspace, campaignId), "{}"));
            return "applied".equals(record.optString("phase")) && "fallback".equals(record.optString("copyStatus"));
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * The observed task is discarded, so next runs whether the lookup found a task, failed or had
     * no record. It does not run when the caller is no longer current, because observeTask() then
     * returns early.
     */
    static void refreshBeforeCanvas(Activity host, NativeProductStickerDialog.Client api, String workspace,
            JSONObject campaign, BooleanSupplier current, Runnable next) {
        NativeTemplateAiReplacementSession.observeTask(host, api, workspace, campaign, current, ignored -> next.run());
    }

    /**
     * Headless counterpart of recover() plus poll(). It takes the task id from the record, or
     * looks it up by operation key, fetches the task once and updates the record. finished
     * receives the fresh task, or null when the record, the task or the check is missing.
     */
    static void observeTask(Activity host, NativeProductStickerDialog.Client api, String workspace,
            JSONObject campaign, BooleanSupplier current, Consumer<JSONObject> finished) {
        String campaignId = campaign.optString("id");
        String storageKey = NativeTemplateAiReplacementSession.key(workspace, campaignId);
        JSONObject record;
        try {
            record = new JSONObject(NativeTemplateAiReplacementSession.preferences(host).getString(storageKey, "{}"));
        } catch (JSONException error) {
            finished.accept(null);
            return;
        }
        String operationId = record.optString("operationId");
        if (operationId.isEmpty()) {
            finished.accept(null);
            return;
        }
        String taskId = record.optString("taskId");
        // Shared continuation for both ways of finding the task. A null task or one with an empty
        // id ends with null and no request.
        Consumer<JSONObject> remember = task -> {
            if (task == null || task.optString("id").isEmpty()) {
                finished.accept(null);
                return;
            }
            api.request("GET", "/api/live/media-tasks/" + NativeApi.enc(task.optString("id")), null, (response, error) -> {
                // No callback at all when the caller is no longer current or the activity is gone.
                if (!current.getAsBoolean() || host.isFinishing() || host.isDestroyed()) return;
                JSONObject fresh = NativeApi.object(response);
                // The fetched task must echo the requested id, have purpose product_sticker and
                // belong to the record's campaign; anything else reports null and leaves the
                // record unchanged.
                if (error != null || fresh == null || fresh.optString("id").isEmpty()
                        || !task.optString("id").equals(fresh.optString("id"))
                        || !"product_sticker".equals(fresh.optString("purpose"))
                        || !record.optString("campaignId").equals(fresh.optString("campaignId"))) {
                    finished.accept(null);
                    return;
                }
                try {
                    // The record is re-read before writing. If its operation id has changed since
                    // it was loaded, for example after a new quote created a new operation, this
                    // older copy is not written back over it.
                    JSONObject stored = new JSONObject(NativeTemplateAiReplacementSession.preferences(host)
                            .getString(storageKey, "{}"));
                    if (!record.optString("operationId").equals(stored.optString("operationId"))) {
                        finished.accept(null);
                        return;
                    }
                    record.put("taskId", fresh.optString("id"));
                    JSONObject result = NativeApi.object(fresh.opt("result"));
                    JSONObject apply = NativeApi.object(result.opt("autoApply"));
                    JSONObject copy = NativeApi.object(result.opt("templateCopy"));
                    record.put("copyStatus", copy.optString("status"));
                    // The phase becomes "applied" only when the task succeeded, autoApply says
                    // applied, and the scene id matches the record. Otherwise only taskId and
                    // copyStatus are updated.
                    if ("success".equals(fresh.optString("status"))
                            && "applied".equals(apply.optString("status"))
                            && record.optString("sceneId").equals(apply.optString("sceneId"))) {
                        record.put("phase", "applied");
                    }
                    // The commit result is not checked and JSON errors are swallowed, so finished
                    // still receives the fresh task even when nothing was stored.
                    NativeTemplateAiReplacementSession.preferences(host).edit()
                            .putString(storageKey, record.toString()).commit();
                } catch (JSONException ignored) {}
                finished.accept(fresh);
            });
        };
        // A stored task id skips the lookup by operation key.
        if (!taskId.isEmpty()) {
            remember.accept(NativeApi.obj("id", taskId));
            return;
        }
        // The workspace for the lookup comes from the stored record, not from the workspace
        // argument.
        String query = "workspaceId=" + NativeApi.enc(record.optString("workspaceId"))
                + "&purpose=product_sticker&operationKey=" + NativeApi.enc(operationId);
        api.request("GET", "/api/live/media-tasks?" + query, null, (response, error) -> {
            if (!current.getAsBoolean() || host.isFinishing() || host.isDestroyed()) return;
            remember.accept(error == null ? NativeApi.object(response).optJSONObject("task") : null);
        });
    }

    /**
     * UI entry point. Any failure while building the session is shown in the body, with a single
     * button that returns the unchanged campaign: no record and no AI selection, a record for
     * another campaign, missing quote fields, or a failed commit.
     */
    static void render(Activity host, NativeUi ui, LinearLayout body, LinearLayout footer,
            NativeProductStickerDialog.Client api, String scope, String workspace, JSONObject campaign,
            JSONObject selection, BooleanSupplier current, Consumer<JSONObject> finished) {
        try {
            new NativeTemplateAiReplacementSession(host, ui, body, footer, api, scope, workspace, campaign, selection,
                    current, finished).open();
        } catch (JSONException | RuntimeException error) {
            body.addView(ui.text("暂未开始生成：" + error.getMessage(), 14, 0xFF6F8078, false));
            footer.addView(ui.button("编辑直播画布", true, () -> finished.accept(campaign)));
        }
    }

    private NativeTemplateAiReplacementSession(Activity host, NativeUi ui, LinearLayout body,
            LinearLayout footer, NativeProductStickerDialog.Client api, String scope, String workspace,
            JSONObject campaign, JSONObject selection, BooleanSupplier current, Consumer<JSONObject> finished)
            throws JSONException {
        this.host = host;
        this.ui = ui;
        this.body = body;
        this.footer = footer;
        this.api = api;
        this.workspace = workspace;
        this.campaign = campaign;
        this.current = current;
        this.finished = finished;
        this.storageKey = NativeTemplateAiReplacementSession.key(scope, campaign.optString("id"));
        // An empty string means no record exists yet for this scope and campaign.
        String saved = NativeTemplateAiReplacementSession.preferences(host).getString(storageKey, "");
        this.newlyConfirmed = selection != null && "ai".equals(selection.optString("mode"));
        if (!saved.isEmpty()) {
            this.record = new JSONObject(saved);
        } else {
            if (!newlyConfirmed) throw new IllegalArgumentException("没有待处理的商品替换任务");
            // Copying through toString() keeps later edits to the record's selection from reaching
            // the caller's selection object.
            JSONObject confirmed = new JSONObject(selection.toString());
            JSONObject quote = confirmed.getJSONObject("quote");
            String templateId = quote.getJSONObject("templateReplacement").getString("templateId");
            String operationId = confirmed.getString("operationId");
            JSONObject request = NativeTemplateAiReplacement.generationRequest(
                    workspace, campaign.getString("id"), templateId, confirmed.getJSONObject("product"),
                    quote, operationId);
            // A new record starts in phase "prepare" with an empty taskId. initialProductIds
            // snapshots the campaign's current products so prepare() can detect edits made to the
            // canvas afterward.
            this.record = new JSONObject()
                    .put("version", 1)
                    .put("workspaceId", workspace)
                    .put("campaignId", campaign.getString("id"))
                    .put("sceneId", campaign.getString("sceneId"))
                    .put("templateId", templateId)
                    .put("operationId", operationId)
                    .put("selection", confirmed)
                    .put("request", request)
                    .put("phase", "prepare")
                    .put("taskId", "")
                    .put("initialProductIds", new JSONArray(NativeTemplateMarketBinding.ids(campaign.opt("productIds"))));
            // Persisted before any network work. save() throws IllegalStateException on a failed
            // commit, which render() catches and reports.
            save();
        }
        // Applied to saved and new records alike: a record whose workspace, campaign or scene
        // differs from the current campaign is rejected rather than resumed.
        if (!workspace.equals(record.getString("workspaceId"))
                || !campaign.getString("id").equals(record.getString("campaignId"))
                || !campaign.getString("sceneId").equals(record.getString("sceneId"))) {
            throw new IllegalArgumentException("生成任务与本场直播间不一致");
        }
    }

    private boolean active() {
        return current.getAsBoolean() && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Comes from the stored selection. prepare() replaces it with the freshly read product before
     * binding, so later calls see the refreshed data.
     */
    private JSONObject product() {
        return record.optJSONObject("selection").optJSONObject("product");
    }

    private String query() {
        return "workspaceId=" + NativeApi.enc(workspace);
    }

    /**
     * commit() writes synchronously and returns false on failure. That failure becomes an
     * exception, so callers never proceed while the stored record is stale.
     */
    private void save() {
        if (!NativeTemplateAiReplacementSession.preferences(host).edit()
                .putString(storageKey, record.toString()).commit()) {
            throw new IllegalStateException("任务记录未保存，当前不会提交新的生成请求");
        }
    }

    /**
     * Unlike save(), failures here are not thrown. The value is usually already in memory, and the
     * user only sees a note that local progress was not saved while the flow continues.
     */
    private void put(String name, Object value) {
        try {
            record.put(name, value);
            save();
        } catch (JSONException | IllegalStateException error) {
            if (active() && status != null) {
                status.setText("任务已记录在服务端，本地进度暂未保存。请继续查询同一次任务。");
            }
        }
    }

    /**
     * Copies every top-level key from the server's campaign into the shared campaign object, which
     * is what finished later receives. JSON errors stop the merge silently.
     */
    private void mergeCampaign(JSONObject changes) {
        try {
            Iterator<String> keys = changes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                campaign.put(key, changes.opt(key));
            }
        } catch (JSONException ignored) {}
    }

    /**
     * The view gets the confirmed cost and a callback that hands back the campaign only while the
     * session is active.
     */
    private void open() {
        visual = NativeTemplateAiReplacementView.build(host, ui, body, footer, api, workspace,
                record.optString("templateId"), product(),
                record.optJSONObject("selection").optJSONObject("quote").optInt("costCredits", 0),
                this::active, () -> {
                    if (active()) finished.accept(campaign);
                });
        status = visual.status;
        retry = visual.retry;
        confirmedCost = visual.cost;
        updateConfirmedCost();
        // Default retry action queries for an existing task without submitting; problem() installs
        // its own action later.
        retry.setOnClickListener(view -> recover(false));
        // Editing is enabled from the start only when a task id is already known.
        visual.editReady(!record.optString("taskId").isEmpty());
        // An applied record finishes at once. Otherwise the canvas is prepared first, or, if it
        // was already prepared, the flow resumes with the task lookup.
        if ("applied".equals(record.optString("phase"))) {
            finished.accept(campaign);
        } else if (!record.optBoolean("prepared")) {
            prepare();
        } else {
            recover(newlyConfirmed);
        }
    }

    private void updateConfirmedCost() {
        confirmedCost.setText("本次 " + record.optJSONObject("selection").optJSONObject("quote")
                .optInt("costCredits", 0) + " 积分");
    }

    /**
     * Clears working even when the session is no longer active, so a later action is not blocked.
     * The retry click hides itself before it runs the action and ignores clicks while a request is
     * in flight.
     */
    private void problem(String message, Runnable action, String label) {
        working = false;
        if (!active()) return;
        visual.error();
        visual.editReady(true);
        status.setText(message);
        retry.setText(label);
        retry.setVisibility(View.VISIBLE);
        retry.setEnabled(true);
        retry.setOnClickListener(view -> {
            if (!active() || working) return;
            retry.setVisibility(View.GONE);
            action.run();
        });
    }

    /**
     * Reads the scene and the product again and checks that neither changed since the quote was
     * confirmed. It then binds the prepared canvas and moves on to recover().
     */
    private void prepare() {
        if (!active() || working) return;
        working = true;
        visual.stage(0);
        visual.editReady(false);
        status.setText("正在准备「" + product().optString("name", "本场商品") + "」的图片与资料…");
        api.request("GET", "/api/live/scenes/" + NativeApi.enc(record.optString("sceneId"))
                + "?" + query(), null, (response, error) -> {
            if (!active()) return;
            if (error != null) {
                problem(error.display(), this::prepare, "重试准备画布");
                return;
            }
            JSONObject scene = NativeApi.object(response);
            JSONObject model = NativeSceneModel.parse(scene.opt("canvas"));
            Set<String> current = NativeTemplateMarketBinding.ids(
                    NativeApi.object(model.opt("template")).opt("productIds"));
            Set<String> initial = NativeTemplateMarketBinding.ids(record.opt("initialProductIds"));
            // Differs from the snapshot: for example, initial {a, b} and current {p}, where p is
            // the selected product, counts as already prepared. Current {a} would instead stop
            // with a message and leave the canvas alone.
            if (!current.equals(initial)) {
                if (current.size() == 1 && current.contains(product().optString("id"))) {
                    put("prepared", true);
                    working = false;
                    recover(newlyConfirmed);
                    return;
                }
                problem("本场商品已经修改，当前不会覆盖。请在模板页重新选择需要替换的商品。",
                        () -> finished.accept(campaign), "返回编辑画布");
                return;
            }
            api.request("GET", "/api/live/products/" + NativeApi.enc(product().optString("id"))
                    + "?" + query(), null, (productResponse, productError) -> {
                if (!active()) return;
                if (productError != null) {
                    problem(productError.display(), this::prepare, "重新读取商品");
                    return;
                }
                JSONObject fresh = NativeApi.object(productResponse);
                JSONObject canvas;
                try {
                    // The product's id, name and primary image must match what was confirmed. Any
                    // difference stops before generation, so the quote is never used for other
                    // product data.
                    if (!product().optString("id").equals(fresh.optString("id"))) {
                        throw new IllegalArgumentException("商品资料已变化，请重新选择");
                    }
                    if (!product().optString("name").equals(fresh.optString("name"))
                            || !product().optString("primaryImageUrl").equals(fresh.optString("primaryImageUrl"))) {
                        throw new IllegalArgumentException("商品名称或图片已变化，本次尚未生成。请重新选择商品并确认。");
                    }
                    canvas = NativeTemplateAiReplacement.prepareProducts(
                            model, fresh, scene.optString("aspectRatio", "9:16"));
                    // The stored product is refreshed and saved before binding. A failed save
                    // lands in the catch and shows as a problem.
                    record.getJSONObject("selection").put("product", fresh);
                    save();
                } catch (JSONException | RuntimeException invalid) {
                    problem(invalid.getMessage(), this::prepare, "重新读取画布");
                    return;
                }
                // After a successful bind, the record moves to prepared and "ready_to_submit"
                // before the task lookup, so reopening skips preparation.
                bind(canvas, scene.optString("canvas"), response2 -> {
                    mergeCampaign(NativeApi.object(response2.opt("campaign")));
                    put("prepared", true);
                    put("phase", "ready_to_submit");
                    working = false;
                    if (active()) recover(newlyConfirmed);
                }, message -> problem(message, this::prepare, "重试准备画布"));
            });
        });
    }

    /**
     * Posts the canvas to the scene's template endpoint. It sends bind_draft when the canvas
     * carries templateDraft and apply otherwise, along with the canvas string read earlier as
     * expectedCanvas.
     */
    private void bind(JSONObject canvas, String expectedCanvas, Consumer<JSONObject> next,
            Consumer<String> failure) {
        if (!active()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("workspaceId", workspace).put("campaignId", record.getString("campaignId"))
                    .put("action", canvas.has("templateDraft") ? "bind_draft" : "apply")
                    .put("canvas", canvas).put("expectedCanvas", expectedCanvas);
        } catch (JSONException error) {
            failure.accept("画布资料未就绪");
            return;
        }
        // Without the canvas string that was read, no request is sent.
        if (expectedCanvas.isEmpty()) {
            failure.accept("画布版本未读取，请重新打开");
            return;
        }
        // A non-cancelable wait dialog blocks the screen until the response arrives and is
        // dismissed on both success and error. next is not gated by active(), so the callers check
        // that themselves.
        AlertDialog wait = new AlertDialog.Builder(host)
                .setMessage("正在保存模板商品，请稍候…").setCancelable(false).create();
        wait.setCanceledOnTouchOutside(false);
        wait.show();
        api.request("POST", "/api/live/scenes/" + NativeApi.enc(record.optString("sceneId"))
                + "/template", body, (response, error) -> {
            if (wait.isShowing()) wait.dismiss();
            if (error != null) {
                if (active()) failure.accept(error.display());
                return;
            }
            next.accept(NativeApi.object(response));
        });
    }

    /**
     * A known task id goes straight to poll(). Otherwise the task is looked up by operation key.
     * When found, its id is recorded; when missing, submit() runs only if canSubmit; otherwise the
     * user is offered recover(true) with the same request.
     */
    private void recover(boolean canSubmit) {
        if (!active() || working) return;
        working = true;
        status.setText("正在查询本次生成进度…");
        if (!record.optString("taskId").isEmpty()) {
            // Cleared before poll(), whose own working check would otherwise return without doing
            // anything.
            working = false;
            poll();
            return;
        }
        api.request("GET", "/api/live/media-tasks?" + query()
                + "&purpose=product_sticker&operationKey="
                + NativeApi.enc(record.optString("operationId")), null, (response, error) -> {
            if (!active()) return;
            working = false;
            if (error != null) {
                problem("任务查询未完成：" + error.display(), () -> recover(false), "重新查询已有任务");
                return;
            }
            JSONObject task = NativeApi.object(response).optJSONObject("task");
            if (task != null && !task.optString("id").isEmpty()) {
                put("taskId", task.optString("id"));
                put("phase", "task");
                poll();
            } else if (canSubmit) {
                submit();
            } else {
                problem("暂未查询到受理任务。点击重试将使用原来的请求和积分报价，不另建生成任务。",
                        () -> recover(true), "重试同一次请求");
            }
        });
    }

    /**
     * Persists the record before the POST. If that fails, no request is sent and the user can only
     * query for an existing task.
     */
    private void submit() {
        if (!active() || working) return;
        working = true;
        visual.stage(1);
        visual.editReady(false);
        try {
            save();
        } catch (IllegalStateException error) {
            problem(error.getMessage(), () -> recover(false), "查询已有任务");
            return;
        }
        // Phase "submission_unknown" is stored before the request, so the record shows that a
        // request may have been sent even if the response never arrives.
        put("phase", "submission_unknown");
        status.setText("正在开始生成透明商品图…");
        api.request("POST", "/api/live/media-tasks", record.optJSONObject("request"), (response, error) -> {
            working = false;
            if (error != null) {
                if (!active()) return;
                // An error mentioning the updated fee means the server rejected the old quote; the
                // user is sent to fetch and confirm a new one instead of querying.
                if (error.display().contains("费用已更新")) {
                    problem("积分报价已更新，本次未提交生成。请查看新报价后再确认。",
                            this::confirmNewQuote, "重新查看积分");
                } else {
                    problem("提交结果需要确认：" + error.display(), () -> recover(false), "查询本次提交结果");
                }
                return;
            }
            JSONObject task = NativeApi.object(response);
            String taskId = task.optString("id");
            // The task id is saved before the active() check, so it is kept even when the screen
            // has already closed.
            if (!taskId.isEmpty()) {
                put("taskId", taskId);
                put("phase", "task");
            }
            if (!active()) return;
            if (taskId.isEmpty()) {
                problem("任务编号尚未确认，请查询本次提交结果。", () -> recover(false), "查询本次提交结果");
            } else {
                handle(task);
            }
        });
    }

    /**
     * Fetches a fresh quote for this template at 1k resolution. It requires positive credits,
     * availability and a policy id, because costCredits defaults to -1 when missing.
     */
    private void confirmNewQuote() {
        if (!active() || working) return;
        working = true;
        String query = query() + "&purpose=product_sticker&quote=1&resolution=1k&templateReplacementId="
                + NativeApi.enc(record.optString("templateId"));
        api.request("GET", "/api/live/media-tasks?" + query, null, (response, error) -> {
            working = false;
            if (!active()) return;
            if (error != null) {
                problem(error.display(), this::confirmNewQuote, "重新查看积分");
                return;
            }
            JSONObject quote = NativeApi.object(response);
            int credits = quote.optInt("costCredits", -1);
            if (credits <= 0 || !quote.optBoolean("available") || quote.optString("policyId").isEmpty()) {
                problem("暂时没有可确认的生成报价。", this::confirmNewQuote, "重新查看积分");
                return;
            }
            new AlertDialog.Builder(host)
                    .setTitle("确认生成积分")
                    .setMessage("生成并替换这张商品贴图需要 " + credits + " 积分。确认后才会提交新的生成请求。")
                    .setNegativeButton("暂不生成", (dialog, which) -> {
                        // Declining or cancelling only shows the retry button again; its action is
                        // still the one problem() installed.
                        if (active()) retry.setVisibility(View.VISIBLE);
                    })
                    .setOnCancelListener(dialog -> {
                        if (active()) retry.setVisibility(View.VISIBLE);
                    })
                    .setPositiveButton("确认生成 · " + credits + "积分", (dialog, which) -> {
                        // Confirming starts a new operation "template-ai-" plus a random UUID,
                        // clears taskId and rebuilds the request from the new quote. The
                        // recover(true) that follows finds no task for the new key and submits.
                        if (!active() || working) return;
                        try {
                            String operationId = "template-ai-" + UUID.randomUUID();
                            record.getJSONObject("selection").put("quote", quote).put("operationId", operationId);
                            record.put("operationId", operationId).put("taskId", "")
                                    .put("request", NativeTemplateAiReplacement.generationRequest(
                                            workspace, record.getString("campaignId"), record.getString("templateId"),
                                            product(), quote, operationId));
                            save();
                            updateConfirmedCost();
                            retry.setVisibility(View.GONE);
                            recover(true);
                        } catch (JSONException | RuntimeException error1) {
                            problem(error1.getMessage(), this::confirmNewQuote, "重新查看积分");
                        }
                    }).show();
        });
    }

    /**
     * Fetches the stored task. A network error only reschedules the query; it never resubmits.
     */
    private void poll() {
        if (!active() || working) return;
        working = true;
        visual.stage(1);
        visual.editReady(!record.optString("taskId").isEmpty());
        api.request("GET", "/api/live/media-tasks/" + NativeApi.enc(record.optString("taskId")),
                null, (response, error) -> {
                    working = false;
                    if (!active()) return;
                    if (error != null) {
                        status.setText("正在确认生成进度；暂时连接不上时继续查询，不重复提交。");
                        schedulePoll();
                        return;
                    }
                    handle(NativeApi.object(response));
                });
    }

    private void handle(JSONObject task) {
        if (!active()) return;
        // A task whose id, purpose or campaign does not match the record is not acted upon.
        if (!record.optString("taskId").equals(task.optString("id"))
                || !"product_sticker".equals(task.optString("purpose"))
                || !record.optString("campaignId").equals(task.optString("campaignId"))) {
            problem("返回的生成任务与本次商品替换不一致。", () -> recover(false), "重新查询任务");
            return;
        }
        visual.editReady(true);
        String taskStatus = task.optString("status");
        // Success has several outcomes, read from result.autoApply. "applied" on this scene
        // finishes. "pending" polls again. "conflict" sends the user back to the canvas, and
        // "failed" offers a manual recheck. A saved asset without an apply status also waits for a
        // manual recheck; anything else keeps polling.
        if ("success".equals(taskStatus)) {
            JSONObject autoApply = NativeApi.object(NativeApi.object(task.opt("result")).opt("autoApply"));
            if ("applied".equals(autoApply.optString("status"))
                    && record.optString("sceneId").equals(autoApply.optString("sceneId"))) {
                JSONObject copy = NativeApi.object(NativeApi.object(task.opt("result")).opt("templateCopy"));
                // copyStatus is stored before the phase, so copyNeedsReview() sees both once the
                // phase reads "applied".
                put("copyStatus", copy.optString("status"));
                put("phase", "applied");
                finished.accept(campaign);
            } else if ("pending".equals(autoApply.optString("status"))) {
                visual.stage(2);
                status.setText("商品图已保存，正在适配文案并填回画布…");
                schedulePoll();
            } else if ("conflict".equals(autoApply.optString("status"))) {
                problem("商品图已保存。本场画布有新的商品或图层修改，生成结果不会覆盖这些编辑。",
                        () -> finished.accept(campaign), "打开本场画布");
            } else if ("failed".equals(autoApply.optString("status"))) {
                problem("商品图已保存，暂未填入画布。可以继续编辑，稍后再查询结果。",
                        this::poll, "重新查看结果");
            } else if (NativeApi.object(task.opt("result")).optJSONObject("asset") != null) {
                problem("商品图已保存，正在确认本场画布的替换结果。", this::poll, "查询替换结果");
            } else {
                visual.stage(1);
                status.setText("正在去除背景，保存透明商品图…");
                schedulePoll();
            }
        } else if ("failed".equals(taskStatus) || "canceled".equals(taskStatus)) {
            // Failed and canceled tasks mark the record failed. The only way forward is a new
            // quote, which creates a new operation id.
            put("phase", "failed");
            JSONObject info = NativeApi.object(task.opt("info"));
            problem(info.optString("errorMessage", "生成没有成功。")
                    + " 原画布已保留，可到积分记录查看退回情况。", this::confirmNewQuote, "查看积分后重新生成");
        } else {
            visual.stage(1);
            status.setText("正在生成透明商品图，完成后按模板的位置与比例填入画布。");
            schedulePoll();
        }
    }

    /**
     * Delayed callbacks are never removed. Each one rechecks active() when it fires, and poll()
     * ignores it while another request is running.
     */
    private void schedulePoll() {
        handler.postDelayed(() -> {
            if (active()) poll();
        }, 5_000L);
    }

    /**
     * Re-reads the scene and requires exactly one template product, the selected one, before
     * binding the task's result into the canvas. On success it merges the campaign, marks the
     * record applied and finishes.
     */
    private void apply(JSONObject task) {
        if (!active() || working) return;
        working = true;
        visual.stage(2);
        visual.editReady(false);
        status.setText("商品图已生成，正在填入本场直播画布…");
        api.request("GET", "/api/live/scenes/" + NativeApi.enc(record.optString("sceneId"))
                + "?" + query(), null, (response, error) -> {
            if (!active()) return;
            if (error != null) {
                problem(error.display(), () -> apply(task), "重试替换生成结果");
                return;
            }
            JSONObject scene = NativeApi.object(response);
            JSONObject model = NativeSceneModel.parse(scene.opt("canvas"));
            JSONObject canvas;
            try {
                JSONObject template = NativeApi.object(model.opt("template"));
                JSONArray ids = template.optJSONArray("productIds");
                // For example, productIds ["p"] with selected product p passes; an empty list, two
                // entries or a different id stop with a message.
                if (ids == null || ids.length() != 1 || !product().optString("id").equals(ids.optString(0))) {
                    throw new IllegalArgumentException("本场商品已更换。生成结果已保存在商品贴图库，请确认商品后再使用。");
                }
                canvas = NativeTemplateAiReplacement.bindSuccessfulTask(
                        model, product(), scene.optString("aspectRatio", "9:16"), task, workspace,
                        record.optString("templateId"));
            } catch (JSONException | IllegalArgumentException error1) {
                problem(error1.getMessage(), this::poll, "重新检查生成结果");
                return;
            }
            bind(canvas, scene.optString("canvas"), response2 -> {
                mergeCampaign(NativeApi.object(response2.opt("campaign")));
                put("phase", "applied");
                working = false;
                if (active()) finished.accept(campaign);
            }, message -> problem("生成结果已保存，画布替换未完成："
                    + message, () -> apply(task), "重试替换生成结果"));
        });
    }

}
