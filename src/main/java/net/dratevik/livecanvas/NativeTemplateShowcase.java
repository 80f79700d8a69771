/*
 * Loads a bundled JSON catalog of showcase examples, checks every entry against the known template
 * ids and fixed revision rules, and keeps the result in an unmodifiable map that find() returns
 * copies of, overlaid with real product copy when one exists. The canvas builders (showcaseCanvas,
 * decoratePreview, createView) turn an entry into scene JSON with preview-only presenter and
 * product layers. bindLocalMedia and bindDraftMedia then fill those layers from a synchronized
 * per-id bitmap cache. demoVideoAssetPath returns a demo clip only when an entry's metadata
 * matches one exact rule set, and DemoPlayback plays it in a dialog, copying bundled assets to a
 * cache file first. initialize(Context) must run before find() or bitmap() return anything, and
 * openDemo closes any previous dialog before it opens a new one.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads bundled showcase examples and their preview materials. */
final class NativeTemplateShowcase {
    /**
     * Package-visible path of the catalog asset; ROOT is the prefix of every material and demo
     * path this class returns.
     */
    static final String ASSET_PATH = "template-market/showcase/catalog.json";
    private static final String ROOT = "template-market/showcase/";
    /**
     * Set by initialize(Context). bitmap() returns null until it is set, so materials load only
     * after a context-based initialization, even if initialize(InputStream) already filled the
     * catalog.
     */
    private static volatile Context application;
    /**
     * Replaced as a whole, only after a full catalog passes validation. It is volatile so
     * unsynchronized readers such as find() see the new map, and a failed validation leaves the
     * previous map in place.
     */
    private static volatile Map<String, JSONObject> examples = Collections.emptyMap();
    /**
     * Decoded materials keyed "id:role"; a plain HashMap, touched only inside the static
     * synchronized bitmap().
     */
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Chroma detection result per template id, computed once by presenterLayer; a concurrent map
     * because presenterLayer is not synchronized.
     */
    private static final Map<String, NativeChromaKey.Detection> presenterKeys = new ConcurrentHashMap<>();
    /**
     * Cache keys whose asset failed to open or decode; bitmap() returns null for them without
     * retrying.
     */
    private static final Set<String> missing = new HashSet<>();
    /**
     * One Paint per thread, so drawBackground can run on several threads without sharing paint
     * state.
     */
    private static final ThreadLocal<Paint> backgroundPaint = ThreadLocal.withInitial(() -> new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    private NativeTemplateShowcase() {}

    /**
     * Stores the application context and initializes the real product registry on every call, but
     * parses the catalog only while the examples map is still empty, so repeat calls after one
     * success cost no asset I/O.
     */
    static synchronized void initialize(Context context) throws IOException, JSONException {
        application = context.getApplicationContext();
        NativeRealTemplateProducts.initialize(application);
        if (!examples.isEmpty()) return;
        try (InputStream input = application.getAssets().open(ASSET_PATH)) { initialize(input); }
    }

    /**
     * Reads the whole stream into memory with a 64 KiB cap (65,536 bytes), then validates every
     * entry before publishing any of them. A 70,000-byte stream fails on the chunk that pushes the
     * running total past the cap.
     */
    static synchronized void initialize(InputStream stream) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int read;
        while ((read = stream.read(buffer)) != -1) {
            // The size is checked before each write, so the buffer never grows past the cap;
            // chunks are at most 4096 bytes.
            if (bytes.size() + read > 64 * 1024) throw new IOException("示例目录过大");
            bytes.write(buffer, 0, read);
        }
        JSONObject catalog = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        JSONArray source = catalog.getJSONArray("templates");
        // The version must be exactly 1 (optInt yields 0 when the key is absent), and the entry
        // count must equal NativeTemplateCatalog.IDS. Together with the known-id and duplicate
        // checks below, each entry must be a distinct known id.
        if (catalog.optInt("version") != 1 || source.length() != NativeTemplateCatalog.IDS.length) {
            throw new JSONException("示例目录版本不正确");
        }
        Map<String, JSONObject> validated = new HashMap<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i); String id = item.getString("id");
            // A duplicate id fails here instead of silently replacing the earlier entry in the
            // map.
            if (!NativeTemplateCatalog.known(id) || validated.containsKey(id)) throw new JSONException("示例编号不正确");
            // getString throws when a key is missing. Each of these four texts must be non-blank
            // after trimming and at most 100 characters.
            for (String key : new String[] {"name", "productTitle", "tagline", "presenterName"}) {
                String value = item.getString(key).trim();
                if (value.isEmpty() || value.length() > 100) throw new JSONException("示例文案不完整");
            }
            // The price must be present but may be empty; its length is measured untrimmed.
            if (item.getString("price").length() > 100) throw new JSONException("示例价格不正确");
            // The only accepted presenter format is "png"; an entry without the key falls back to
            // the .jpg presenter in materialAssetPath.
            if (item.has("presenterFormat") && !"png".equals(item.getString("presenterFormat"))) {
                throw new JSONException("示例主播图片格式不正确");
            }
            // presenterRevision is accepted on exactly two entries, the silverman tea scene and
            // the jewelry scene, each with its own revision string and png format. It is rejected
            // anywhere else, which keeps materialAssetPath's revision branches in step with the
            // catalog.
            if (item.has("presenterRevision") && !(("scene-silverman-tea-20261011".equals(id)
                            && "green-v3".equals(item.opt("presenterRevision"))
                            && "png".equals(item.opt("presenterFormat")))
                    || ("scene-jewelry-20261011".equals(id)
                            && "lowbun-sd25-v1".equals(item.opt("presenterRevision"))
                            && "png".equals(item.opt("presenterFormat"))))) {
                throw new JSONException("示例主播版本不正确");
            }
            // visualRevision is accepted only on the jewelry scene with one exact value;
            // materialAssetPath uses it for the bright background and cover.
            if (item.has("visualRevision") && !("scene-jewelry-20261011".equals(id)
                    && "bright-background-r4".equals(item.opt("visualRevision")))) {
                throw new JSONException("示例画面版本不正确");
            }
            // facts must be a JSON array, because slots() later calls getJSONArray on it.
            if (item.optJSONArray("facts") == null) throw new JSONException("示例标签不完整");
            // An optional banner follows the same non-blank, 100-character rule as the texts
            // above.
            if (item.has("banner")) {
                String banner = item.getString("banner").trim();
                if (banner.isEmpty() || banner.length() > 100) {
                    throw new JSONException("示例横幅文案不正确");
                }
            }
            // Declaring demo media requires that demoVideoAssetPath resolves it. A mismatched clip
            // name or a missing approval flag therefore rejects the whole catalog instead of
            // quietly hiding the demo.
            if ((item.has("demoVideo") || item.has("demoAudio"))
                    && demoVideoAssetPath(id, item).isEmpty()) {
                throw new JSONException("模板视频示例配置不正确");
            }
            // Stored as a fresh object rebuilt from text, so the parsed source array and the
            // stored entry do not share objects.
            validated.put(id, new JSONObject(item.toString()));
        }
        // Published only after the loop finishes, so readers never see a partly validated catalog.
        examples = Collections.unmodifiableMap(validated);
    }

    /**
     * Returns a new object on every call, so callers may change it freely. When
     * NativeRealTemplateProducts has a product for the id, its copy replaces name, productTitle,
     * tagline, price, banner and facts. For example, tags "A · B · C" become facts ["A","B","C"].
     * Returns null for ids that are not in the loaded catalog.
     */
    static JSONObject find(String productId) {
        JSONObject source = examples.get(productId); if (source == null) return null;
        try {
            JSONObject merged = new JSONObject(source.toString());
            JSONObject product = NativeRealTemplateProducts.find(productId);
            if (product != null) {
                // The product's copy object must hold title, headline, core, badge, banner and
                // tags. A missing key throws JSONException, which is rethrown below as
                // IllegalStateException.
                JSONObject copy = product.getJSONObject("copy");
                merged.put("name", copy.getString("title"))
                        .put("productTitle", copy.getString("headline"))
                        .put("tagline", copy.getString("core"))
                        .put("price", copy.getString("badge"))
                        .put("banner", copy.getString("banner"))
                        .put("facts", new JSONArray(copy.getString("tags").split(" · ")));
            }
            return merged;
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Builds a fresh preview canvas for a catalog item: the presenter layer first, then the
     * commerce template applied with no bound products and with slots that show the presenter
     * label, then the product image inserted before the first text layer. Throws
     * IllegalArgumentException when the catalog has no entry for the id.
     */
    static JSONObject showcaseCanvas(JSONObject item, String ratio) throws JSONException {
        String id = item.getString("id"); JSONObject details = find(id);
        if (details == null) throw new IllegalArgumentException("模板示例尚未加载");
        // The marketShowcasePreview flag makes containsPreviewMaterials report this canvas as
        // preview material.
        JSONObject data = new JSONObject().put("layers", new JSONArray().put(presenterLayer(id)))
                .put("marketShowcasePreview", true);
        // The third configure argument is true here because a presenter layer is always present,
        // matching decoratePreview, which passes hasAvatar(data) in that position.
        NativeCommerceTemplate.apply(data, NativeTemplateCatalog.configure(new JSONObject()
                .put("productIds", new JSONArray()).put("slots", slots(details, true)), id, true), ratio);
        addProduct(data, id, ratio); return data;
    }

    /** Adds preview-only showcase presenter and product layers to a copy of the canvas. */
    static JSONObject decoratePreview(JSONObject source, String ratio,
                                      boolean wasEmpty) throws JSONException {
        // Works on a deep copy, so the caller's canvas is left unchanged. Nothing happens unless
        // the canvas names a template that has a loaded showcase entry.
        JSONObject data = new JSONObject(source.toString());
        JSONObject configuration = data.optJSONObject("template");
        if (configuration != null && find(configuration.optString("templateId")) != null) {
            String id = configuration.getString("templateId");
            // True when the template has no bound product ids, which is when showcase slots and a
            // sample product are added.
            boolean materialsWereEmpty = NativeTemplateMarketBinding.ids(
                    configuration.opt("productIds")).isEmpty();
            // A sample presenter is added only when the caller reports an empty canvas and no
            // avatar layer already exists.
            boolean addPresenter = wasEmpty && !NativeTemplateMarketBinding.hasAvatar(data);
            if (materialsWereEmpty) {
                // Slots get showcase texts. The presenter slot is visible if a presenter will be
                // added or one already exists, and manual is cleared on the rebuilt configuration.
                JSONObject updated = new JSONObject(configuration.toString())
                        .put("slots", slots(find(id), addPresenter
                                || NativeTemplateMarketBinding.hasAvatar(data)))
                        .put("manual", false);
                // The old template key is dropped, and the updated configuration is passed to
                // apply in its place.
                data.remove("template");
                NativeCommerceTemplate.apply(data, NativeTemplateCatalog.configure(
                        updated, id, NativeTemplateMarketBinding.hasAvatar(data)), ratio);
            }
            // The presenter goes just before the first layer that NativeCommerceTemplate owns, or
            // at the end if there is none, and then refreshPresenter runs over the new layer list.
            if (addPresenter) {
                JSONArray oldLayers = data.getJSONArray("layers"); JSONArray layers = new JSONArray();
                boolean inserted = false;
                for (int i = 0; i < oldLayers.length(); i++) {
                    JSONObject layer = oldLayers.getJSONObject(i);
                    if (!inserted && NativeCommerceTemplate.owned(layer)) {
                        layers.put(presenterLayer(id)); inserted = true;
                    }
                    layers.put(layer);
                }
                if (!inserted) layers.put(presenterLayer(id));
                data.put("layers", layers); NativeCommerceTemplate.refreshPresenter(data, ratio);
            }
            // The product image is added after the presenter step, so it is inserted before the
            // first text layer of the final list.
            if (materialsWereEmpty) addProduct(data, id, ratio);
            // The preview flag is set only when this call actually added preview-only material.
            if (addPresenter || materialsWereEmpty) data.put("marketShowcasePreview", true);
        }
        return data;
    }

    /**
     * Same as the four-argument form with no use-template action, so the demo dialog shows no use
     * button.
     */
    static View createGalleryView(Context context, JSONObject item, String ratio) throws JSONException {
        return createGalleryView(context, item, ratio, null);
    }

    /**
     * Chooses one of three views. A 9:16 item with a remote cover or preview URL gets an image
     * seeded with the bundled cover and refreshed from the remote cover. A 9:16 item with only a
     * bundled cover gets a static image. Everything else falls back to a live scene board from
     * createView. A demo button is overlaid whenever a video path resolves.
     */
    static View createGalleryView(Context context, JSONObject item, String ratio, Runnable useTemplate)
            throws JSONException {
        String coverUrl = item.optString("coverUrl");
        String previewUrl = item.optString("previewUrl");
        if ("9:16".equals(ratio) && (!coverUrl.isEmpty() || !previewUrl.isEmpty())) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The bundled cover, possibly null, shows while the remote thumbnail loads or when no
            // remote cover exists.
            image.setImageBitmap(bitmap(item.optString("id"), "cover"));
            image.setContentDescription(item.optString("name"));
            Activity activity = activity(context);
            // The remote thumbnail loads only when an Activity can be found and
            // NativeTemplateRemoteCatalog.safeMedia accepts the URL. The lambda lets the loader
            // skip a finished or destroyed activity.
            if (activity != null && !coverUrl.isEmpty()
                    && NativeTemplateRemoteCatalog.safeMedia(coverUrl)) {
                NativeImages.loadThumbnail(activity, image, coverUrl,
                        () -> !activity.isFinishing() && !activity.isDestroyed(), "模板封面暂未加载");
            }
            JSONObject details = find(item.optString("id"));
            // A remote previewUrl takes priority. Only without one does the bundled catalog rule
            // decide the clip and the speech flag.
            String videoPath = previewUrl.isEmpty()
                    ? demoVideoAssetPath(item.optString("id"), details)
                    : previewUrl;
            boolean speech = previewUrl.isEmpty()
                    ? details != null && Boolean.TRUE.equals(details.opt("demoAudio"))
                    : item.optBoolean("previewAudio");
            // Without a resolvable clip, the plain image is returned with no button.
            return videoPath.isEmpty() ? image : withDemoButton(context, image,
                    item.optString("name"), videoPath, speech, useTemplate);
        }
        if ("9:16".equals(ratio)) {
            Bitmap cover = bitmap(item.optString("id"), "cover");
            // A recycled cover cannot be drawn, so that case falls through to the live board.
            if (cover != null && !cover.isRecycled()) {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The image itself takes neither focus nor clicks; any interaction goes through
                // the demo button.
                image.setImageBitmap(cover); image.setFocusable(false); image.setClickable(false);
                JSONObject details = find(item.optString("id"));
                image.setContentDescription(item.optString("name") + "，示例商品"
                        + (details == null ? "" : details.optString("productTitle"))
                        + "，示例数字人" + (details == null ? "" : details.optString("presenterName")));
                // The bundled branch always uses catalog metadata for the clip and for the sound
                // label.
                String videoPath = demoVideoAssetPath(item.optString("id"), details);
                return videoPath.isEmpty() ? image : withDemoButton(context, image,
                        item.optString("name"), videoPath,
                        Boolean.TRUE.equals(details.opt("demoAudio")), useTemplate);
            }
        }
        // Other ratios, or a missing cover, render the full template board.
        return createView(context, item, ratio);
    }

    /**
     * Membership test for the twelve scene ids that use the side-speech branch of
     * demoVideoAssetPath; the lists below are subsets of it.
     */
    static boolean isSideSpeechTemplate(String id) {
        for (String value : new String[] {"scene-tea-20261011", "scene-perfume-20261011",
                "scene-kitchen-20261011", "scene-sport-20261011", "scene-tech-20261011",
                "scene-jewelry-20261011", "scene-silver-grain-20261011",
                "scene-silver-soup-20261011", "scene-silver-cardigan-20261011",
                "scene-silver-shoes-20261011", "scene-silverman-tea-20261011",
                "scene-silverman-pantry-20261011"}) if (value.equals(id)) return true;
        return false;
    }

    /**
     * Six of the side-speech ids that may use the sd25 side clip in demoVideoAssetPath.
     */
    static boolean isSideNativeMotionTemplate(String id) {
        for (String value : new String[] {"scene-tea-20261011", "scene-perfume-20261011",
                "scene-kitchen-20261011", "scene-sport-20261011", "scene-tech-20261011",
                "scene-jewelry-20261011"}) if (value.equals(id)) return true;
        return false;
    }

    /**
     * Eleven side-speech ids, all except the tea scene, that may use the h3 side clip.
     */
    static boolean isSideNativeH3MotionTemplate(String id) {
        for (String value : new String[] {"scene-perfume-20261011", "scene-kitchen-20261011", "scene-sport-20261011",
                "scene-tech-20261011", "scene-jewelry-20261011", "scene-silver-grain-20261011",
                "scene-silver-soup-20261011", "scene-silver-cardigan-20261011",
                "scene-silver-shoes-20261011", "scene-silverman-tea-20261011",
                "scene-silverman-pantry-20261011"}) {
            if (value.equals(id)) return true;
        }
        return false;
    }

    /**
     * The same eleven ids, allowed to use a numbered edge-quality clip.
     */
    static boolean isSideSeedanceQualityMotionTemplate(String id) {
        for (String value : new String[] {"scene-perfume-20261011", "scene-kitchen-20261011",
                "scene-sport-20261011", "scene-tech-20261011", "scene-jewelry-20261011",
                "scene-silver-grain-20261011", "scene-silver-soup-20261011",
                "scene-silver-cardigan-20261011", "scene-silver-shoes-20261011",
                "scene-silverman-tea-20261011", "scene-silverman-pantry-20261011"}) {
            if (value.equals(id)) return true;
        }
        return false;
    }

    /**
     * The two young-presenter scenes with their own native h3 clip rule.
     */
    static boolean isYoungNativeH3MotionTemplate(String id) {
        return "scene-young-beauty-h3-20261011".equals(id)
                || "scene-young-breakfast-h3-20261011".equals(id);
    }

    /**
     * The three ids that may use the start-clean quality clip, checked first in the side-speech
     * branch.
     */
    static boolean isSideSeedanceStartCleanTemplate(String id) {
        return "scene-perfume-20261011".equals(id) || "scene-kitchen-20261011".equals(id)
                || "scene-sport-20261011".equals(id);
    }

    /**
     * Returns the asset path of the approved demo clip, or "" when none applies. The first three
     * rules below return at once. Later families choose a candidate file, and the final check
     * returns it only if it equals the entry's demoVideo. For example, "snack-stall" with
     * demoAudio false and demoVideo "snack-stall-demo-v5.mp4" fails the gesture rule, then picks
     * the v5 file, which matches.
     */
    static String demoVideoAssetPath(String id, JSONObject item) {
        // A missing item, or an item for a different id, never yields a clip.
        if (id == null || item == null || !id.equals(item.optString("id"))) return "";
        // The jewelry clip is chosen by its exact file name and then needs all nine metadata
        // checks. If any fails the result is "", with no fallback to the later families.
        if ("scene-jewelry-20261011".equals(id)
                && (id + "-demo-native-sd25-lowbun-v1.mp4").equals(item.opt("demoVideo"))) {
            return Boolean.TRUE.equals(item.opt("demoAudio"))
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    && "lowbun-sd25-v1".equals(item.opt("presenterRevision"))
                    && "png".equals(item.opt("presenterFormat"))
                    && "seedance-2.5".equals(item.opt("demoMotionModel"))
                    && "seedance-2.5-native".equals(item.opt("demoLipSyncModel"))
                    && "native".equals(item.opt("demoBodyMotion"))
                    && "reference-image-video".equals(item.opt("demoSourceMotion"))
                    ? ROOT + id + "-demo-native-sd25-lowbun-v1.mp4" : "";
        }
        // The silverman tea clip follows the same all-or-nothing pattern, keyed to the green-v3
        // presenter revision.
        if ("scene-silverman-tea-20261011".equals(id)
                && (id + "-demo-native-h3-green-v3.mp4").equals(item.opt("demoVideo"))) {
            return Boolean.TRUE.equals(item.opt("demoAudio"))
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    && "green-v3".equals(item.opt("presenterRevision"))
                    && "png".equals(item.opt("presenterFormat"))
                    && "MiniMax-H3".equals(item.opt("demoMotionModel"))
                    && "MiniMax-H3-native".equals(item.opt("demoLipSyncModel"))
                    && "native".equals(item.opt("demoBodyMotion"))
                    && "reference-image-video".equals(item.opt("demoSourceMotion"))
                    ? ROOT + id + "-demo-native-h3-green-v3.mp4" : "";
        }
        // Ten ids share the audio-v2 naming. Their seven checks match the two rules above except
        // for the presenter revision; a failure returns "" at once.
        if (("tech-lab".equals(id) || "oriental-tea".equals(id) || "everyday-explainer".equals(id)
                || "luxury-showcase".equals(id) || "brand-poster".equals(id)
                || "beauty-vanity".equals(id) || "snack-stall".equals(id)
                || "fashion-editorial".equals(id) || "pop-showcase".equals(id)
                || "scene-silverman-pantry-20261011".equals(id))
                && (id + "-demo-native-h3-audio-v2.mp4").equals(item.opt("demoVideo"))) {
            return Boolean.TRUE.equals(item.opt("demoAudio"))
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    && "MiniMax-H3".equals(item.opt("demoMotionModel"))
                    && "MiniMax-H3-native".equals(item.opt("demoLipSyncModel"))
                    && "native".equals(item.opt("demoBodyMotion"))
                    && "reference-image-video".equals(item.opt("demoSourceMotion"))
                    ? ROOT + id + "-demo-native-h3-audio-v2.mp4" : "";
        }
        // Stays empty for ids outside every family below, which makes the method return "".
        String file = "";
        // Kept as a raw object. Only real Boolean.TRUE or Boolean.FALSE count, so a missing key or
        // a string "true" matches neither branch.
        Object speech = item.opt("demoAudio");
        if ("beauty-vanity".equals(id) || "snack-stall".equals(id)
                || "oriental-tea".equals(id)) {
            // The gesture clip needs every listed field. On any mismatch the file falls back to
            // the silent v5 clip or the speech v6 clip, chosen by demoAudio, or to "" when
            // demoAudio is not a boolean.
            file = id + "-demo-h3-muse-gesture-v2.mp4";
            if (!file.equals(item.opt("demoVideo"))
                    || !Boolean.TRUE.equals(speech)
                    || !Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    || !Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    || !"MiniMax-H3".equals(item.opt("demoMotionModel"))
                    || !"MuseTalk-1.5".equals(item.opt("demoLipSyncModel"))
                    || !"native".equals(item.opt("demoBodyMotion"))
                    || !"reference-image-video".equals(item.opt("demoSourceMotion"))) {
                file = Boolean.FALSE.equals(speech) ? id + "-demo-v5.mp4"
                        : Boolean.TRUE.equals(speech) ? id + "-demo-speech-v6.mp4" : "";
            }
        } else if ("brand-poster".equals(id) || "living-room".equals(id)
                || "tech-lab".equals(id) || "fashion-editorial".equals(id)
                || "luxury-showcase".equals(id) || "everyday-explainer".equals(id)
                || "pop-showcase".equals(id)) {
            // The motion-only silent clip exists for three ids and needs demoAudio false,
            // demoMotionOnly and QA approval.
            if (("tech-lab".equals(id) || "everyday-explainer".equals(id)
                    || "pop-showcase".equals(id))
                    && Boolean.FALSE.equals(speech)
                    && Boolean.TRUE.equals(item.opt("demoMotionOnly"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    && (id + "-demo-motion-v1.mp4").equals(item.opt("demoVideo"))) {
                file = id + "-demo-motion-v1.mp4";
            } else if (Boolean.TRUE.equals(speech)
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))) {
                // living-room may use its native clip when demoVideo names it; every other id in
                // this family uses speech v7. With neither branch taken, the file stays "".
                file = "living-room".equals(id)
                        && "living-room-demo-native-h3-v1.mp4".equals(item.opt("demoVideo"))
                        ? "living-room-demo-native-h3-v1.mp4" : id + "-demo-speech-v7.mp4";
            }
        } else if ("wellness-nutrition".equals(id) || "sport-protein".equals(id)
                || "beauty-skincare".equals(id)) {
            // These three ids have one native clip, gated only on speech and both approvals.
            file = Boolean.TRUE.equals(speech)
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    ? id + "-demo-native-h3-v2.mp4" : "";
        } else if ("universal-empty-hands".equals(id)) {
            // Single sd25 clip, gated the same way.
            file = Boolean.TRUE.equals(speech)
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    ? id + "-demo-native-sd25.mp4" : "";
        } else if (isYoungNativeH3MotionTemplate(id)) {
            // The young h3 clip needs speech, both approvals and three motion fields; the lip-sync
            // model is not checked.
            file = Boolean.TRUE.equals(speech)
                    && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                    && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))
                    && "MiniMax-H3".equals(item.opt("demoMotionModel"))
                    && "native".equals(item.opt("demoBodyMotion"))
                    && "reference-image-video".equals(item.opt("demoSourceMotion"))
                    ? id + "-demo-native-h3-v1.mp4" : "";
        } else if (isSideSpeechTemplate(id) && Boolean.TRUE.equals(speech)
                && Boolean.TRUE.equals(item.opt("demoReviewedSpeechApproved"))
                && Boolean.TRUE.equals(item.opt("demoMediaQaApproved"))) {
            // Reached only for side-speech ids with speech and both approvals. The first matching
            // candidate below wins, and the plain side clip is the default.
            String sd25File = id + "-demo-native-sd25-v2.mp4";
            String h3File = id + "-demo-native-h3-v1.mp4";
            Object value = item.opt("demoVideo");
            // The start-clean quality clip, accepted for three ids when demoVideo names it
            // exactly.
            if (isSideSeedanceStartCleanTemplate(id)
                    && (id + "-demo-native-sd25-quality-v1-start-clean-r3.mp4").equals(value)
                    && "seedance-2.5".equals(item.opt("demoMotionModel"))
                    && "native".equals(item.opt("demoBodyMotion"))
                    && "reference-image-video".equals(item.opt("demoSourceMotion"))) {
                // The cast holds because value equals a String on this branch.
                file = (String) value;
            } else if (isSideSeedanceQualityMotionTemplate(id) && value instanceof String candidate
                    && candidate.matches(Pattern.quote(id)
                            + "-demo-native-sd25-quality-v1-edge-r[1-9][0-9]*\\.mp4")
                    && "seedance-2.5".equals(item.opt("demoMotionModel"))
                    && "native".equals(item.opt("demoBodyMotion"))
                    && "reference-image-video".equals(item.opt("demoSourceMotion"))) {
                // The pattern quotes the id and then needs a revision without a leading zero.
                // "…-edge-r12.mp4" matches, while "…-edge-r0.mp4" and "…-edge-r01.mp4" do not.
                file = candidate;
            } else if (isSideNativeH3MotionTemplate(id) && h3File.equals(item.opt("demoVideo"))
                    && "MiniMax-H3".equals(item.opt("demoMotionModel"))
                    && "native".equals(item.opt("demoBodyMotion"))) {
                // The h3 side clip needs only the motion model and body motion, not the
                // source-motion field.
                file = h3File;
            } else if (isSideNativeMotionTemplate(id) && sd25File.equals(item.opt("demoVideo"))
                    && "seedance-2.5".equals(item.opt("demoMotionModel"))
                    && "native".equals(item.opt("demoBodyMotion"))) {
                // The sd25 side clip is open only to the six ids of isSideNativeMotionTemplate.
                file = sd25File;
            } else {
                // The default side clip still has to equal demoVideo in the final check.
                file = id + "-demo-speech-side-v1.mp4";
            }
        }
        // Every candidate from the families above must equal the declared demoVideo exactly, so
        // metadata can never point at an undeclared file.
        if (file.isEmpty() || !file.equals(item.opt("demoVideo"))) return "";
        return ROOT + file;
    }

    /**
     * Same as the four-argument form without a use-template action.
     */
    static void playDemo(Activity activity, View origin, JSONObject templateConfig) {
        playDemo(activity, origin, templateConfig, null);
    }

    /**
     * A remote previewUrl and its previewAudio flag win. Otherwise the clip and speech flag come
     * from the bundled catalog entry. When no path resolves, nothing opens; a missing name falls
     * back to a default label.
     */
    static void playDemo(Activity activity, View origin, JSONObject templateConfig,
                         Runnable useTemplate) {
        if (templateConfig == null) return;
        String id = templateConfig.optString("id"); JSONObject item = find(id);
        String videoPath = templateConfig.optString("previewUrl");
        boolean hasSpeech = templateConfig.optBoolean("previewAudio");
        if (videoPath.isEmpty()) {
            videoPath = demoVideoAssetPath(id, item);
            hasSpeech = item != null && Boolean.TRUE.equals(item.opt("demoAudio"));
        }
        if (!videoPath.isEmpty()) {
            openDemo(activity, origin, templateConfig.optString("name", "模板"),
                    videoPath, hasSpeech, useTemplate);
        }
    }

    /**
     * Closes the active dialog only when it was opened from this origin view, so detaching one
     * gallery card leaves another card's demo alone.
     */
    static void closeDemo(View origin) {
        if (activeDemo != null && activeDemo.origin == origin) activeDemo.close();
    }

    /**
     * The one current playback session, cleared in release. Callbacks compare against it to ignore
     * events from a session that was replaced.
     */
    private static DemoPlayback activeDemo;

    /**
     * Skips a finishing or destroyed activity. The previous session is closed before the new one
     * is created, so at most one player and one temporary copy are in use.
     */
    private static void openDemo(Activity activity, View origin, String name,
                                 String assetPath, boolean withSpeech, Runnable useTemplate) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (activeDemo != null) activeDemo.close();
        activeDemo = new DemoPlayback(activity, origin, name, assetPath, withSpeech, useTemplate);
        activeDemo.open();
    }

    /**
     * Wraps the image in a frame with a pill button centred at the bottom. Tapping opens the demo
     * with the frame as origin, and detaching the frame closes that demo.
     */
    private static View withDemoButton(Context context, ImageView image, String name,
                                       String assetPath, boolean withSpeech,
                                       Runnable useTemplate) {
        FrameLayout frame = new FrameLayout(context); frame.addView(image,
                new FrameLayout.LayoutParams(-1, -1));
        TextView button = new TextView(context);
        button.setText(withSpeech ? "▶ 播放示例 · 有声" : "▶ 播放示例 · 无声");
        button.setTextSize(12f); button.setTextColor(0xffffffff); button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xe616382f); pill.setCornerRadius(dp(context, 22)); button.setBackground(pill);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                -2, dp(context, 44), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = dp(context, 12); frame.addView(button, params);
        button.setContentDescription("播放" + name
                + (withSpeech ? "的有声合成口播示例" : "的无声模板示例") + "，示例商品与主播仅用于展示");
        button.setFocusable(true); button.setOnClickListener(
                value -> openDemo(activity(context), frame, name, assetPath, withSpeech, useTemplate));
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View value) {}
            @Override public void onViewDetachedFromWindow(View value) { closeDemo(frame); }
        });
        return frame;
    }

    /**
     * Converts density-independent units to rounded pixels; at density 2.75, 12 becomes 33.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Walks the ContextWrapper chain for at most 16 levels. It stops with null at a non-wrapper, a
     * null base, or a wrapper whose base is itself.
     */
    private static Activity activity(Context context) {
        for (int depth = 0; depth < 16 && context != null; depth++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context parent = ((ContextWrapper) context).getBaseContext();
            if (parent == context) return null;
            context = parent;
        }
        return null;
    }

    /**
     * One dialog session. prepared is set once the media is ready, completed after playback ends,
     * seeking while the user drags the bar, and seekOperation is pending during an asynchronous
     * seekTo. closed is final, and release() runs its body only once.
     */
    private static final class DemoPlayback {
        final Activity host; final View origin; final String name;
        final String assetPath; final boolean audio; final Runnable onUse;
        /**
         * Posts the progress tick on the main looper.
         */
        final Handler timer = new Handler(Looper.getMainLooper());
        /**
         * begin() returns the target position or a negative value to refuse a seek, complete()
         * reports whether playback should resume, and close() abandons a pending seek.
         */
        final NativeDemoSeek seekOperation = new NativeDemoSeek();
        AlertDialog dialog; VideoView player; File temporary;
        TextView status; TextView position; TextView playPause;
        TextView sound; TextView useTemplate; SeekBar progress;
        MediaPlayer preparedMedia;
        /**
         * closed is volatile because the asset-copy thread reads it while copying.
         */
        boolean muted; volatile boolean closed; boolean prepared; boolean completed;
        boolean seeking; boolean resumeAfterSeek;
        /**
         * Refreshes the position every 250 ms while playing. It stops rescheduling once playback
         * pauses or ends, playback is not allowed, or a seek is pending; startPlayback posts it
         * again.
         */
        final Runnable tick = new Runnable() { @Override public void run() {
            if (!canPlay() || seekOperation.pending()) {
                return;
            }
            if (!seeking) updatePosition(player.getCurrentPosition());
            if (player.isPlaying()) timer.postDelayed(this, 250);
        }};
        DemoPlayback(Activity host, View origin, String name,
                     String assetPath, boolean audio, Runnable onUse) {
            this.host = host; this.origin = origin; this.name = name;
            this.assetPath = assetPath; this.audio = audio; this.onUse = onUse;
        }

        /**
         * Builds the layout, sizes a 9:16 video box, registers the seek and player listeners and
         * shows the dialog, then starts loading. An https URL accepted by safeMedia is streamed.
         * Anything else is copied from assets to a cache file on a background thread and played
         * from that file.
         */
        void open() {
            NativeUi ui = new NativeUi(host);
            LinearLayout layout = new LinearLayout(host) {
                // When the window stops being visible, for example because the app goes to the
                // background, the session closes itself.
                @Override protected void onWindowVisibilityChanged(int newVisibility) {
                    super.onWindowVisibilityChanged(newVisibility);
                    if (newVisibility != VISIBLE && !closed
                            && dialog != null && dialog.isShowing()) close();
                }
            };
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(16));
            LinearLayout header = ui.row();
            LinearLayout title = ui.column();
            TextView heading = ui.text(name, 18, 0xff1f2d27, true);
            heading.setMaxLines(1); heading.setEllipsize(TextUtils.TruncateAt.END);
            title.addView(heading); ui.space(title, 5);
            title.addView(ui.text("AI 模板试看 · " + (audio ? "有声" : "无声"),
                    11, 0xff6f8078, false));
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            TextView close = ui.button("关闭", false, this::close);
            close.setTextSize(13f); close.setMinHeight(ui.d(44));
            close.setPadding(ui.d(10), 0, ui.d(10), 0);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    ui.d(56), ui.d(44));
            closeParams.leftMargin = ui.d(12);
            header.addView(close, closeParams);
            layout.addView(header);

            ui.space(layout, 14);
            // Sizing example, at a density where ui.d(n) is 3n, on a 1080×2340 screen: panelWidth
            // is min(1008, 1380) = 1008. availableHeight is 2106 − 660 = 1446, and maximumHeight
            // is min(1380, 1446) = 1380. width is min(912, 776) = 776 and height is round(776 × 16
            // / 9) = 1380.
            int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
            int panelWidth = Math.min(screenWidth - ui.d(24), ui.d(460));
            int availableHeight = Math.round(host.getResources()
                    .getDisplayMetrics().heightPixels * 0.90f) - ui.d(220);
            // The lower bound of ui.d(100) keeps the box from collapsing on short screens.
            int maximumHeight = Math.max(ui.d(100),
                    Math.min(ui.d(460), availableHeight));
            int width = Math.min(panelWidth - ui.d(32),
                    Math.round(maximumHeight * 9f / 16f));
            int height = Math.round(width * 16f / 9f);
            FrameLayout mediaFrame = new FrameLayout(host);
            mediaFrame.setBackground(ui.surface(0xff101a20, 18));
            // Clips the video to the rounded background outline.
            mediaFrame.setClipToOutline(true);
            LinearLayout.LayoutParams mediaParams =
                    new LinearLayout.LayoutParams(width, height);
            mediaParams.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(mediaFrame, mediaParams);
            player = new VideoView(host);
            mediaFrame.addView(player, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

            ui.space(layout, 12);
            LinearLayout transport = ui.row();
            status = ui.text("视频加载中…", 11, 0xff6f8078, false);
            status.setMaxLines(2); status.setEllipsize(TextUtils.TruncateAt.END);
            transport.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
            position = ui.utilityText("0:00 / 0:00", 12, 0xff1f2d27, true);
            position.setPadding(ui.d(8), 0, 0, 0);
            transport.addView(position,
                    new LinearLayout.LayoutParams(-2, -2));
            layout.addView(transport, new LinearLayout.LayoutParams(-1, -2));

            progress = new SeekBar(host);
            progress.setPadding(ui.d(6), 0, ui.d(6), 0);
            progress.setProgressTintList(ColorStateList.valueOf(0xff1a8f60));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe2ece5));
            progress.setThumbTintList(ColorStateList.valueOf(0xff1a8f60));
            progress.setContentDescription("模板示例播放进度");
            layout.addView(progress, new LinearLayout.LayoutParams(-1, ui.d(36)));

            LinearLayout controls = ui.row();
            playPause = ui.button("播放", true, this::togglePlayback);
            styleTransport(playPause, "play", 0xff0f4f33);
            controls.addView(playPause, new LinearLayout.LayoutParams(0, ui.d(48), 1));
            if (onUse != null) {
                useTemplate = ui.button("使用模板", false, this::useTemplate);
                useTemplate.setTextSize(14f);
                useTemplate.setSingleLine(true);
                useTemplate.setPadding(dp(host, 10), 0, dp(host, 10), 0);
                useTemplate.setContentDescription("使用「" + name + "」模板");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ui.d(104), ui.d(48));
                params.leftMargin = ui.d(10); controls.addView(useTemplate, params);
            }
            if (audio) {
                sound = ui.button("", false, this::toggleSound);
                sound.setPadding(ui.d(12), ui.d(12), ui.d(12), ui.d(12));
                sound.setMinHeight(ui.d(48));
                updateSoundButton();
                LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(
                        ui.d(48), ui.d(48));
                soundParams.leftMargin = ui.d(10); controls.addView(sound, soundParams);
            }
            layout.addView(controls, new LinearLayout.LayoutParams(-1, -2));
            // Controls stay disabled until the prepared listener enables them.
            setControlsEnabled(false);
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Starting a drag pauses playback and remembers whether to resume when the drag
                // ends.
                @Override public void onStartTrackingTouch(SeekBar bar) {
                    if (!canPlay() || seekOperation.pending()) return;
                    seeking = true; resumeAfterSeek = player.isPlaying();
                    player.pause(); timer.removeCallbacks(tick);
                    playbackButton("播放", "play");
                }
                // During a drag only the label moves. A user change outside a drag, such as a key
                // press, seeks at once.
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    if (!user || !canPlay() || seekOperation.pending()) return;
                    position.setText(time(value) + " / " + time(player.getDuration()));
                    if (!seeking && canPlay()) requestSeek(value, player.isPlaying());
                }
                @Override public void onStopTrackingTouch(SeekBar bar) {
                    // seeking is cleared first because requestSeek refuses to run while it is set.
                    seeking = false; requestSeek(bar.getProgress(), resumeAfterSeek);
                }
            });
            TextView hint = ui.text("商品、主播、背景和文字均可单独替换",
                    11, 0xff6f8078, false);
            hint.setGravity(Gravity.CENTER); hint.setPadding(0, ui.d(12), 0, 0);
            layout.addView(hint, new LinearLayout.LayoutParams(-1, -2));
            dialog = new AlertDialog.Builder(host).setView(layout).create();
            // Every way of dismissing the dialog, the back key included, releases the player and
            // the temporary file.
            dialog.setOnDismissListener(value -> release());
            player.setOnPreparedListener(media -> {
                // A callback from a closed, replaced or hidden session is ignored.
                if (closed || activeDemo != this || !dialog.isShowing()
                        || host.isFinishing() || host.isDestroyed()) return;
                preparedMedia = media;
                // Acts only for this session's media and only while a seek is pending. complete()
                // decides between resuming and staying paused.
                media.setOnSeekCompleteListener(completedMedia -> {
                    if (!canPlay() || completedMedia != preparedMedia
                            || !seekOperation.pending()) return;
                    boolean shouldPlay = seekOperation.complete();
                    completed = false; setControlsEnabled(true);
                    updatePosition(completedMedia.getCurrentPosition());
                    if (shouldPlay) startPlayback();
                    else { playbackButton("播放", "play"); status.setText("已暂停"); }
                });
                // Silent demos are muted at the player level, which is why the sound button exists
                // only for demos with audio.
                media.setVolume(audio ? 1f : 0f, audio ? 1f : 0f);
                media.setLooping(false); prepared = true; completed = false;
                // A maximum of at least 1 keeps the SeekBar usable when the duration reads 0.
                progress.setMax(Math.max(1, player.getDuration())); updatePosition(0);
                setControlsEnabled(true);
                // Autoplay happens only while the player is visible; otherwise the user must press
                // play.
                if (player.getWindowVisibility() != android.view.View.VISIBLE) { status.setText("已就绪，点击播放"); }
                else startPlayback();
            });
            player.setOnCompletionListener(media -> {
                // Completion is ignored while a seek is pending, so an in-flight seek is not
                // reported as the end.
                if (closed || seekOperation.pending()) return; completed = true;
                timer.removeCallbacks(tick); updatePosition(player.getDuration());
                playbackButton("再看一次", "replay"); status.setText("已播完");
            });
            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            // The seek state is cleared and the controls stay disabled.
            player.setOnErrorListener((media, what, extra) -> {
                if (closed) return true; prepared = false;
                timer.removeCallbacks(tick); seekOperation.close();
                if (preparedMedia != null)
                    preparedMedia.setOnSeekCompleteListener(null);
                setControlsEnabled(false);
                status.setText("示例暂时无法播放，请关闭后重试"); return true;
            });
            // The window background and width are set after show().
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        ui.surface(0xffffffff, 24));
                dialog.getWindow().setLayout(panelWidth, -2);
            }
            // Only https URLs accepted by safeMedia are streamed; any other path is opened as an
            // asset.
            if (assetPath.startsWith("https://")
                    && NativeTemplateRemoteCatalog.safeMedia(assetPath)) {
                player.setVideoURI(Uri.parse(assetPath)); return;
            }
            // The copy stops early once the session closes and fails above 64 MiB, that is past
            // 67,108,864 bytes.
            new Thread(() -> {
                File copied = null;
                try {
                    copied = File.createTempFile("template-demo-", ".mp4", host.getCacheDir());
                    try (InputStream input = host.getAssets().open(assetPath);
                         FileOutputStream output = new FileOutputStream(copied)) {
                        byte[] buffer = new byte[16 * 1024]; int read; long total = 0;
                        while (!closed && (read = input.read(buffer)) != -1) {
                            total += read; if (total > 64L * 1024 * 1024)
                                throw new IOException("模板视频过大");
                            output.write(buffer, 0, read);
                        }
                    }
                    File ready = copied;
                    // On the UI thread the file is deleted if the session ended during the copy.
                    // Otherwise temporary takes ownership of it, and release deletes it.
                    host.runOnUiThread(() -> {
                        if (closed || !dialog.isShowing() || host.isFinishing()
                                || host.isDestroyed()) { ready.delete(); return; }
                        temporary = ready; player.setVideoURI(Uri.fromFile(ready));
                    });
                } catch (IOException failed) {
                    // A partial copy is removed on failure, and the error text appears only while
                    // the session is still open.
                    if (copied != null) copied.delete();
                    host.runOnUiThread(() -> {
                        if (!closed) status.setText("示例暂时无法加载，请关闭后重试");
                    });
                }
            }, "template-demo-copy").start();
        }

        /**
         * Every player action depends on this check: a prepared player, this session still active,
         * the dialog showing, a live activity and a visible player window.
         */
        boolean canPlay() {
            return prepared && preparedMedia != null && !closed && activeDemo == this
                    && dialog != null && dialog.isShowing() && !host.isFinishing()
                    && !host.isDestroyed()
                    && player.getWindowVisibility() == android.view.View.VISIBLE;
        }

        /**
         * Playing pauses. A completed clip seeks to 0 and resumes as a replay. Anything else
         * starts playback.
         */
        void togglePlayback() {
            if (!canPlay() || seeking || seekOperation.pending()) return;
            if (player.isPlaying()) {
                player.pause(); timer.removeCallbacks(tick);
                updatePosition(player.getCurrentPosition());
                playbackButton("播放", "play"); status.setText("已暂停");
            } else if (completed) {
                requestSeek(0, true);
            } else { startPlayback(); }
        }

        /**
         * Pauses and registers the seek through seekOperation, refusing when begin() returns a
         * negative target. Controls stay disabled and the label keeps the previous position until
         * the seek-complete listener runs. SEEK_CLOSEST seeks to the nearest frame rather than the
         * nearest sync frame.
         */
        void requestSeek(int requestedPosition, boolean shouldResume) {
            if (!canPlay() || seeking || seekOperation.pending()) return;
            player.pause(); timer.removeCallbacks(tick);
            if (completed) preparedMedia.pause();
            int previous = preparedMedia.getCurrentPosition();
            int target = seekOperation.begin(requestedPosition, player.getDuration(), shouldResume);
            if (target < 0) return;
            completed = false; setControlsEnabled(false);
            playbackButton("播放", "play");
            position.setText(time(previous) + " / " + time(player.getDuration()));
            status.setText("正在定位到 " + time(target) + "…");
            preparedMedia.seekTo(target, MediaPlayer.SEEK_CLOSEST);
        }

        /**
         * sound is null for silent demos and is skipped. The use-template button is never disabled
         * here, so it works during loading and seeks.
         */
        void setControlsEnabled(boolean enabled) {
            for (TextView control : new TextView[] {playPause, sound}) {
                if (control == null) continue;
                control.setEnabled(enabled);
                control.setAlpha(enabled ? 1f : 0.45f);
            }
            progress.setEnabled(enabled);
            progress.setAlpha(enabled ? 1f : 0.45f);
        }

        /**
         * Closes the dialog before running the callback, and disables the button first so a second
         * tap does nothing.
         */
        void useTemplate() {
            if (closed || activeDemo != this || dialog == null || !dialog.isShowing()
                    || host.isFinishing() || host.isDestroyed() || onUse == null) return;
            useTemplate.setEnabled(false); close(); onUse.run();
        }

        /**
         * Reposting the tick after removing it keeps a single tick chain running.
         */
        void startPlayback() {
            if (!canPlay() || seeking || seekOperation.pending()) return;
            player.start(); playbackButton("暂停", "pause");
            status.setText("正在播放"); timer.removeCallbacks(tick); timer.post(tick);
        }

        /**
         * Skipped during a drag or a pending seek so the label does not jump. Values are clamped
         * to [0, duration], so 5300 with a 5000 ms duration shows "0:05 / 0:05".
         */
        void updatePosition(int value) {
            if (seeking || seekOperation.pending() || progress == null) return;
            int duration = Math.max(0, player.getDuration());
            value = Math.min(Math.max(0, value), duration);
            progress.setProgress(value);
            position.setText(time(value) + " / " + time(duration));
        }

        /**
         * Formats as minutes:seconds with a two-digit seconds field; 125,400 ms gives "2:05" and
         * negative input gives "0:00".
         */
        static String time(int milliseconds) {
            int seconds = Math.max(0, milliseconds) / 1000;
            return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        }

        /**
         * Draws an 18 dp icon before the text and copies the current label into the content
         * description, so it must run after setText, as playbackButton does.
         */
        void styleTransport(TextView button, String icon, int color) {
            button.setTextSize(14f); button.setMinHeight(dp(host, 48));
            button.setPadding(dp(host, 16), 0, dp(host, 16), 0);
            Drawable drawable = new PlaybackIcon(icon, color);
            drawable.setBounds(0, 0, dp(host, 18), dp(host, 18));
            button.setCompoundDrawablesRelative(drawable, null, null, null);
            button.setCompoundDrawablePadding(dp(host, 8));
            button.setContentDescription(button.getText());
        }

        void playbackButton(String label, String icon) {
            playPause.setText(label); styleTransport(playPause, icon, 0xff0f4f33);
        }

        /**
         * Toggles the volume between 0 and 1 on the prepared player; it is unavailable during a
         * pending seek.
         */
        void toggleSound() {
            if (!canPlay() || seekOperation.pending()) return;
            muted = !muted; preparedMedia.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            updateSoundButton();
        }

        /**
         * The selected state and the description reflect whether sound is on.
         */
        void updateSoundButton() {
            if (sound == null) return;
            Drawable icon = new PlaybackIcon(muted ? "muted" : "sound", 0xff1a8f60);
            icon.setBounds(0, 0, dp(host, 24), dp(host, 24));
            sound.setCompoundDrawables(icon, null, null, null);
            sound.setSelected(!muted); sound.setContentDescription(muted ? "开启声音，当前已静音" : "关闭声音，当前有声");
        }

        /**
         * release runs first, so the later dismiss listener's release call does nothing.
         */
        void close() { release(); if (dialog != null && dialog.isShowing()) dialog.dismiss(); }
        void release() {
            // The closed flag makes release run once. Listeners are cleared before stopPlayback so
            // late player callbacks cannot touch this session, and an exception from an already
            // released decoder is only logged.
            if (closed) return; closed = true; prepared = false;
            timer.removeCallbacks(tick); seekOperation.close();
            if (preparedMedia != null) {
                preparedMedia.setOnSeekCompleteListener(null); preparedMedia = null;
            }
            if (player != null) {
                player.setOnPreparedListener(null); player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                try { player.stopPlayback(); }
                catch (RuntimeException exception) { Log.w("TemplatePreview", "Preview decoder already released", exception); }
            }
            // The cache copy is deleted here, or by the copy thread if it finished after close.
            if (temporary != null) { temporary.delete(); temporary = null; }
            // activeDemo is cleared only if it still points at this session, so a newer session is
            // kept.
            if (activeDemo == this) activeDemo = null;
        }

        /**
         * Line icons drawn on a 24-unit grid scaled to the bounds. Kinds are replay, sound, muted
         * and pause; any other kind draws the play triangle.
         */
        private static final class PlaybackIcon extends Drawable {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final String kind;

            PlaybackIcon(String kind, int color) {
                this.kind = kind; paint.setColor(color); paint.setStrokeWidth(1.9f);
                paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            }
            @Override public void draw(Canvas canvas) {
                canvas.save(); canvas.translate(getBounds().left, getBounds().top);
                // For 18-unit bounds the scale is 0.75, so the 1.9 stroke draws about 1.4 units
                // wide.
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                paint.setStyle(Paint.Style.STROKE);
                if ("replay".equals(kind)) {
                    canvas.drawArc(4, 4, 21, 21, -135, 300, false, paint);
                    canvas.drawLine(4, 3, 4, 9, paint); canvas.drawLine(4, 9, 10, 9, paint);
                } else if ("sound".equals(kind) || "muted".equals(kind)) {
                    Path speaker = new Path();
                    speaker.moveTo(3, 9); speaker.lineTo(7, 9); speaker.lineTo(12, 5);
                    speaker.lineTo(12, 19); speaker.lineTo(7, 15); speaker.lineTo(3, 15);
                    speaker.close(); canvas.drawPath(speaker, paint);
                    if ("muted".equals(kind)) {
                        canvas.drawLine(17, 9, 22, 15, paint); canvas.drawLine(22, 9, 17, 15, paint);
                    } else {
                        canvas.drawArc(10, 7, 21, 17, -65, 130, false, paint);
                        canvas.drawArc(9, 3, 25, 21, -58, 116, false, paint);
                    }
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    if ("pause".equals(kind)) {
                        canvas.drawRoundRect(6, 4, 10, 20, 1, 1, paint);
                        canvas.drawRoundRect(14, 4, 18, 20, 1, 1, paint);
                    } else {
                        Path play = new Path(); play.moveTo(7, 4); play.lineTo(20, 12); play.lineTo(7, 20);
                        play.close(); canvas.drawPath(play, paint);
                    }
                }
                canvas.restore();
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter); invalidateSelf();
            }
            /**
             * Reports translucent because only the strokes and fills are opaque.
             */
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        }
    }

    /**
     * Renders a live preview-only board from showcaseCanvas and binds its bundled bitmaps.
     */
    static View createView(Context context, JSONObject item, String ratio) throws JSONException {
        JSONObject data = showcaseCanvas(item, ratio);
        NativeSceneBoard board = new NativeSceneBoard(context, data, ratio, false);
        board.setPreviewOnly(true);
        bindLocalMedia(board, data); JSONObject details = find(item.optString("id"));
        board.setContentDescription(item.optString("name") + "，示例商品"
                + details.optString("productTitle") + "，示例数字人"
                + details.optString("presenterName"));
        return board;
    }

    /**
     * Binds only layers marked previewOnly with a known showcase template id. Avatars get the
     * presenter bitmap. Product layers get the product bitmap under "product:" plus the product
     * id, and image layers get the same product bitmap under their previewLocalMediaKey.
     */
    static void bindLocalMedia(NativeSceneBoard board, JSONObject data) {
        JSONArray layers = data.optJSONArray("layers"); if (layers == null) return;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i); if (layer == null) continue;
            JSONObject properties = layer.optJSONObject("properties");
            if (properties == null || !properties.optBoolean("previewOnly")) continue;
            String id = properties.optString("showcaseTemplateId");
            if (!NativeTemplateCatalog.known(id)) continue;
            if ("avatar".equals(layer.optString("type"))) board.setAvatarBitmap(bitmap(id, "presenter"));
            else if ("product".equals(layer.optString("type"))) board.setMediaBitmap("product:" + properties.optString("productId"), bitmap(id, "product"));
            else if ("image".equals(layer.optString("type"))) board.setMediaBitmap(properties.optString("previewLocalMediaKey"), bitmap(id, "product"));
        }
    }

    /**
     * Loads both catalogs on demand. Either failure returns silently and leaves the draft board
     * without materials.
     */
    static void bindDraftMedia(NativeSceneBoard board, JSONObject data) {
        if (!NativeTemplateDraft.isDraft(data)) return;
        try { NativeTemplateCatalog.initialize(board.getContext()); initialize(board.getContext()); }
        catch (IOException | JSONException exception) { return; }
        JSONArray layers = data.optJSONArray("layers");
        if (layers == null) return;
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            String role = NativeTemplateDraft.materialRole(data, layer);
            if (role.isEmpty()) continue;
            board.setMediaBitmap(NativeTemplateDraft.mediaKey(data, layer), bitmap(
                    NativeTemplateDraft.templateId(data), role));
        }
    }

    /**
     * Returns the bitmap for one draft layer, or null when the layer has no material role or a
     * catalog cannot load.
     */
    static Bitmap draftMaterialBitmap(Context context, JSONObject data, JSONObject layer) {
        String role = NativeTemplateDraft.materialRole(data, layer);
        if (role.isEmpty()) return null;
        try { NativeTemplateCatalog.initialize(context); initialize(context); }
        catch (IOException | JSONException exception) { return null; }
        return bitmap(NativeTemplateDraft.templateId(data), role);
    }

    /**
     * A canvas counts as preview material when the top-level flag is set or any layer is marked
     * previewOnly or has a previewLocalMediaKey.
     */
    static boolean containsPreviewMaterials(JSONObject data) {
        if (data == null) return false;
        if (data.optBoolean("marketShowcasePreview")) return true;
        JSONArray layers = data.optJSONArray("layers");
        if (layers == null) return false;
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            JSONObject properties = layer == null ? null : layer.optJSONObject("properties");
            if (properties != null && (properties.optBoolean("previewOnly")
                    || properties.has("previewLocalMediaKey"))) return true;
        }
        return false;
    }

    /**
     * Centre-crops the background to fill the bounds. For 1080×1920 bounds and a 1536×1536 bitmap,
     * the scale is max(0.70, 1.25) = 1.25, the source size is 864×1536, and the source rect is
     * (336, 0, 1200, 1536). Returns false when there is nothing to draw.
     */
    static boolean drawBackground(Canvas canvas, RectF bounds, String id) {
        Bitmap bitmap = bitmap(id, "background");
        if (bitmap == null || bitmap.isRecycled() || bounds.width() <= 0 || bounds.height() <= 0) return false;
        float scale = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        float sourceWidth = bounds.width() / scale, sourceHeight = bounds.height() / scale;
        Rect source = new Rect(Math.round((bitmap.getWidth() - sourceWidth) / 2f),
                Math.round((bitmap.getHeight() - sourceHeight) / 2f),
                Math.round((bitmap.getWidth() + sourceWidth) / 2f),
                Math.round((bitmap.getHeight() + sourceHeight) / 2f));
        canvas.drawBitmap(bitmap, source, bounds, backgroundPaint.get()); return true;
    }

    /**
     * Builds the sample presenter layer. PNG presenters keep their alpha and return early.
     * brand-poster gets a zoomed frame unless its speech-v7 clip applies. Otherwise the chroma
     * colour is detected once per id, and a pure green key with tolerance 50 is used when no
     * bitmap is available.
     */
    private static JSONObject presenterLayer(String id) throws JSONException {
        JSONObject layer = NativeSceneModel.layer("avatar", "示例数字人 · 使用时选择主播");
        JSONObject properties = layer.getJSONObject("properties").put("previewOnly", true)
                .put("showcaseTemplateId", id).put("removeGreen", true).put("chromaConfigured", true);
        JSONObject item = find(id);
        if (item != null && "png".equals(item.optString("presenterFormat"))) {
            // PNG presenters skip green-screen removal.
            properties.put("removeGreen", false).put("fit", "contain");
            return layer;
        }
        if ("brand-poster".equals(id)
                && !demoVideoAssetPath(id, find(id)).endsWith("-demo-speech-v7.mp4")) {
            properties.put("previewFrameZoom", 1.4)
                    .put("previewFrameAnchorY", 0.13);
        }
        Bitmap presenter = bitmap(id, "presenter");
        NativeChromaKey.Detection key = presenterKeys.get(id);
        if (key == null && presenter != null) {
            key = NativeChromaKey.detectEdges(presenter);
            presenterKeys.put(id, key);
        }
        // The mask drops alpha, so a detected 0xFF00FF00 is written as "#00FF00".
        properties.put("chromaColor", key == null ? "#00FF00"
                : String.format(Locale.ROOT, "#%06X",
                        key.color & 0xffffff))
                .put("chromaTolerance", key == null ? 50 : key.tolerance);
        if (key != null && "black".equals(key.mode)) properties.put("chromaMode", "black");
        return layer;
    }

    /**
     * Adds the sample product image, sized to the product box from the catalog layout of the
     * applied template. It goes before the first text layer, or at the end when there is none.
     */
    private static void addProduct(JSONObject data, String id, String ratio) throws JSONException {
        JSONObject product = NativeSceneModel.layer("image", "AI商品示例 · 使用时更换本场商品");
        product.getJSONObject("properties").put("previewOnly", true).put("showcaseTemplateId", id)
                .put("previewLocalMediaKey", "showcase:" + id + ":product").put("fit", "contain");
        JSONObject products = NativeTemplateCatalog.layout(
                data.getJSONObject("template"), ratio).getJSONObject("products");
        for (String key : new String[] {"x", "y", "width", "height"}) {
            product.put(key, products.get(key));
        }
        JSONArray oldLayers = data.getJSONArray("layers"); JSONArray layers = new JSONArray();
        boolean inserted = false;
        for (int i = 0; i < oldLayers.length(); i++) {
            JSONObject layer = oldLayers.getJSONObject(i);
            if (!inserted && "text".equals(layer.optString("type"))) {
                layers.put(product); inserted = true;
            }
            layers.put(layer);
        }
        if (!inserted) layers.put(product);
        data.put("layers", layers);
    }

    /**
     * Builds one slot per SLOT_KEYS entry from eight positional texts. Slot 4 is always blank and
     * hidden, and slot 7 shows only when a presenter is present. Only the first three facts are
     * read, and blank ones are skipped: ["A", " ", "B", "C"] gives "A · B".
     */
    private static JSONArray slots(JSONObject item, boolean presenter) throws JSONException {
        JSONArray facts = item.getJSONArray("facts");
        List<String> visibleFacts = new ArrayList<>();
        for (int i = 0; i < facts.length() && i < 3; i++) {
            String fact = facts.optString(i).trim();
            if (!fact.isEmpty()) visibleFacts.add(fact);
        }
        String[] texts = {item.getString("name"), String.join(" · ", visibleFacts),
                item.getString("tagline"), item.getString("productTitle"), "",
                item.getString("price"), item.optString("banner", "精选好物 · 品质生活"), "AI主播"};
        JSONArray slots = new JSONArray();
        for (int i = 0; i < NativeCommerceTemplate.SLOT_KEYS.length; i++) {
            slots.put(new JSONObject().put("key", NativeCommerceTemplate.SLOT_KEYS[i])
                    .put("text", texts[i]).put("visible",
                            i == 7 ? presenter : !texts[i].isEmpty()).put("manual", false));
        }
        return slots;
    }

    /**
     * Cache lookup first, then known failures. Otherwise it decodes in two passes: the bounds,
     * then the pixels with a power-of-two sample size until the longest side fits 1024 px for
     * products or 1536 px otherwise. A 4000×3000 product gets a sample size of 4, giving 1000×750.
     */
    private static synchronized Bitmap bitmap(String id, String role) {
        if (application == null || !NativeTemplateCatalog.known(id)) return null;
        String cacheKey = id + ":" + role; Bitmap cached = bitmaps.get(cacheKey);
        if (cached != null && !cached.isRecycled()) return cached;
        // An empty material path returns null without being recorded as missing.
        if (missing.contains(cacheKey)) return null;
        String file = materialAssetPath(id, role, find(id));
        if (file.isEmpty()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream input = application.getAssets().open(file)) {
            BitmapFactory.decodeStream(input, null, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            int maxSide = "product".equals(role) ? 1024 : 1536;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSide) {
                options.inSampleSize *= 2;
            }
            // Backgrounds decode as RGB_565, half the bytes of ARGB_8888. Presenters and products
            // keep alpha.
            options.inPreferredConfig = "background".equals(role)
                    ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            // The asset is opened again because the bounds pass consumed the first stream.
            try (InputStream decoded = application.getAssets().open(file)) {
                Bitmap value = BitmapFactory.decodeStream(decoded, null, options);
                if (value != null) { bitmaps.put(cacheKey, value); return value; }
            }
        } catch (IOException failed) {
            Log.w("TemplateShowcase", "Bundled material unavailable: " + file);
        }
        missing.add(cacheKey); return null;
    }

    /**
     * Maps an id and a role to a bundled path, or "" for unknown ids, unknown roles or a
     * mismatched item. Revision rules come first, then a real product asset, then the bright
     * visual revision. The default is ROOT + id + "-" + role plus .png or .jpg for presenters and
     * .webp for other roles.
     */
    static String materialAssetPath(String id, String role, JSONObject item) {
        if (!NativeTemplateCatalog.known(id)
                || !Arrays.asList("presenter", "product", "background", "cover").contains(role)) {
            return "";
        }
        if (item != null && !id.equals(item.optString("id"))) return "";
        // With presenterRevision set, jewelry and silverman tea get revision-specific presenter
        // and cover files, and their other roles fall through to the rules below. Any other
        // combination yields "".
        if (item != null && item.has("presenterRevision")) {
            if ("scene-jewelry-20261011".equals(id)) {
                if (!"lowbun-sd25-v1".equals(item.opt("presenterRevision"))
                        || !"png".equals(item.opt("presenterFormat"))) return "";
                if ("presenter".equals(role)) {
                    return ROOT + id + "-presenter-lowbun-sd25-v1.png";
                }
                if ("cover".equals(role)) {
                    return ROOT + id + "-cover-lowbun-sd25-v1.webp";
                }
            } else if ("scene-silverman-tea-20261011".equals(id)
                    && "green-v3".equals(item.opt("presenterRevision"))
                    && "png".equals(item.opt("presenterFormat"))) {
                if ("presenter".equals(role)) return ROOT + id + "-presenter-green-v3.png";
                if ("cover".equals(role)) return ROOT + id + "-cover-green-v3.webp";
            } else {
                return "";
            }
        }
        // A registered real product replaces the bundled product image.
        if ("product".equals(role)) {
            JSONObject product = NativeRealTemplateProducts.find(id);
            if (product != null) return NativeRealTemplateProducts.asset(id);
        }
        // For jewelry with both revisions, the cover was already returned by the presenter rule,
        // so only the background reaches the bright-r4 file here.
        if (item != null && item.has("visualRevision")) {
            if (!"scene-jewelry-20261011".equals(id)
                    || !"bright-background-r4".equals(item.opt("visualRevision"))) {
                return "";
            }
            if ("background".equals(role) || "cover".equals(role)) {
                return ROOT + id + "-" + role + "-bright-r4.webp";
            }
        }
        String extension;
        if ("presenter".equals(role)) {
            // A presenter with a non-png format yields no path. A missing format means .jpg.
            if (item != null && item.has("presenterFormat")
                    && !"png".equals(item.optString("presenterFormat"))) return "";
            extension = item != null && "png".equals(item.optString("presenterFormat"))
                    ? ".png" : ".jpg";
        }
        else extension = ".webp";
        return ROOT + id + "-" + role + extension;
    }
}
