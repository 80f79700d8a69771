/*
 * Runs the template market for one scene. open() chains its requests: scene detail, then the
 * campaign's sticker-purpose tasks used as product summaries, then up to six product details and
 * their posters, then the workspace's stickers. After that it shows NativeTemplateMarketDialog on
 * a copy of the canvas. The dialog calls back through the Actions methods to swap products,
 * presenter, background or sticker; each builds a picker from API data and passes a changed
 * template copy to the dialog's callback. apply() first turns a catalog presenter into an owned
 * avatar when needed, then posts the template, merges the returned campaign into the shared
 * campaign object and registers an undo that restore() replays. Async callbacks check active()
 * before touching UI or state, and the applying flag lets only one apply or restore run at a time.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog's Actions callbacks on top of the API and the scene editor. The session is
 * built per scene and keeps its caches for as long as the instance lives.
 */
final class NativeTemplateMarketSession implements NativeTemplateMarketDialog.Actions {
    /**
     * Shows every dialog and toast; it is also checked in active() so that work stops once it is
     * finishing or destroyed.
     */
    private final Activity host;
    private final NativeUi ui;
    private final NativeApi api;
    private final String workspace;
    private final String namespace;
    /**
     * Shared with the caller and changed in place: postApply and restore copy every key of the
     * server's returned campaign into it, so other holders see the new avatar and products.
     */
    private final JSONObject campaign;
    private final JSONObject scene;
    /**
     * Live canvas. It is only read here, through a string copy in open(), so previews never change
     * it.
     */
    private final JSONObject canvas;
    private final NativeSceneEditor editor;
    /**
     * Outside predicate for whether this session is still the current one; when it turns false,
     * every pending callback does nothing.
     */
    private final BooleanSupplier current;
    /**
     * Receives the canvas the server stored after a successful apply or restore.
     */
    private final Consumer<JSONObject> saved;
    /**
     * Scene aspect ratio, read once in the constructor. It is passed to previews, showcase
     * galleries and sticker placement.
     */
    private final String ratio;
    /**
     * Product details loaded by open(), at most six and in summary order; seeds the suggested
     * template.
     */
    private JSONArray products = new JSONArray();
    /**
     * Assets from successful product_sticker tasks across the workspace. It stays empty when that
     * request fails, and it is read by autoSticker and chooseSticker.
     */
    private JSONArray stickers = new JSONArray();
    /**
     * Product detail by product id, filled by open() and updated whenever chooseProducts confirms
     * a selection.
     */
    private final Map<String, JSONObject> productDetails = new HashMap<>();
    /**
     * Avatar rows shown in the picker, keyed by "catalog:" plus the id for stock presenters and by
     * the bare id for owned avatars.
     */
    private final Map<String, JSONObject> avatarChoices = new HashMap<>();
    /**
     * Preview bitmaps by load key. Entries are only added on a successful load, so later previews
     * of the same key draw at once.
     */
    private final Map<String, Bitmap> previewMedia = new HashMap<>();
    /**
     * Boards waiting on a load that is in flight for a key. If a key is present, a request for it
     * is already running.
     */
    private final Map<String, List<NativeSceneBoard>> waitingMedia = new HashMap<>();
    /**
     * True from the start of an apply or restore until its server reply is handled; blocks a
     * second one from starting.
     */
    private boolean applying;
    /**
     * Completion callback of the running apply; completeApply hands it one result and clears it.
     */
    private Consumer<Boolean> applyCompletion;

    NativeTemplateMarketSession(Activity host, NativeUi ui, NativeApi api,
                                String workspace, String namespace, JSONObject campaign, JSONObject scene,
                                JSONObject canvas, NativeSceneEditor editor, BooleanSupplier current,
                                Consumer<JSONObject> saved) {
        this.host = host; this.ui = ui; this.api = api; this.workspace = workspace; this.namespace = namespace;
        this.campaign = campaign; this.scene = scene; this.canvas = canvas; this.editor = editor; this.current = current; this.saved = saved;
        // Scenes without an aspectRatio field are treated as portrait 9:16.
        this.ratio = scene.optString("aspectRatio", "9:16");
    }

    /**
     * All three checks must pass; any callback that sees false drops its reply.
     */
    private boolean active() { return current.getAsBoolean() && !host.isFinishing() && !host.isDestroyed(); }
    /**
     * Workspace id URL-encoded, so every query string starts with the same scope parameter.
     */
    private String query() { return "workspaceId=" + enc(workspace); }
    private static String enc(String value) {
        // UTF-8 is always present on the platform, so the checked exception is only rewrapped as
        // unchecked. URLEncoder turns a space into '+', so "a b" becomes "a+b".
        try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }
    /**
     * A response is either a bare array or an object whose items field holds the array; both
     * shapes give a JSONArray here.
     */
    private static JSONArray list(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : NativeApi.array(NativeApi.object(value).opt("items"));
    }

    private void error(String title, String message) {
        // Skips the dialog when the session is inactive, so no window is shown for a host that is
        // finishing or gone.
        if (active()) new android.app.AlertDialog.Builder(host).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }
    private void toast(String message) { if (active()) Toast.makeText(host, message, Toast.LENGTH_LONG).show(); }

    /**
     * Opens the market on its normal landing view, with no item preselected.
     */
    void open() { open(null); }

    /**
     * Each step waits for the one before it; any failure shows an error and ends the chain, except
     * the last sticker request, which falls back to no stickers.
     */
    void open(JSONObject selectedMarketItem) {
        final JSONObject selected;
        try {
            // Copied through a string round trip so the dialog's edits never reach the caller's
            // object; malformed JSON ends the flow here.
            selected = selectedMarketItem == null
                    ? null : new JSONObject(selectedMarketItem.toString());
        } catch (JSONException invalidSelection) {
            error("模板资料未就绪", "请重新选择模板。");
            return;
        }
        // The local template catalog must load before any request; if it cannot be read, the
        // market does not open.
        try { NativeTemplateCatalog.initialize(host); }
        catch (java.io.IOException | JSONException e) { error("模板目录未读取", "请重新安装最新版本。"); return; }
        // Scene detail carries suggestedTemplate, which later receives seeded product data and is
        // shown next to the current canvas.
        api.request("GET", "/api/live/scenes/" + enc(scene.optString("id")) + "?" + query(), null, (response, failure) -> {
            if (!active()) return;
            if (failure != null) { error("模板资料未读取", failure.display()); return; }
            final JSONObject detail = NativeApi.object(response);
            final JSONObject suggested = NativeApi.object(detail.opt("suggestedTemplate"));
            // Campaign-scoped sticker tasks with references=1. Their items are used as product
            // summaries, whose ids completeProducts then fetches in full.
            api.request("GET", "/api/live/media-tasks?" + query() + "&campaignId=" + enc(campaign.optString("id"))
                    + "&purpose=product_sticker&references=1", null, (q, qFailure) -> {
                if (!active()) return;
                if (qFailure != null) { error("商品资料未读取", qFailure.display()); return; }
                completeProducts(list(q), loaded -> {
                    products = loaded;
                    // Indexes the loaded details by id; items that are not objects are skipped.
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject item = products.optJSONObject(i);
                        if (item != null) productDetails.put(item.optString("id"), item);
                    }
                    try {
                        // The market works on a copy so the preview never changes the live canvas.
                        JSONObject coordinator = new JSONObject(canvas.toString());
                        // Seeds the suggested template with the loaded products, passing whether
                        // the canvas copy already has an avatar.
                        suggested.put("template", NativeTemplateMarketBinding.seed(products, suggested.optJSONObject("template"), NativeTemplateMarketBinding.hasAvatar(coordinator)));
                        // Writes the campaign's avatar id into every avatar layer of the copy
                        // before any preview draws it.
                        bindCurrentAvatar(coordinator);
                        // Product posters must reach the editor before the stickers are fetched
                        // and the dialog builds previews.
                        loadProducts(products, () -> {
                            if (!active()) return;
                            // Workspace-wide sticker tasks without a campaign filter; autoSticker
                            // and chooseSticker filter them by product later.
                            api.request("GET", "/api/live/media-tasks?" + query() + "&purpose=product_sticker",
                                    null, (sq, sFailure) -> {
                                if (!active()) return;
                                stickers = sFailure == null ? successfulStickers(list(sq)) : new JSONArray();
                                // When the canvas is already a commerce template, its own template
                                // block drives sticker matching; otherwise the suggested one does.
                                final JSONObject preview = NativeCommerceTemplate.isTemplate(coordinator)
                                        ? coordinator.optJSONObject("template")
                                        : suggested.optJSONObject("template");
                                // May put a matching sticker into the canvas copy before the
                                // dialog shows it.
                                autoSticker(coordinator, preview, () -> {
                                    if (!active()) return;
                                    // create and detail both draw through preview() and differ
                                    // only in the fast flag; showcase shows a text placeholder
                                    // when the gallery cannot be built.
                                    NativeTemplateMarketDialog.Preview renderer = new NativeTemplateMarketDialog.Preview() {
                                        @Override public View create(JSONObject item) {
                                            return preview(item, false);
                                        }
                                        @Override public View detail(JSONObject item, boolean complete) {
                                            return preview(item, complete);
                                        }
                                        @Override public View showcase(JSONObject item, Runnable play) {
                                            try {
                                                return NativeTemplateShowcase.createGalleryView(host, item, ratio, play);
                                            } catch (org.json.JSONException | IllegalArgumentException e) {
                                                return ui.text("示例素材暂未就绪", 12, 0xFF6F8078, false);
                                            }
                                        }
                                    };
                                    // With no preselection the dialog opens normally; otherwise
                                    // showSelected opens it on the copied item.
                                    if (selected == null) {
                                        NativeTemplateMarketDialog.show(host, ui, coordinator, suggested, ratio, namespace,
                                                this::active, renderer, this);
                                    } else {
                                        NativeTemplateMarketDialog.showSelected(host, ui, coordinator, suggested, ratio,
                                                namespace, this::active, renderer, this, selected);
                                    }
                                });
                            });
                        });
                    } catch (JSONException e) { error("模板资料未就绪", "请重新打开画布。"); }
                });
            });
        });
    }

    /**
     * Fetches full details for the first six summaries in parallel. The counters sit in
     * one-element arrays because the lambdas need effectively final variables, and details keeps
     * summary order whatever order the replies arrive in. With 8 summaries, 6 requests go out, and
     * done runs only after the sixth reply and only if none failed.
     */
    private void completeProducts(JSONArray summaries, java.util.function.Consumer<JSONArray> done) {
        int length = Math.min(6, summaries.length());
        if (length == 0) {
            // No summaries means no requests; done gets an empty array at once.
            done.accept(new JSONArray());
            return;
        }
        int[] waiting = {length};
        boolean[] failed = {false};
        JSONObject[] details = new JSONObject[length];
        for (int index = 0; index < length; index++) {
            JSONObject summary = summaries.optJSONObject(index);
            if (summary == null) {
                // A summary that is not an object counts as a failure but still uses up its slot
                // in the countdown.
                failed[0] = true;
                if (--waiting[0] == 0) {
                    error("商品资料未读取", "请重新打开模板市场。");
                }
                continue;
            }
            final int position = index;
            api.request("GET", "/api/live/products/" + enc(summary.optString("id"))
                    + "?" + query(), null, (response, failure) -> {
                if (!active()) return;
                if (failure != null) {
                    failed[0] = true;
                } else {
                    details[position] = NativeApi.object(response);
                }
                // Replies that are not the last only record their outcome.
                if (--waiting[0] > 0) {
                    return;
                }
                // One failed product aborts the whole set, so done never receives a partial list.
                if (failed[0]) {
                    error("商品资料未读取", "请重新打开模板市场，或检查商品是否已删除。");
                    return;
                }
                JSONArray loaded = new JSONArray();
                // Rebuilt in position order, so the first summary's product stays first.
                for (JSONObject detail : details) loaded.put(detail);
                done.accept(loaded);
            });
        }
    }

    /**
     * Creates an empty layers array if the canvas has none, then sets the campaign's avatar id on
     * each avatar layer's properties.
     */
    private void bindCurrentAvatar(JSONObject target) throws JSONException {
        JSONArray layers = target.optJSONArray("layers");
        if (layers == null) { layers = new JSONArray(); target.put("layers", layers); }
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && "avatar".equals(layer.optString("type"))) {
                JSONObject properties = NativeApi.object(layer.opt("properties"));
                properties.put("avatarId", campaign.optString("avatarId"));
            }
        }
    }

    /**
     * Loads the poster of each of the first six products and hands it to the editor; done runs
     * once every slot has counted down. With 3 products where one has no image, the count goes 3→2
     * at once and the two poster callbacks take it to 0.
     */
    private void loadProducts(JSONArray source, Runnable done) {
        int length = Math.min(6, source.length());
        if (length == 0) { done.run(); return; }
        int[] waiting = {length};
        for (int index = 0; index < length; index++) {
            JSONObject product = source.optJSONObject(index);
            // Entries with no image or no object count down right away, so they never hold up
            // done.
            if (product == null || product.optString("primaryImageUrl").isEmpty()) {
                if (--waiting[0] == 0) done.run();
                continue;
            }
            api.mediaPoster(workspace, product.optString("primaryImageUrl"), false, (result, failure) -> {
                // An inactive session stops here without counting down, so done is not called.
                if (!active()) return;
                if (failure == null && result instanceof Bitmap) {
                    // The count drops only after the editor reports that it has taken the poster.
                    editor.showMarketProductPoster(product, (Bitmap) result, () -> {
                        if (--waiting[0] == 0) done.run();
                    });
                } else {
                    // A poster that fails gives a toast but still counts down, so one bad image
                    // cannot stall the market.
                    toast("商品图片未加载，仍可换用其他商品");
                    if (--waiting[0] == 0) done.run();
                }
            });
        }
    }

    /**
     * Builds a decorated preview canvas and has the editor render it. Only NativeSceneBoard views
     * get media: image layers load their market asset's poster, and avatar layers load a catalog
     * presenter poster or a custom avatar poster that the editor does not hold yet. The fast flag
     * is passed to decoratePreview unchanged.
     */
    private View preview(JSONObject template, boolean fast) {
        try {
            JSONObject previewCanvas = NativeTemplateShowcase.decoratePreview(template, ratio, fast);
            View view = editor.previewCommerceTemplate(previewCanvas);
            // Other view types are returned as they are, without local media or queued posters.
            if (!(view instanceof NativeSceneBoard)) return view;
            NativeSceneBoard board = (NativeSceneBoard) view;
            NativeTemplateShowcase.bindLocalMedia(board, previewCanvas);
            JSONArray previewLayers = previewCanvas.optJSONArray("layers");
            if (previewLayers == null) return board;
            for (int index = 0; index < previewLayers.length(); index++) {
                JSONObject layer = previewLayers.optJSONObject(index);
                if (layer == null) continue;
                JSONObject properties = NativeApi.object(layer.opt("properties"));
                // Layers marked previewOnly already carry their media and are never loaded here.
                if (properties.optBoolean("previewOnly")) continue;
                if ("image".equals(layer.optString("type"))) {
                    String assetId = properties.optString("assetId");
                    // Only assets the editor knows as market assets are loaded, keyed by asset id;
                    // thumbnailUrl is used before url.
                    JSONObject asset = editor.marketAsset(assetId);
                    if (asset != null) {
                        queuePreviewMedia(assetId, board, done -> api.mediaPoster(workspace,
                                asset.optString("thumbnailUrl", asset.optString("url")), false, done), false);
                    }
                }
                if ("avatar".equals(layer.optString("type")) && layer.optBoolean("visible", true)) {
                    String customAvatarId = properties.optString("avatarId");
                    // The editor's poster cache is checked under previewAvatarKey when present,
                    // otherwise under the avatar id; the load itself is keyed "avatar:" plus the
                    // id.
                    String posterId = properties.optString("previewAvatarKey", customAvatarId);
                    String catalogId = properties.optString("catalogId");
                    if (!catalogId.isEmpty() && !editor.hasMarketAvatarPoster("catalog:" + catalogId)) {
                        // Clears the board's avatar bitmap until the queued load delivers one.
                        board.setAvatarBitmap(null);
                        queuePreviewMedia("catalog:" + catalogId, board,
                                done -> api.catalogAvatarPoster(workspace, catalogId, done), true);
                    }
                    // The campaign's own avatar is not fetched here, and neither is one whose
                    // poster the editor already has.
                    if (!customAvatarId.isEmpty()
                            && !customAvatarId.equals(campaign.optString("avatarId"))
                            && !editor.hasMarketAvatarPoster(posterId)) {
                        board.setAvatarBitmap(null);
                        // Owned avatars are found by listing the workspace's avatars and matching
                        // the id, then loading that avatar's poster.
                        queuePreviewMedia("avatar:" + customAvatarId, board, done ->
                                api.request("GET", "/api/live/avatars?" + query(), null,
                                        (response, failure) -> {
                                            if (failure != null) {
                                                done.done(null, failure);
                                                return;
                                            }
                                            JSONArray avatars = list(response);
                                            for (int candidate = 0; candidate < avatars.length(); candidate++) {
                                                JSONObject avatar = avatars.optJSONObject(candidate);
                                                if (avatar != null && customAvatarId.equals(
                                                        avatar.optString("id"))) {
                                                    loadAvatarPoster(avatar, done);
                                                    return;
                                                }
                                            }
                                            // No matching avatar gives a null result, which
                                            // queuePreviewMedia treats as nothing to draw.
                                            done.done(null, null);
                                        }), true);
                    }
                }
            }
            return board;
        } catch (JSONException | IllegalArgumentException e) {
            return ui.text("请选择商品后预览", 12, 0xFF6F8078, false);
        }
    }

    /**
     * Has three cases: a cached bitmap is applied at once; a key already in flight adds the board
     * to its waiters; otherwise a new load starts. If three boards ask for the same key before the
     * reply, one request runs and all three are updated. The avatar flag picks setAvatarBitmap
     * over setMediaBitmap.
     */
    private void queuePreviewMedia(String key, NativeSceneBoard board,
                                   java.util.function.Consumer<NativeApi.Result> loader,
                                   boolean avatar) {
        Bitmap cached = previewMedia.get(key);
        if (cached != null) {
            if (avatar) board.setAvatarBitmap(cached);
            else board.setMediaBitmap(key, cached);
            return;
        }
        List<NativeSceneBoard> waiting = waitingMedia.get(key);
        if (waiting != null) {
            waiting.add(board);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(board);
        waitingMedia.put(key, waiting);
        loader.accept((result, failure) -> {
            // The waiters are removed before any other check, so a failed or dropped load leaves
            // the key free to be requested again.
            List<NativeSceneBoard> targets = waitingMedia.remove(key);
            if (!active() || targets == null || failure != null || !(result instanceof Bitmap)) return;
            Bitmap bitmap = (Bitmap) result;
            // Only successful bitmaps are cached; failures leave no entry.
            previewMedia.put(key, bitmap);
            for (NativeSceneBoard target : targets) {
                if (avatar) target.setAvatarBitmap(bitmap);
                else target.setMediaBitmap(key, bitmap);
            }
        });
    }

    /**
     * Keeps result.asset from tasks with status success whose asset has an id and at least one
     * product id; all other tasks are dropped.
     */
    private JSONArray successfulStickers(JSONArray source) {
        JSONArray output = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject task = source.optJSONObject(index);
            if (task == null || !"success".equals(task.optString("status"))) continue;
            JSONObject asset = NativeApi.object(NativeApi.object(task.opt("result")).opt("asset"));
            if (!asset.optString("id").isEmpty()
                    && NativeTemplateMarketBinding.ids(asset.opt("productIds")).size() > 0) {
                output.put(asset);
            }
        }
        return output;
    }

    /**
     * Takes the first sticker that matches the preview template and uses it in place of any
     * existing product_sticker layers. It then loads that sticker's poster and calls done after
     * the load. A null preview has nothing to match, so done runs at once.
     */
    private void autoSticker(JSONObject template, JSONObject preview, Runnable done) {
        if (preview == null) { done.run(); return; }
        for (int index = 0; index < stickers.length(); index++) {
            JSONObject asset = stickers.optJSONObject(index);
            if (asset != null && NativeTemplateMarketBinding.matches(asset, preview)) {
                try {
                    JSONArray layers = template.getJSONArray("layers");
                    // Runs backwards so that removing a layer does not shift the indices still to
                    // be scanned.
                    for (int scan = layers.length() - 1; scan >= 0; scan--) {
                        JSONObject properties = NativeApi.object(
                                NativeApi.object(layers.opt(scan)).opt("properties"));
                        if ("product_sticker".equals(properties.optString("role"))) layers.remove(scan);
                    }
                    int position = NativeSceneModel.insertProductSticker(layers, asset, ratio);
                    // Stores the sticker's product ids on the inserted layer as a JSON array
                    // string, not as an array.
                    layers.getJSONObject(position).getJSONObject("properties")
                            .put("productIds", new JSONArray(
                                    NativeTemplateMarketBinding.ids(asset.opt("productIds"))).toString());
                    loadMedia(asset, done);
                    return;
                } catch (JSONException | IllegalArgumentException e) {
                    // Insertion errors give a toast and leave the loop; done still runs below.
                    toast("该贴图不能放入当前画布，已使用商品图片");
                    break;
                }
            }
        }
        done.run();
    }

    /**
     * Lists up to 100 products with checkboxes. Boxes start checked from the template's
     * productIds, and a LinkedHashSet keeps check order so the first chosen stays first. On
     * confirm, each selected product's detail is fetched, posters are loaded, and the template is
     * reseeded before it goes to the callback.
     */
    @Override public void chooseProducts(JSONObject template, Consumer<JSONObject> callback) {
        api.request("GET", "/api/live/products?" + query() + "&pageSize=100", null, (r, failure) -> {
            if (!active()) return;
            if (failure != null) { error("商品库未读取", failure.display()); return; }
            final JSONArray source = list(r);
            // An empty library ends the flow with a hint instead of an empty picker.
            if (source.length() == 0) {
                error("还没有商品", "请先在首页的商品中添加商品和图片，再回来选模板。");
                return;
            }
            final java.util.LinkedHashSet<String> selected =
                    new java.util.LinkedHashSet<>(NativeTemplateMarketBinding.ids(template.opt("productIds")));
            LinearLayout content = ui.column();
            content.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(12));
            content.addView(ui.text("选主推商品，可组合最多6件；第一件用于标题和售价", 13, 0xFF6F8078, false));
            LinearLayout list = ui.column(); ScrollView scroll = new ScrollView(host); scroll.addView(list);
            content.addView(scroll, new LinearLayout.LayoutParams(-1, ui.d(320)));
            for (int index = 0; index < source.length(); index++) {
                JSONObject product = source.optJSONObject(index);
                if (product == null) continue;
                LinearLayout row = ui.row(); row.setPadding(0, ui.d(7), 0, ui.d(7));
                ImageView thumb = new ImageView(host); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumb.setBackground(ui.surface(0xFFF2F7F3, 10));
                row.addView(thumb, new LinearLayout.LayoutParams(ui.d(56), ui.d(62)));
                CheckBox check = new CheckBox(host); check.setText(product.optString("name", "商品"));
                check.setTextColor(0xFF1F2D27); check.setTextSize(15); check.setChecked(selected.contains(product.optString("id")));
                row.addView(check, new LinearLayout.LayoutParams(0, -2, 1));
                check.setOnCheckedChangeListener((ignored, enabled) -> {
                    String productId = product.optString("id");
                    if (enabled) {
                        // A seventh check is undone. The setChecked(false) call runs this listener
                        // again with enabled false, which removes an id that was never added, so
                        // the set is unchanged.
                        if (selected.size() >= 6) {
                            check.setChecked(false);
                            toast("最多组合6件商品");
                            return;
                        }
                        selected.add(productId);
                    } else {
                        selected.remove(productId);
                    }
                });
                list.addView(row);
                // Thumbnails load asynchronously; rows without an image URL keep only the
                // background.
                if (!product.optString("primaryImageUrl").isEmpty()) {
                    api.mediaPoster(workspace, product.optString("primaryImageUrl"), false, (bitmap, loadFailure) -> {
                        if (active() && loadFailure == null && bitmap instanceof Bitmap) thumb.setImageBitmap((Bitmap) bitmap);
                    });
                }
            }
            final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(host)
                    .setTitle("更换商品").setView(content).setNegativeButton("取消", null)
                    .setPositiveButton("使用所选商品", null).create();
            dialog.show();
            // getButton only returns the button once the dialog is shown, which is why this comes
            // after show().
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                if (selected.isEmpty()) {
                    toast("请选择至少一件商品");
                    return;
                }
                // Disabled while the details load so a second tap cannot start a second round;
                // failures turn it back on.
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                JSONArray chosen = new JSONArray();
                // A snapshot in selection order. Details arrive in any order into loadedDetails
                // and are put back into this order afterwards.
                final List<String> requested = new ArrayList<>(selected);
                int[] remaining = {requested.size()};
                boolean[] failed = {false};
                Map<String, JSONObject> loadedDetails = new HashMap<>();
                for (String productId : requested) {
                    final String expectedId = productId;
                    api.request("GET", "/api/live/products/" + enc(expectedId) + "?" + query(),
                            null, (detail, loadFailure) -> {
                                // Replies are dropped once the dialog is cancelled or the session
                                // goes inactive.
                                if (!active() || !dialog.isShowing()) return;
                                if (loadFailure != null) {
                                    failed[0] = true;
                                } else {
                                    loadedDetails.put(expectedId, NativeApi.object(detail));
                                }
                                // If any product fails, the dialog stays open with the button
                                // enabled again for a retry.
                                if (--remaining[0] > 0) return;
                                if (failed[0]) {
                                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    toast("商品资料未完整读取，请重试");
                                    return;
                                }
                                for (String id : requested) {
                                    JSONObject loadedDetail = loadedDetails.get(id);
                                    chosen.put(loadedDetail);
                                    productDetails.put(id, loadedDetail);
                                }
                                // Posters are in the editor before reseeding; the presenter flag
                                // is true only when the template's presenterMode is avatar.
                                loadProducts(chosen, () -> {
                                    if (!active()) return;
                                    try {
                                        JSONObject seeded = NativeTemplateMarketBinding.seed(chosen, template,
                                                "avatar".equals(template.optString("presenterMode")));
                                        dialog.dismiss();
                                        callback.accept(seeded);
                                    } catch (JSONException invalid) {
                                        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                        toast("商品资料暂时无法使用");
                                    }
                                });
                            });
                }
            });
        });
    }

    /**
     * Fetches featured stock presenters and then the user's own avatars. The picker opens if
     * either succeeds and shows an error only when both fail. It offers a product-only option, the
     * template's recommended presenter, the other stock presenters, and owned avatars that are
     * ready.
     */
    @Override public void chooseAvatar(JSONObject base, Consumer<JSONObject> callback) {
        api.request("GET", "/api/live/stock-avatars?" + query() + "&featured=1", null, (stockResponse, stockFailure) -> {
            if (!active()) return;
            api.request("GET", "/api/live/avatars?" + query(), null, (response, failure) -> {
                if (!active()) return;
                if (stockFailure != null && failure != null) {
                    error("主播未读取", failure.display()); return;
                }
                LinearLayout content = ui.column();
                content.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(12));
                // A holder for the dialog, because row handlers are created before it exists; they
                // read it only when tapped, after it has been set.
                final android.app.AlertDialog[] picker = new android.app.AlertDialog[1];
                ui.action(content, "纯商品展示 · 不使用数字人", false, () -> {
                    try {
                        // Product-only mode copies the base, removes every avatar layer from the
                        // end backwards, and sets presenterMode to product.
                        JSONObject replacement = new JSONObject(base.toString());
                        JSONArray layers = replacement.getJSONArray("layers");
                        for (int scan = layers.length() - 1; scan >= 0; scan--) {
                            if ("avatar".equals(NativeApi.object(layers.opt(scan)).optString("type"))) {
                                layers.remove(scan);
                            }
                        }
                        replacement.getJSONObject("template").put("presenterMode", "product");
                        picker[0].dismiss();
                        callback.accept(replacement);
                    } catch (JSONException invalid) {
                        toast("请重新打开模板");
                    }
                });
                JSONArray stock = stockFailure == null ? list(stockResponse) : new JSONArray();
                JSONArray avatars = failure == null ? list(response) : new JSONArray();
                // The recommended presenter is picked from the stock list by the catalog for this
                // template; it is shown first under its own heading.
                JSONObject recommendedAvatar = NativeTemplateCatalog.recommendedPresenter(
                        base.optJSONObject("template"), stock);
                if (recommendedAvatar != null) {
                    content.addView(ui.text("模板推荐主播 · 可更换", 14, 0xFF1F2D27, true));
                    addAvatarChoice(content, recommendedAvatar, true, base, callback, picker);
                }
                if (stock.length() > 0) content.addView(ui.text("公开主播", 14, 0xFF1F2D27, true));
                for (int index = 0; index < stock.length(); index++) {
                    JSONObject recommended = stock.optJSONObject(index);
                    // Every stock entry is added except the one whose id equals the recommended
                    // presenter; null entries pass this check, but addAvatarChoice ignores them.
                    if (recommendedAvatar == null || recommended == null
                            || !recommendedAvatar.optString("id").equals(recommended.optString("id"))) {
                        addAvatarChoice(content, recommended, true, base, callback, picker);
                    }
                }
                if (avatars.length() > 0) content.addView(ui.text("我的主播", 14, 0xFF1F2D27, true));
                for (int index = 0; index < avatars.length(); index++) {
                    JSONObject avatar = avatars.optJSONObject(index);
                    // Owned avatars must be ready and have a source video, since that video is the
                    // poster fallback in loadAvatarPoster.
                    if (avatar == null || !"ready".equals(avatar.optString("status"))) continue;
                    if (avatar.optString("activeVersionSourceVideoUrl").isEmpty()) continue;
                    addAvatarChoice(content, avatar, false, base, callback, picker);
                }
                ScrollView scroll = new ScrollView(host); scroll.addView(content);
                picker[0] = new android.app.AlertDialog.Builder(host).setTitle("更换数字人")
                        .setView(scroll).setNegativeButton("取消", null).create();
                picker[0].show();
                if (picker[0].getWindow() != null) {
                    // Width is capped at the smaller of the screen width minus a margin and a
                    // fixed maximum; height at the smaller of a fixed cap and 80% of screen
                    // height, so 1920 px on a 2400 px screen.
                    picker[0].getWindow().setLayout(Math.min(host.getResources()
                            .getDisplayMetrics().widthPixels - ui.d(28), ui.d(440)),
                            Math.min(ui.d(560), Math.round(host.getResources()
                                    .getDisplayMetrics().heightPixels * 0.8f)));
                }
            });
        });
    }

    /**
     * Adds one tappable presenter row. Its thumbnail goes into the editor's poster cache under the
     * row's key, and "catalog:" keeps stock ids apart from owned ids. A tap reloads the poster,
     * then replaces all avatar layers in a copy of base with one new avatar layer.
     */
    private void addAvatarChoice(LinearLayout content, JSONObject avatar, boolean stock, JSONObject base,
                                 Consumer<JSONObject> callback, android.app.AlertDialog[] picker) {
        if (avatar == null) return;
        String id = avatar.optString("id");
        String key = stock ? "catalog:" + id : id;
        avatarChoices.put(key, avatar);
        LinearLayout row = ui.row(); row.setPadding(0, ui.d(8), 0, ui.d(8));
        ImageView thumb = new ImageView(host); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(ui.surface(0xFFF2F7F3, 10));
        row.addView(thumb, new LinearLayout.LayoutParams(ui.d(62), ui.d(76))); ui.space(row, 10);
        row.addView(ui.text(stock ? avatar.optString("displayName", "主播") : avatar.optString("name", "主播"),
                15, 0xFF1F2D27, true), new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row);
        String thumbnailKey = key;
        NativeApi.Result posterDone = (bitmap, loadFailure) -> {
            if (!active() || loadFailure != null || !(bitmap instanceof Bitmap)) return;
            Bitmap poster = (Bitmap) bitmap;
            thumb.setImageBitmap(poster);
            editor.showMarketAvatarPoster(thumbnailKey, poster);
        };
        // Stock presenters use the catalog poster endpoint; owned avatars go through
        // loadAvatarPoster.
        if (stock) api.catalogAvatarPoster(workspace, id, posterDone);
        else loadAvatarPoster(avatar, posterDone);
        row.setContentDescription("选择" + (stock ? avatar.optString("displayName") : avatar.optString("name")));
        row.setFocusable(true);
        row.setOnClickListener(ignored -> {
            // Disabled until the poster arrives, so repeated taps do not start parallel loads.
            row.setEnabled(false);
            NativeApi.Result avatarDone = (posterResult, loadFailure) -> {
                // If the picker has closed or the session is inactive, the result is ignored.
                if (!active() || picker[0] == null || !picker[0].isShowing()) return;
                row.setEnabled(true);
                if (loadFailure != null || !(posterResult instanceof Bitmap)) {
                    toast("主播预览未加载，请换一位或重试");
                    return;
                }
                try {
                    editor.showMarketAvatarPoster(thumbnailKey, (Bitmap) posterResult);
                    JSONObject selected = new JSONObject(base.toString());
                    JSONArray layers = selected.getJSONArray("layers");
                    for (int scan = layers.length() - 1; scan >= 0; scan--) {
                        if ("avatar".equals(NativeApi.object(layers.opt(scan)).optString("type"))) layers.remove(scan);
                    }
                    String nameField = stock ? "displayName" : "name";
                    JSONObject layer = NativeSceneModel.layer("avatar", avatar.optString(nameField, "主播"));
                    JSONObject properties = layer.getJSONObject("properties");
                    // Stock presenters record catalogId and owned avatars record avatarId; apply()
                    // later turns a catalogId into a real avatar id.
                    properties.put(stock ? "catalogId" : "avatarId", id)
                            .put("previewAvatarKey", thumbnailKey);
                    // Green removal is always on for stock presenters; for owned avatars it
                    // follows their activeVersionGreenScreenReady flag.
                    boolean removeGreen = stock || avatar.optBoolean("activeVersionGreenScreenReady", false);
                    NativeChromaKey.Detection detected =
                            NativeChromaKey.detectEdges((Bitmap) posterResult);
                    // The detected edge colour is masked to 24 bits and written as #RRGGBB, so
                    // 0xFF00FF00 becomes "#00FF00".
                    properties.put("removeGreen", removeGreen).put("chromaConfigured", true)
                            .put("chromaColor", String.format(java.util.Locale.ROOT, "#%06X",
                                    detected.color & 0xFFFFFF))
                            .put("chromaTolerance", detected.tolerance);
                    layers.put(layer);
                    selected.getJSONObject("template").put("presenterMode", "avatar");
                    picker[0].dismiss();
                    callback.accept(selected);
                } catch (JSONException invalid) { toast("主播暂时无法放入模板"); }
            };
            if (stock) api.catalogAvatarPoster(workspace, id, avatarDone);
            else loadAvatarPoster(avatar, avatarDone);
        });
    }

    /**
     * Uses activeVersionSourceImageUrl, or thumbnailUrl when that field is absent. An https URL
     * loads as a plain image; anything else makes the API build a poster from the active source
     * video.
     */
    private void loadAvatarPoster(JSONObject avatar, NativeApi.Result callback) {
        String preview = avatar.optString("activeVersionSourceImageUrl",
                avatar.optString("thumbnailUrl"));
        if (preview.startsWith("https://")) {
            api.mediaPoster(workspace, preview, false, callback);
        } else {
            api.avatarPoster(workspace, avatar.optString("activeVersionSourceVideoUrl"), callback);
        }
    }

    @Override public void chooseBackground(Consumer<JSONObject> callback) {
        // Only image-kind assets are offered; an empty library ends the flow with an explanation
        // instead of an empty picker.
        api.request("GET", "/api/live/assets?" + query() + "&kind=image", null, (response, failure) -> {
            if (!active()) return;
            if (failure != null) { error("图片库未读取", failure.display()); return; }
            JSONArray assets = list(response);
            if (assets.length() == 0) {
                error("还没有背景图片", "可先在素材中上传图片或生成 AI 背景。当前模板背景可直接使用。"); return;
            }
            chooseImage("更换背景", assets, callback);
        });
    }

    @Override public void chooseSticker(JSONObject template, Consumer<JSONObject> callback) {
        // Reuses the stickers fetched in open() and keeps only those that match this template's
        // products; nothing is fetched again.
        JSONArray matches = new JSONArray();
        for (int index = 0; index < stickers.length(); index++) {
            JSONObject sticker = stickers.optJSONObject(index);
            if (sticker != null && NativeTemplateMarketBinding.matches(sticker, template)) matches.put(sticker);
        }
        if (matches.length() == 0) {
            error("当前商品还没有贴图", "模板会直接使用商品图片，也可以从商品图中选择已有图片。");
            return;
        }
        chooseImage("更换商品贴图", matches, callback);
    }

    /**
     * Shared picker for backgrounds and stickers. Each row shows its thumbnail, using thumbnailUrl
     * before url, and a tap closes the dialog and hands over the raw asset object.
     */
    private void chooseImage(String title, JSONArray assets, Consumer<JSONObject> callback) {
        LinearLayout content = ui.column(); content.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(12));
        final android.app.AlertDialog[] picker = new android.app.AlertDialog[1];
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.optJSONObject(index);
            if (asset == null) continue;
            LinearLayout row = ui.row(); row.setPadding(0, ui.d(8), 0, ui.d(8));
            ImageView thumb = new ImageView(host); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackground(ui.surface(0xFFF2F7F3, 10));
            row.addView(thumb, new LinearLayout.LayoutParams(ui.d(84), ui.d(72))); ui.space(row, 10);
            row.addView(ui.text(asset.optString("name", "图片"), 14, 0xFF1F2D27, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(row);
            String thumbnailUrl = asset.optString("thumbnailUrl", asset.optString("url"));
            if (!thumbnailUrl.isEmpty()) {
                api.mediaPoster(workspace, thumbnailUrl, false, (result, failure) -> {
                    if (active() && failure == null && result instanceof Bitmap) thumb.setImageBitmap((Bitmap) result);
                });
            }
            row.setFocusable(true);
            row.setContentDescription("选择" + asset.optString("name", "图片"));
            row.setOnClickListener(ignored -> { picker[0].dismiss(); callback.accept(asset); });
        }
        ScrollView scroll = new ScrollView(host); scroll.addView(content);
        picker[0] = new android.app.AlertDialog.Builder(host).setTitle(title).setView(scroll)
                .setNegativeButton("取消", null).create();
        picker[0].show();
        // Sized like the avatar picker but with a lower height cap.
        if (picker[0].getWindow() != null) {
            picker[0].getWindow().setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels
                    - ui.d(28), ui.d(440)), Math.min(ui.d(480),
                    Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.8f)));
        }
    }

    /**
     * Sends the asset's poster to the editor under the asset id. done runs after success or a
     * toasted failure, at once when there is no URL, and not at all if the session has become
     * inactive.
     */
    @Override public void loadMedia(JSONObject asset, Runnable done) {
        String url = asset.optString("thumbnailUrl", asset.optString("url"));
        if (url.isEmpty()) { done.run(); return; }
        api.mediaPoster(workspace, url, false, (r, failure) -> {
            if (!active()) return;
            if (failure == null && r instanceof Bitmap)
                editor.showAssetPoster(asset.optString("id"), (Bitmap) r);
            else toast("图片预览未读取，请重新选择");
            done.run();
        });
    }

    @Override public void apply(JSONObject template, Consumer<Boolean> completion) {
        // Refuses while inactive or while another apply or restore is running, and reports false
        // right away.
        if (!active() || applying) {
            completion.accept(false);
            return;
        }
        // Templates no longer in the local catalog, and templates still holding showcase sample
        // material, are rejected before anything is sent.
        if (!NativeTemplateCatalog.available(NativeApi.object(template.opt("template"))
                .optString("templateId"))) {
            toast("该模板已下架，请选择其他模板");
            completion.accept(false);
            return;
        }
        if (NativeTemplateShowcase.containsPreviewMaterials(template)) {
            toast("请将示例换成本场商品和真实主播后使用");
            completion.accept(false);
            return;
        }
        // From here, every path must end in completeApply so that applying is cleared and the
        // completion is called.
        applying = true; applyCompletion = completion;
        try {
            JSONObject body = new JSONObject(template.toString());
            // A catalog presenter is first turned into an owned avatar, whose id then replaces the
            // catalog id in the avatar layers before the template is saved.
            JSONArray canvasLayers = body.getJSONArray("layers");
            String catalogId = "";
            String currentAvatarId = "";
            // Only the first visible avatar layer decides the presenter. If it has no avatarId,
            // the campaign's current avatar is used.
            for (int scan = 0; scan < canvasLayers.length(); scan++) {
                JSONObject layer = canvasLayers.optJSONObject(scan);
                if (layer == null || !"avatar".equals(layer.optString("type"))
                        || !layer.optBoolean("visible", true)) continue;
                JSONObject properties = layer.getJSONObject("properties");
                catalogId = properties.optString("catalogId");
                currentAvatarId = properties.optString("avatarId", campaign.optString("avatarId"));
                break;
            }
            if (!catalogId.isEmpty()) {
                String previewAvatarKey = catalogId;
                // The idempotency key is built from campaign id and catalog id, so campaign "c1"
                // with catalog "k9" always sends "c1:template:k9" and a retry repeats the same
                // key.
                api.request("POST", "/api/live/stock-avatars", NativeApi.obj("workspaceId", workspace,
                                "catalogId", catalogId,
                                "idempotencyKey", campaign.optString("id") + ":template:" + catalogId),
                        (response, failure) -> {
                    if (!active()) return;
                    if (failure != null) { completeApply(false);
                        error("未能使用主播", failure.display()); return; }
                    String avatarId = NativeApi.object(NativeApi.object(response)
                            .opt("avatar")).optString("id");
                    if (avatarId.isEmpty()) { completeApply(false);
                        error("未能使用主播", "请重新选择主播。"); return; }
                    try {
                        // Every avatar layer, hidden ones included, swaps its catalog reference
                        // for the new owned avatar id.
                        for (int scan = 0; scan < canvasLayers.length(); scan++) {
                            JSONObject layer = canvasLayers.optJSONObject(scan);
                            if (layer == null || !"avatar".equals(layer.optString("type"))) continue;
                            JSONObject properties = layer.getJSONObject("properties");
                            properties.remove("catalogId");
                            properties.remove("previewAvatarKey");
                            properties.put("avatarId", avatarId);
                        }
                        // Passes the catalog key as the preview key so the editor reuses the
                        // poster cached under it when the row was shown.
                        postApply(body, avatarId, "catalog:" + previewAvatarKey);
                    } catch (JSONException invalid) {
                        completeApply(false);
                        error("模板未保存", "请重新打开模板重试。");
                    }
                });
                return;
            }
            // With no catalog presenter, the avatar id is used both for saving and as the editor's
            // poster key; it is empty when no visible avatar layer exists.
            postApply(body, currentAvatarId, currentAvatarId);
        } catch (JSONException invalid) {
            completeApply(false);
            error("模板未保存", "请重新打开模板重试。");
        }
    }

    /**
     * Posts the full canvas with campaign and avatar. On success it merges the returned campaign,
     * moves the editor to the new avatar poster, registers an undo when the server returned a
     * previous canvas, and hands the saved canvas out before reporting success.
     */
    private void postApply(JSONObject body, String avatarId, String previewAvatarKey) {
        // Refuse to save a template that has no product ids.
        if (NativeTemplateMarketBinding.ids(NativeApi.object(body.opt("template"))
                .opt("productIds")).isEmpty()) {
            completeApply(false);
            error("请先选择商品", "示例模板需要替换成你的真实商品后才能使用。");
            return;
        }
        JSONObject payload = NativeApi.obj("workspaceId", workspace,
                "campaignId", campaign.optString("id"), "avatarId", avatarId, "canvas", body);
        api.request("POST", "/api/live/scenes/" + enc(scene.optString("id")) + "/template", payload,
                (response, failure) -> {
            if (!active()) return;
            if (failure != null) {
                completeApply(false);
                error("模板未保存", failure.display() + "。当前画布已保留，可重新打开模板重试。");
                return;
            }
            JSONObject result = NativeApi.object(response);
            JSONObject updatedCampaign = NativeApi.object(result.opt("campaign"));
            try { java.util.Iterator<String> keys = updatedCampaign.keys();
                // Copies each key of the returned campaign into the shared campaign object; keys
                // the response lacks keep their old values.
                while (keys.hasNext()) { String key = keys.next(); campaign.put(key, updatedCampaign.opt(key)); }
            } catch (JSONException ignored) {}
            // Keeps the previous campaign avatar's poster on hand so an undo can show it again.
            editor.rememberMarketAvatarPoster(
                    NativeApi.object(result.opt("previousCampaign")).optString("avatarId"));
            editor.useMarketAvatarPoster(previewAvatarKey);
            editor.setAvatarEnabled(!avatarId.isEmpty());
            JSONObject updatedScene = NativeApi.object(result.opt("scene"));
            // Prefers the canvas the server stored and falls back to the body that was sent.
            JSONObject canvas = updatedScene.has("canvas")
                    ? NativeSceneModel.parse(updatedScene.opt("canvas")) : body;
            JSONObject previousScene = NativeApi.object(result.opt("previousScene"));
            JSONObject previousCampaign = NativeApi.object(result.opt("previousCampaign"));
            // Offer an undo that restores the previous scene and campaign.
            if (previousScene.has("canvas")) {
                // Undo is offered only when the server returned the scene as it was before this
                // save.
                editor.marketUndo(() -> restore(previousScene, previousCampaign));
            }
            saved.accept(canvas);
            completeApply(true);
            // needsConfirmation picks a toast that asks the user to recheck the script after a
            // product or presenter change.
            toast(result.optBoolean("needsConfirmation")
                    ? "已使用模板。商品或主播已更换，请重新确认口播。"
                    : "已使用模板，画布已保存");
        });
    }

    private void completeApply(boolean success) {
        applying = false;
        // Clears the flag and the slot before calling out, so the completion can start a new
        // apply.
        Consumer<Boolean> done = applyCompletion;
        applyCompletion = null;
        if (done != null) done.accept(success);
    }

    /**
     * Posts a restore of the previous scene with the previous campaign's products, avatar and
     * voice. Runs under the same applying flag as apply(), which the reply clears whether or not
     * it succeeded.
     */
    private void restore(JSONObject previousScene, JSONObject previousCampaign) {
        if (!active() || applying) return;
        applying = true;
        // Avatar layers take the previous campaign's avatar id, or are removed when it had none.
        JSONObject restoreCanvas = NativeSceneModel.parse(previousScene.opt("canvas"));
        JSONArray restoreLayers = restoreCanvas.optJSONArray("layers");
        if (restoreLayers != null) {
            // Goes backwards so removals do not shift the indices still to be scanned; a previous
            // campaign without an avatar loses every avatar layer.
            for (int index = restoreLayers.length() - 1; index >= 0; index--) {
                JSONObject layer = restoreLayers.optJSONObject(index);
                if (layer == null || !"avatar".equals(layer.optString("type"))) continue;
                if (previousCampaign.optString("avatarId").isEmpty()) {
                    restoreLayers.remove(index);
                } else {
                    try { layer.getJSONObject("properties")
                            .put("avatarId", previousCampaign.optString("avatarId")); }
                    catch (JSONException ignored) {}
                }
            }
        }
        JSONObject payload = NativeApi.obj("workspaceId", workspace, "campaignId", campaign.optString("id"),
                "action", "restore", "canvas", restoreCanvas,
                "productIds", new JSONArray(NativeTemplateMarketBinding.ids(previousCampaign.opt("productIds"))),
                "avatarId", previousCampaign.optString("avatarId"), "voiceId", previousCampaign.optString("voiceId"));
        api.request("POST", "/api/live/scenes/" + enc(scene.optString("id")) + "/template", payload, (response, failure) -> {
            if (!active()) return;
            // Cleared before the failure check, so a failed undo can be tried again.
            applying = false;
            if (failure != null) { error("未能撤销", failure.display()); return; }
            JSONObject result = NativeApi.object(response);
            JSONObject updatedCampaign = NativeApi.object(result.opt("campaign"));
            try { java.util.Iterator<String> keys = updatedCampaign.keys();
                while (keys.hasNext()) { String key = keys.next(); campaign.put(key, updatedCampaign.opt(key)); }
            } catch (JSONException ignored) {}
            // Clears the undo once it has been used; the editor is pointed back at the previous
            // avatar's poster.
            editor.marketUndo(null);
            editor.useMarketAvatarPoster(previousCampaign.optString("avatarId"));
            editor.setAvatarEnabled(!campaign.optString("avatarId").isEmpty());
            // The restored canvas is taken from the server's returned scene, not from the payload
            // that was sent.
            saved.accept(NativeSceneModel.parse(NativeApi.object(result.opt("scene")).opt("canvas")));
            toast("已恢复套用前的画布，请确认本场口播");
        });
    }
}
