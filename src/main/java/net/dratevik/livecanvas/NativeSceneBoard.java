/*
 * Renders a scene held as JSON (a "layers" array whose frames are percentages of the view size)
 * onto an Android canvas, and lets the user select, drag, pinch-scale, resize and rotate layers,
 * with long-press or secondary-click context menus reported through Listener. Touch handling
 * writes geometry straight into the layer JSONObject that is part of the scene, then calls
 * NativeSceneModel.fit and Listener.changed. Bitmaps arrive through setters and are kept in maps
 * keyed by asset or avatar id. Chroma-keyed copies are cached in small access-ordered maps keyed
 * by source bitmap identity plus key settings. The preview factories build further previewOnly
 * boards, which ignore touch and show no editor placeholders or selection.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer frames are stored as x, y, width and height in percent of the view, with rotation in
 * degrees about the frame centre. Drawing rotates the canvas, and hit testing maps the touch point
 * back through unrotate.
 */
final class NativeSceneBoard extends View {
    /**
     * Callbacks to the hosting screen. gestureStarted and gestureFinished are paired through
     * editingGesture, so finished fires at most once per started. selected fires on every select
     * call, even when the index is unchanged. changed fires on each move step that edits geometry.
     * handle reports a tap on corner badge 0 to 3 without movement.
     */
    interface Listener {
        default void gestureStarted() {}
        default void gestureFinished() {}
        void changed();
        void selected(int index);
        void contextMenu(int index);
        void handle(int index, int handle);
        void emptyTapped();
    }
    /**
     * Edits act on this object in place; avatarPreviewBackdrop passes this same instance to the
     * backdrop board, while the other preview factories copy it first.
     */
    private final JSONObject scene;
    /**
     * Width over height: "16:9" gives 1.777…, "1:1" gives 1, and any other ratio string falls back
     * to 0.5625. The preview factories map it back with aspect > 1, == 1, or otherwise "9:16".
     */
    private final double aspect;
    /**
     * One Paint reused by every draw helper; each helper sets the style, colour, text size and
     * alignment it relies on before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Bitmap> mediaBitmaps = new HashMap<>();
    private static final int KEYED_MEDIA_CACHE_SIZE = 16;
    /**
     * Access-ordered (third argument true), so the first entry in iteration is the least recently
     * used. keyedMediaPoster trims the map to KEYED_MEDIA_CACHE_SIZE, and onDetachedFromWindow
     * clears it.
     */
    private final LinkedHashMap<PreviewMediaKey, Bitmap> keyedMediaBitmaps =
        new LinkedHashMap<>(KEYED_MEDIA_CACHE_SIZE, 0.75F, true);
    /**
     * A one-entry cache: keyedAvatarBitmap is the chroma-keyed copy of keyedAvatarSource made with
     * the three settings below. The defaults match the defaults drawAvatar reads from layer
     * properties.
     */
    private Bitmap keyedAvatarSource;
    private Bitmap keyedAvatarBitmap;
    private int keyedAvatarColor = 0x00FF00;
    private int keyedAvatarTolerance = 50;
    private boolean keyedAvatarBlack;
    /**
     * Created lazily by previewAvatarCache. copyAvatarToPreview hands this same map to each
     * preview board, so all previews made from one board share up to PREVIEW_AVATAR_CACHE_SIZE
     * keyed avatars.
     */
    private LinkedHashMap<PreviewAvatarKey, Bitmap> previewAvatarBitmaps;
    private static final int PREVIEW_AVATAR_CACHE_SIZE = 4;
    /**
     * Posters keyed by avatar id, with their edge-detection results cached alongside.
     * setMarketAvatarBitmap drops the detection when a different bitmap arrives for an id.
     */
    private final Map<String, Bitmap> marketAvatarBitmaps = new HashMap<>();
    private final Map<String, NativeChromaKey.Detection> marketAvatarDetections = new HashMap<>();
    /**
     * Messages drawn by drawCommerceProduct in place of the loading text, keyed as "product:" plus
     * the product id.
     */
    private final Map<String, String> productErrors = new HashMap<>();
    /**
     * One renderer per layer id, created on that layer's first draw; layers without an id share
     * the renderer stored under the empty key.
     */
    private final Map<String, NativeTextRenderer> textRenderers = new HashMap<>();
    /**
     * Inline avatar preview wiring. setMediaBitmap forwards every bitmap to inlineBackdrop, and
     * onDraw runs inlineLayoutChanged before laying out layers. inlineForeground is true on the
     * board given setAvatarVideoPreview and false on a board from avatarPreviewBackdrop.
     */
    private NativeSceneBoard inlineBackdrop;
    private Runnable inlineLayoutChanged;
    private String inlineAvatarId = "";
    private boolean inlineForeground;
    /**
     * When set, onDraw paints only the selection outline, leaving the scene itself to whatever is
     * drawn underneath this view.
     */
    private boolean liveUnderlay;
    /**
     * When set, the frame of the visible camera layer is cut out of the background and of layers
     * below it, so content underneath the view shows through there.
     */
    private boolean cameraUnderlay;
    private boolean outputPreviewViewport;
    private boolean previewOnly;
    private boolean greenScreenOutput;
    /**
     * Gesture state. The start fields are snapshots in percent units taken on ACTION_DOWN or on
     * the second finger's ACTION_POINTER_DOWN. selectedIndex and resizeCorner use -1 for none, and
     * resizeCorner otherwise holds corner 0 to 3 as numbered by cornerAt.
     */
    private float lastX, lastY, pinchDistance, pinchCenterX, pinchCenterY;
    private double startX, startY, startWidth, startHeight, startRotation;
    private int selectedIndex = -1, resizeCorner = -1;
    private boolean moved, immersive, longPressTriggered, editingGesture;
    private Bitmap avatarBitmap;
    /**
     * Avatar status flags; drawAvatar reads them only when there is no avatar picture to draw.
     */
    private boolean avatarLoading, avatarPosterLoading, avatarPosterFailed;
    private String avatarPosterMessage = "主播预览暂不可用";
    private int avatarProgress = -1;
    private float downX, downY;
    private Listener listener;
    /**
     * The JSONObject held inside the scene's layers array, not a copy, so writes during gestures
     * change the scene directly.
     */
    private JSONObject selected;
    /**
     * The delayed long-press callback, kept so every cancel path can remove it from the view's
     * queue.
     */
    private Runnable pendingLongPress;

    /**
     * Starts focusable and context-clickable for editing; setPreviewOnly(true) turns both off.
     */
    NativeSceneBoard(Context context, JSONObject scene, String ratio, boolean greenScreenOutput) {
        super(context);
        this.scene = scene;
        this.aspect = "16:9".equals(ratio) ? 1.7777777777777777 : "1:1".equals(ratio) ? 1 : 0.5625;
        this.greenScreenOutput = greenScreenOutput;
        setContentDescription(
            "直播画布。点选图层后拖动或缩放，长按或右键打开图层操作，也可使用下方编辑和删除按钮"
        );
        setFocusable(true);
        setContextClickable(true);
    }

    /**
     * Copies the scene through a toString round trip, so inserting the sticker leaves this board's
     * scene untouched. Media entries are copied over and the product bitmap is then stored under
     * the product id. Returns null on a JSON error.
     */
    View previewProductSticker(JSONObject product, Bitmap media) {
        try {
            JSONObject preview = new JSONObject(scene.toString());
            String ratio = aspect > 1 ? "16:9" : (aspect == 1 ? "1:1" : "9:16");
            NativeSceneModel.insertProductSticker(preview.getJSONArray("layers"), product, ratio);
            NativeSceneBoard board = new NativeSceneBoard(getContext(), preview, ratio, greenScreenOutput);
            board.setPreviewOnly(true);
            copyAvatarToPreview(board, avatarBitmap);
            board.mediaBitmaps.putAll(mediaBitmaps);
            board.mediaBitmaps.put(product.optString("id"), media);
            board.setContentDescription("商品贴图的静态画布预览");
            return board;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Commerce templates get their background replaced from the product, and other scenes get a
     * product backdrop. The sticker bitmap is stored only when both the product's stickerAsset and
     * commerce are present. JSON or IllegalArgumentException failures yield null.
     */
    View previewProductBackdrop(JSONObject product, Bitmap background, Bitmap commerce) {
        try {
            JSONObject preview = new JSONObject(scene.toString());
            String ratio = aspect > 1 ? "16:9" : (aspect == 1 ? "1:1" : "9:16");
            if (NativeCommerceTemplate.isTemplate(preview)) {
                NativeSceneModel.applyCommerceBackground(preview.getJSONArray("layers"), product);
            } else {
                NativeSceneModel.applyProductBackdrop(preview.getJSONArray("layers"), product, ratio);
            }
            NativeSceneBoard board = new NativeSceneBoard(getContext(), preview, ratio, greenScreenOutput);
            board.setPreviewOnly(true);
            copyAvatarToPreview(board, avatarBitmap);
            board.mediaBitmaps.putAll(mediaBitmaps);
            board.mediaBitmaps.put(product.optString("id"), background);
            JSONObject sticker = product.optJSONObject("stickerAsset");
            if (sticker != null && commerce != null) {
                board.mediaBitmaps.put(sticker.optString("id"), commerce);
            }
            board.setContentDescription("背景、主播、商品与可编辑文案的静态预览");
            return board;
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Builds the preview from a copy of template rather than this scene. The avatar bitmap comes
     * from the first visible avatar layer only: its previewAvatarKey, else its avatarId, is looked
     * up among market posters. The loop stops at that layer whether or not a poster is found, and
     * falls back to the current avatarBitmap.
     */
    View previewCommerceTemplate(JSONObject template) {
        try {
            String ratio = aspect > 1 ? "16:9" : (aspect == 1 ? "1:1" : "9:16");
            NativeSceneBoard board = new NativeSceneBoard(
                getContext(),
                new JSONObject(template.toString()),
                ratio,
                greenScreenOutput
            );
            board.setPreviewOnly(true);
            Bitmap selectedAvatar = avatarBitmap;
            JSONArray layers = template.optJSONArray("layers");
            if (layers != null) {
                for (int index = 0; index < layers.length(); index++) {
                    JSONObject layer = layers.optJSONObject(index);
                    if (layer == null
                        || !"avatar".equals(layer.optString("type"))
                        || !layer.optBoolean("visible", true)) {
                        continue;
                    }
                    JSONObject properties = NativeApi.object(layer.opt("properties"));
                    String previewKey = properties.optString("previewAvatarKey", properties.optString("avatarId"));
                    if (marketAvatarBitmaps.containsKey(previewKey)) {
                        selectedAvatar = marketAvatarBitmaps.get(previewKey);
                    }
                    break;
                }
            }
            copyAvatarToPreview(board, selectedAvatar);
            board.mediaBitmaps.putAll(mediaBitmaps);
            board.setContentDescription("带货模板的商品、主播和文案预览");
            return board;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Copies avatar maps and chroma settings into the preview board. When this board already holds
     * a keyed copy made from exactly selectedAvatar, that copy is handed over and recorded in the
     * shared preview cache, so the board's drawAvatar can reuse it. Otherwise the board keys
     * lazily on its first draw.
     */
    private void copyAvatarToPreview(NativeSceneBoard board, Bitmap selectedAvatar) {
        board.avatarBitmap = selectedAvatar;
        board.marketAvatarBitmaps.putAll(marketAvatarBitmaps);
        board.marketAvatarDetections.putAll(marketAvatarDetections);
        board.previewAvatarBitmaps = previewAvatarCache();
        board.keyedAvatarColor = keyedAvatarColor;
        board.keyedAvatarTolerance = keyedAvatarTolerance;
        board.keyedAvatarBlack = keyedAvatarBlack;
        if (selectedAvatar != null && !selectedAvatar.isRecycled()
            && keyedAvatarSource == selectedAvatar
            && keyedAvatarBitmap != null && !keyedAvatarBitmap.isRecycled()) {
            board.keyedAvatarSource = selectedAvatar;
            board.keyedAvatarBitmap = keyedAvatarBitmap;
            rememberPreviewAvatar(
                new PreviewAvatarKey(
                    selectedAvatar,
                    keyedAvatarColor,
                    keyedAvatarTolerance,
                    keyedAvatarBlack
                ),
                keyedAvatarBitmap
            );
        }
    }

    /**
     * Cache key that compares the source bitmap by identity (== and identityHashCode), so two
     * bitmaps with equal pixels are different keys. equals and hashCode use the same four fields,
     * as HashMap lookup requires.
     */
    private static final class PreviewAvatarKey {
        private final Bitmap source;
        private final int color;
        private final int tolerance;
        private final boolean black;

        PreviewAvatarKey(Bitmap source, int color, int tolerance, boolean black) {
            this.source = source;
            this.color = color;
            this.tolerance = tolerance;
            this.black = black;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PreviewAvatarKey)) return false;
            PreviewAvatarKey target = (PreviewAvatarKey) other;
            return source == target.source && color == target.color
                && tolerance == target.tolerance && black == target.black;
        }

        @Override
        public int hashCode() {
            return (((System.identityHashCode(source) * 31 + color) * 31 + tolerance) * 31)
                + (black ? 1 : 0);
        }
    }

    /**
     * Lazily creates the access-ordered map, so get calls in keyedPreviewAvatar move hits to the
     * most-recent end.
     */
    private LinkedHashMap<PreviewAvatarKey, Bitmap> previewAvatarCache() {
        if (previewAvatarBitmaps == null) {
            previewAvatarBitmaps = new LinkedHashMap<>(
                PREVIEW_AVATAR_CACHE_SIZE,
                0.75F,
                true
            );
        }
        return previewAvatarBitmaps;
    }

    /**
     * Returns a cached keyed bitmap unless it was recycled. In that case, or on a miss, it keys
     * the source again and the put replaces the stale entry.
     */
    private Bitmap keyedPreviewAvatar(
        Bitmap source,
        int color,
        int tolerance,
        boolean black
    ) {
        PreviewAvatarKey key = new PreviewAvatarKey(source, color, tolerance, black);
        Bitmap cached = previewAvatarCache().get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap keyed = NativeChromaKey.keyPoster(source, color, tolerance, black);
        rememberPreviewAvatar(key, keyed);
        return keyed;
    }

    /**
     * After inserting, it drops entries from the head of the access order until at most
     * PREVIEW_AVATAR_CACHE_SIZE remain. A fifth distinct key therefore evicts the least recently
     * used of the previous four. Evicted bitmaps are only removed from the map.
     */
    private void rememberPreviewAvatar(PreviewAvatarKey key, Bitmap keyed) {
        LinkedHashMap<PreviewAvatarKey, Bitmap> cache = previewAvatarCache();
        cache.put(key, keyed);
        while (cache.size() > PREVIEW_AVATAR_CACHE_SIZE) {
            Map.Entry<PreviewAvatarKey, Bitmap> evicted = cache.entrySet().iterator().next();
            cache.remove(evicted.getKey());
        }
    }

    void setListener(Listener listener) { this.listener = listener; }

    /**
     * finishEditingGesture runs before cancelEditingGesture because the cancel clears
     * editingGesture, and the listener would then never get gestureFinished. The selection and
     * handle state are cleared because preview boards never draw or edit a selection.
     */
    void setPreviewOnly(boolean previewOnly) {
        this.previewOnly = previewOnly;
        setFocusable(!previewOnly);
        setContextClickable(!previewOnly);
        if (previewOnly) {
            finishEditingGesture();
            cancelEditingGesture();
            selectedIndex = -1;
            selected = null;
            resizeCorner = -1;
            pinchDistance = 0F;
        }
        invalidate();
    }

    void setGreenScreenOutput(boolean greenScreen) {
        greenScreenOutput = greenScreen;
        invalidate();
    }

    void setLiveUnderlay(boolean underlay) { liveUnderlay = underlay; invalidate(); }

    void setCameraUnderlay(boolean underlay) {
        cameraUnderlay = underlay;
        invalidate();
    }

    /**
     * onMeasure depends on immersive, so a layout pass is requested rather than just a redraw.
     */
    void setImmersive(boolean value) {
        immersive = value;
        requestLayout();
    }

    void setOutputPreviewViewport() {
        outputPreviewViewport = true;
        requestLayout();
    }

    /**
     * Preview boards drop the keyed copy so drawAvatar keys again through the shared preview
     * cache. The editor keys at once with the current settings. Both clear the poster loading and
     * failed flags, so a picture replaces any status text.
     */
    void setAvatarBitmap(Bitmap bitmap) {
        avatarBitmap = bitmap;
        if (previewOnly) {
            keyedAvatarBitmap = null;
            keyedAvatarSource = null;
        } else {
            keyedAvatarBitmap = NativeChromaKey.keyPoster(
                bitmap,
                keyedAvatarColor,
                keyedAvatarTolerance,
                keyedAvatarBlack
            );
            keyedAvatarSource = bitmap;
        }
        avatarPosterLoading = false;
        avatarPosterFailed = false;
        invalidate();
    }

    /**
     * Ignores empty ids and null or recycled bitmaps. Only when a different bitmap instance
     * replaces the stored one are its keyed poster copies and cached detection discarded, so
     * drawOriginalAvatarPoster detects and keys again. Setting the same instance again keeps both
     * caches.
     */
    void setMarketAvatarBitmap(String avatarId, Bitmap bitmap) {
        if (avatarId == null || avatarId.isEmpty() || bitmap == null || bitmap.isRecycled()) return;
        if (marketAvatarBitmaps.get(avatarId) != bitmap) {
            discardKeyedMedia("avatar-original-poster:" + avatarId);
            marketAvatarDetections.remove(avatarId);
        }
        marketAvatarBitmaps.put(avatarId, bitmap);
        invalidate();
    }

    /**
     * Stores the avatar currently shown as the market poster for avatarId, through the same
     * replacement rules as setMarketAvatarBitmap.
     */
    void rememberMarketAvatarBitmap(String avatarId) {
        if (avatarId.isEmpty() || avatarBitmap == null) return;
        setMarketAvatarBitmap(avatarId, avatarBitmap);
    }

    boolean hasMarketAvatarBitmap(String avatarId) {
        return marketAvatarBitmaps.containsKey(avatarId);
    }

    /**
     * Does nothing when no poster is stored under avatarId.
     */
    void useMarketAvatarBitmap(String avatarId) {
        Bitmap bitmap = marketAvatarBitmaps.get(avatarId);
        if (bitmap != null) setAvatarBitmap(bitmap);
    }

    /**
     * With avatarBitmap cleared, drawAvatar has no picture and shows the loading text until
     * setAvatarBitmap or setAvatarPosterUnavailable runs.
     */
    void setAvatarPosterLoading() {
        avatarBitmap = null;
        keyedAvatarBitmap = null;
        keyedAvatarSource = null;
        avatarPosterLoading = true;
        avatarPosterFailed = false;
        invalidate();
    }

    /**
     * The message replaces the loading text in drawAvatar while no avatar picture is set.
     */
    void setAvatarPosterUnavailable(String message) {
        avatarPosterLoading = false;
        avatarPosterFailed = true;
        avatarPosterMessage = message;
        invalidate();
    }

    NativeChromaKey.Detection detectAvatarBackground() {
        return NativeChromaKey.detectEdges(avatarBitmap);
    }

    /**
     * A negative progress is drawn by drawAvatarLoading as a fixed 20% bar without a percentage.
     */
    void setAvatarLoading(int progress) {
        avatarLoading = true;
        avatarProgress = progress;
        invalidate();
    }

    void clearAvatarLoading() { avatarLoading = false; invalidate(); }

    /**
     * A null bitmap leaves any stored entry in place, but still clears the asset's error entry and
     * is still forwarded to the inline backdrop. A non-null bitmap first discards keyed copies of
     * the previous bitmap for that asset.
     */
    void setMediaBitmap(String assetId, Bitmap bitmap) {
        if (bitmap != null) {
            discardKeyedMedia(assetId);
            mediaBitmaps.put(assetId, bitmap);
        }
        if (inlineBackdrop != null) inlineBackdrop.setMediaBitmap(assetId, bitmap);
        productErrors.remove(assetId);
        invalidate();
    }

    /**
     * Removes every keyed entry for the asset, whatever its source bitmap or settings. Removal
     * goes through the iterator, so the map is not changed behind the loop.
     */
    private void discardKeyedMedia(String assetId) {
        Iterator<PreviewMediaKey> keys = keyedMediaBitmaps.keySet().iterator();
        while (keys.hasNext()) {
            if (keys.next().assetId.equals(assetId)) keys.remove();
        }
    }

    /**
     * Key settings come from layer properties, with defaults of green, tolerance 50 and non-black
     * mode. Tolerance is clamped to 0..100, so 140 becomes 100 and -5 becomes 0. A recycled cached
     * copy counts as a miss. New entries push out least-recently-used ones once the map exceeds
     * KEYED_MEDIA_CACHE_SIZE.
     */
    private Bitmap keyedMediaPoster(String assetId, Bitmap source, JSONObject properties) {
        int color = NativeChromaKey.parseColor(
            properties.optString("chromaColor", "#00FF00")
        );
        int tolerance = Math.max(0, Math.min(
            100,
            properties.optInt("chromaTolerance", 50)
        ));
        boolean black = "black".equals(properties.optString("chromaMode"));
        PreviewMediaKey key = new PreviewMediaKey(assetId, source, color, tolerance, black);
        Bitmap cached = keyedMediaBitmaps.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap keyed = NativeChromaKey.keyPoster(source, color, tolerance, black);
        keyedMediaBitmaps.put(key, keyed);
        while (keyedMediaBitmaps.size() > KEYED_MEDIA_CACHE_SIZE) {
            Map.Entry<PreviewMediaKey, Bitmap> eldest =
                keyedMediaBitmaps.entrySet().iterator().next();
            keyedMediaBitmaps.remove(eldest.getKey());
        }
        return keyed;
    }

    /**
     * drawCommerceProduct looks the message up under the same "product:" key.
     */
    void productUnavailable(String productId, String message) {
        productErrors.put("product:" + productId, message);
        invalidate();
    }

    int selectedIndex() { return selectedIndex; }

    /**
     * Unlike the other previews, this board shares this board's scene object, so edits made here
     * show on the backdrop at its next draw. inlineForeground is false, so it paints the
     * background itself. It is hidden from accessibility.
     */
    NativeSceneBoard avatarPreviewBackdrop(String avatarId) {
        String ratio = aspect > 1 ? "16:9" : (aspect == 1 ? "1:1" : "9:16");
        NativeSceneBoard board = new NativeSceneBoard(getContext(), scene, ratio, greenScreenOutput);
        board.setPreviewOnly(true);
        board.setImmersive(immersive);
        copyAvatarToPreview(board, avatarBitmap);
        board.mediaBitmaps.putAll(mediaBitmaps);
        board.inlineAvatarId = avatarId;
        board.inlineForeground = false;
        board.cameraUnderlay = cameraUnderlay;
        board.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return board;
    }

    /**
     * A null id is stored as empty.
     */
    void setAvatarVideoPreview(String avatarId, NativeSceneBoard backdrop, Runnable layoutChanged) {
        inlineAvatarId = avatarId == null ? "" : avatarId;
        inlineForeground = true;
        inlineBackdrop = backdrop;
        inlineLayoutChanged = layoutChanged;
        invalidate();
    }

    /**
     * Indices outside the layer array become -1, which clears the selection. Preview boards ignore
     * the call.
     */
    void select(int index) {
        if (previewOnly) return;
        JSONArray layers = NativeApi.array(scene.opt("layers"));
        if (index < 0 || index >= layers.length()) index = -1;
        selectedIndex = index;
        selected = index < 0 ? null : layers.optJSONObject(index);
        invalidate();
        if (listener != null) listener.selected(selectedIndex);
    }

    /**
     * Output preview boards take the full spec sizes. Immersive boards that fill the screen with a
     * bounded height take the full height. Otherwise the height is capped at 560dp (no cap when
     * immersive) and the box shrinks to the aspect. Example: width 1080, density 3, aspect 0.5625,
     * height spec 2000 → limit 1680, height min(1680, 1920) = 1680, width min(1080, 945) = 945.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (previewOnly && outputPreviewViewport) {
            setMeasuredDimension(
                MeasureSpec.getSize(widthSpec),
                MeasureSpec.getSize(heightSpec)
            );
            return;
        }
        int width = MeasureSpec.getSize(widthSpec);
        if (immersive && (!previewOnly || !inlineAvatarId.isEmpty())
            && NativeCanvasViewport.fillsScreen(getContext())
            && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(width, MeasureSpec.getSize(heightSpec));
            return;
        }
        int limit = immersive
            ? Integer.MAX_VALUE
            : (int) (560 * getResources().getDisplayMetrics().density);
        int availableHeight = limit;
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            availableHeight = Math.min(availableHeight, MeasureSpec.getSize(heightSpec));
        }
        int height = Math.min(availableHeight, (int) (width / aspect));
        setMeasuredDimension(Math.min(width, (int) (height * aspect)), height);
    }

    /**
     * Layers are painted in array order, so later entries cover earlier ones; hitLayerAt walks in
     * reverse to match.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (liveUnderlay) {
            if (selected != null && selected.optBoolean("visible", true)) {
                RectF frame = rect(selected);
                int save = canvas.save();
                canvas.rotate(
                    (float) selected.optDouble("rotation", 0),
                    frame.centerX(),
                    frame.centerY()
                );
                drawSelection(canvas, frame);
                canvas.restoreToCount(save);
            }
            return;
        }
        JSONArray layers = NativeApi.array(scene.opt("layers"));
        if (inlineLayoutChanged != null) inlineLayoutChanged.run();
        // Index of the inline avatar layer, or negative when none.
        // NativeAvatarPreviewLayout.drawLayer uses it below to decide which layers this board
        // paints.
        int inlineAvatarIndex = NativeAvatarPreviewLayout.index(layers, inlineAvatarId);
        RectF cameraFrame = null;
        int cameraIndex = -1;
        // The loop does not stop at the first match, so with several visible camera layers the
        // last one defines the cut-out.
        if (cameraUnderlay) {
            for (int index = 0; index < layers.length(); index++) {
                JSONObject layer = layers.optJSONObject(index);
                if (layer == null
                    || !layer.optBoolean("visible", true)
                    || !"camera".equals(layer.optString("type"))) continue;
                cameraFrame = rect(layer);
                cameraIndex = index;
            }
        }
        // The camera clip is undone straight after the background, because individual layers apply
        // it again only when they sit below the camera.
        int backdropState = canvas.save();
        if (cameraFrame != null) canvas.clipOutRect(cameraFrame);
        try {
            // The foreground board of an inline avatar preview leaves the background to its
            // backdrop board. A scene without a template background falls back to its colour
            // string, and any parsing failure paints the fixed dark colour.
            if (inlineAvatarIndex < 0 || !inlineForeground) {
                if (!NativeCommerceTemplate.drawBackground(
                    canvas,
                    new RectF(0, 0, getWidth(), getHeight()),
                    scene
                )) {
                    canvas.drawColor(
                        Color.parseColor(scene.optString("background", "#101713"))
                    );
                }
            }
        } catch (Exception ignored) {
            canvas.drawColor(0xFF101713);
        }
        canvas.restoreToCount(backdropState);
        // Hidden layers and background layers do not count as content, the same rule isEmpty uses.
        // An empty scene shows the editor placeholder and draws no layers.
        boolean hasContent = false;
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && layer.optBoolean("visible", true)
                && !"background".equals(layer.optString("type"))) {
                hasContent = true;
            }
        }
        if (!hasContent) {
            if (!previewOnly) drawEmptyState(canvas);
            return;
        }
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layerJson = layers.optJSONObject(index);
            if (layerJson == null || !layerJson.optBoolean("visible", true)) continue;
            // The inline avatar split decides per index whether this board paints the layer. A
            // layer it skips still gets its selection outline on the foreground board, further
            // below.
            if (NativeAvatarPreviewLayout.drawLayer(
                index,
                inlineAvatarIndex,
                inlineForeground
            )) {
                RectF frame = rect(layerJson);
                String type = layerJson.optString("type");
                // With a camera underlay the camera layer's area is left empty for the content
                // underneath, and only its selection outline is drawn.
                if (cameraFrame != null && "camera".equals(type)) {
                    if (layerJson == selected) drawSelection(canvas, frame);
                    continue;
                }
                int save = canvas.save();
                // Layers below the camera are clipped so they cannot cover it. Layers after it in
                // the array draw over the camera area.
                if (cameraFrame != null && index < cameraIndex) {
                    canvas.clipOutRect(cameraFrame);
                }
                // Opacity 0..100 is clamped and scaled to 0..255 with truncation; 50 gives 127
                // because 127.5 is cast down.
                int alpha = (int) (Math.max(
                    0,
                    Math.min(100, layerJson.optDouble("opacity", 100))
                ) * 255 / 100);
                // Rotation is applied before saveLayerAlpha, so the offscreen layer's bounds are
                // the frame in rotated coordinates.
                int transformState = canvas.save();
                canvas.rotate(
                    (float) layerJson.optDouble("rotation", 0),
                    frame.centerX(),
                    frame.centerY()
                );
                int layerState = canvas.saveLayerAlpha(frame, alpha);
                // Dispatch order matters: draft materials take precedence, then layers bound to an
                // original avatar, then plain avatars and the other types. Any type not listed,
                // except background, falls through to drawOverlay.
                if (!NativeTemplateDraft
                    .materialRole(scene, layerJson)
                    .isEmpty()) {
                    if (!liveUnderlay) drawDraftMaterial(canvas, layerJson, frame);
                }
                else if (NativeAvatarOriginalBinding.isOriginal(layerJson)) {
                    // Falls back to drawMedia when no usable market poster exists for the bound
                    // avatar.
                    if (!drawOriginalAvatarPoster(canvas, layerJson, frame)) {
                        drawMedia(canvas, layerJson, frame);
                    }
                }
                else if ("avatar".equals(type)) {
                    JSONObject properties = NativeApi.object(
                        layerJson.opt("properties")
                    );
                    drawAvatar(
                        canvas,
                        frame,
                        properties.optBoolean("removeGreen", false),
                        properties
                    );
                    // The loading card is drawn over the avatar, inside the same alpha layer and
                    // rotation.
                    drawAvatarLoading(canvas, frame);
                } else if ("product".equals(type)
                    && "commerce_product".equals(NativeApi.object(
                    layerJson.opt("properties")
                ).optString("role"))) {
                    drawCommerceProduct(canvas, layerJson, frame);
                } else if ("image".equals(type) || "video".equals(type)) {
                    drawMedia(canvas, layerJson, frame);
                } else if ("camera".equals(type)) {
                    // 相机图层不在画布上绘制内容
                } else if ("clock".equals(type)) {
                    NativeClockFace.draw(
                        canvas,
                        frame,
                        paint,
                        NativeApi.object(layerJson.opt("properties"))
                            .optString("style", "analog")
                    );
                } else if (!"background".equals(type)) {
                    drawOverlay(canvas, layerJson, frame);
                }
                // The alpha layer is closed before the selection is drawn, so the outline keeps
                // full opacity but still follows the rotation.
                canvas.restoreToCount(layerState);
                if (layerJson == selected) drawSelection(canvas, frame);
                canvas.restoreToCount(transformState);
                canvas.restoreToCount(save);
            } else if (inlineForeground && layerJson == selected) {
                // The foreground board skipped painting this layer, but it still outlines the
                // selection so editing handles stay visible.
                RectF frame = rect(layerJson);
                int save = canvas.save();
                canvas.rotate(
                    (float) layerJson.optDouble("rotation", 0),
                    frame.centerX(),
                    frame.centerY()
                );
                drawSelection(canvas, frame);
                canvas.restoreToCount(save);
            }
        }
        // A visible clock makes the editor redraw itself about once per second; preview boards
        // stay static.
        if (!previewOnly && hasVisibleClock(layers)) postInvalidateDelayed(1000L);
    }

    private boolean hasVisibleClock(JSONArray layers) {
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && layer.optBoolean("visible", true)
                && "clock".equals(layer.optString("type"))) return true;
        }
        return false;
    }

    /**
     * The same content rule as the hasContent loop in onDraw, used after a tap to decide whether
     * to report Listener.emptyTapped.
     */
    private boolean isEmpty() {
        JSONArray layers = NativeApi.array(scene.opt("layers"));
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && layer.optBoolean("visible", true) && !"background".equals(layer.optString("type"))) return false;
        }
        return true;
    }

    private void drawEmptyState(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        float centerX = getWidth() / 2F;
        float centerY = getHeight() / 2F;
        paint.setColor(0xFFDFF7EA);
        canvas.drawRoundRect(centerX - dp(34), centerY - dp(70), centerX + dp(34), centerY - dp(18), dp(14), dp(14), paint);
        paint.setColor(0xFFEDFAF2);
        canvas.drawRoundRect(centerX - dp(26), centerY - dp(62), centerX + dp(26), centerY - dp(26), dp(10), dp(10), paint);
        paint.setColor(0xFF1F2D27);
        paint.setTextSize(dp(16));
        canvas.drawText("画布还没有内容", centerX, centerY + dp(8), paint);
        paint.setColor(0xFF6F8078);
        paint.setTextSize(dp(11));
        canvas.drawText("点左侧「素材」或「数字人」开始布置", centerX, centerY + dp(32), paint);
    }

    /**
     * Returns false whenever no poster can be drawn, and the caller then uses drawMedia. When the
     * properties lack chromaConfigured, edge detection runs once per avatar id and is cached. If a
     * background is found, removeGreen, the colour as #RRGGBB in uppercase hex, the mode and the
     * tolerance are written into the object returned by posterProperties before keying.
     */
    private boolean drawOriginalAvatarPoster(
        Canvas canvas,
        JSONObject layer,
        RectF frame
    ) {
        if (!"avatar".equals(layer.optString("type"))) return false;
        JSONObject properties = NativeAvatarOriginalBinding.posterProperties(layer);
        if (properties == null) return false;
        String avatarId = properties.optString("avatarId");
        Bitmap poster = marketAvatarBitmaps.get(avatarId);
        if (poster == null || poster.isRecycled()) return false;
        if (!properties.optBoolean("chromaConfigured", false)) {
            NativeChromaKey.Detection detection = marketAvatarDetections.get(avatarId);
            if (detection == null) {
                detection = NativeChromaKey.detectEdges(poster);
                marketAvatarDetections.put(avatarId, detection);
            }
            if (detection.found()) {
                try {
                    properties.put("removeGreen", true);
                    properties.put(
                        "chromaColor",
                        String.format(Locale.US, "#%06X", detection.color)
                    );
                    properties.put("chromaMode", detection.mode);
                    properties.put("chromaTolerance", detection.tolerance);
                } catch (JSONException ignored) {
                    return false;
                }
            }
        }
        if (properties.optBoolean("removeGreen", false)) {
            poster = keyedMediaPoster(
                "avatar-original-poster:" + avatarId,
                poster,
                properties
            );
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        canvas.save();
        canvas.clipRect(frame);
        // Contain fits the whole poster inside the frame. Cover fills the frame and crops the
        // centre: frame 200×100 and poster 400×400 give scale 0.5, a 400×200 crop, and source rect
        // (0, 100, 400, 300).
        if ("contain".equals(properties.optString("fit"))) {
            float scale = Math.min(
                frame.width() / poster.getWidth(),
                frame.height() / poster.getHeight()
            );
            float width = poster.getWidth() * scale;
            float height = poster.getHeight() * scale;
            RectF destination = new RectF(
                frame.centerX() - width / 2F,
                frame.centerY() - height / 2F,
                frame.centerX() + width / 2F,
                frame.centerY() + height / 2F
            );
            canvas.drawBitmap(poster, null, destination, paint);
        } else {
            float scale = Math.max(
                frame.width() / poster.getWidth(),
                frame.height() / poster.getHeight()
            );
            float cropWidth = frame.width() / scale;
            float cropHeight = frame.height() / scale;
            Rect source = new Rect(
                Math.round((poster.getWidth() - cropWidth) / 2F),
                Math.round((poster.getHeight() - cropHeight) / 2F),
                Math.round((poster.getWidth() + cropWidth) / 2F),
                Math.round((poster.getHeight() + cropHeight) / 2F)
            );
            canvas.drawBitmap(poster, source, frame, paint);
        }
        canvas.restore();
        return true;
    }

    /**
     * A layer bound to an original avatar is treated as video, so its chroma keying applies. On
     * preview boards, layers marked previewOnly read their bitmap from previewLocalMediaKey
     * instead of assetId. Only video layers with removeGreen are keyed.
     */
    private void drawMedia(Canvas canvas, JSONObject layer, RectF frame) {
        boolean originalAvatar = NativeAvatarOriginalBinding.isOriginal(layer);
        String type = originalAvatar ? "video" : layer.optString("type");
        JSONObject properties = NativeApi.object(layer.opt("properties"));
        String assetId = properties.optString("assetId");
        if (previewOnly && properties.optBoolean("previewOnly")) {
            assetId = properties.optString("previewLocalMediaKey", assetId);
        }
        Bitmap media = mediaBitmaps.get(assetId);
        if (media != null && !media.isRecycled()) {
            if ("video".equals(type) && properties.optBoolean("removeGreen", false)) {
                media = keyedMediaPoster(assetId, media, properties);
            }
            paint.setColor(0xFFFFFFFF);
            canvas.save(); canvas.clipRect(frame);
            // Full-image layers, and original avatars set to contain, are letterboxed; all other
            // media fill the frame with a centre crop.
            if (NativeSceneModel.showFullImage(layer)
                || (originalAvatar && "contain".equals(properties.optString("fit")))) {
                float scale = Math.min(frame.width() / media.getWidth(), frame.height() / media.getHeight());
                float width = media.getWidth() * scale, height = media.getHeight() * scale;
                RectF destination = new RectF(frame.centerX() - width / 2, frame.centerY() - height / 2, frame.centerX() + width / 2, frame.centerY() + height / 2);
                canvas.drawBitmap(media, null, destination, paint);
            } else {
                float scale = Math.max(frame.width() / media.getWidth(), frame.height() / media.getHeight());
                float cropWidth = frame.width() / scale, cropHeight = frame.height() / scale;
                Rect source = new Rect(Math.round((media.getWidth() - cropWidth) / 2), Math.round((media.getHeight() - cropHeight) / 2), Math.round((media.getWidth() + cropWidth) / 2), Math.round((media.getHeight() + cropHeight) / 2));
                canvas.drawBitmap(media, source, frame, paint);
            }
            canvas.restore();
        } else if (!previewOnly) {
            paint.setColor(0xFFE2ECE5);
            canvas.drawRoundRect(frame, dp(8), dp(8), paint);
            paint.setColor(0xFF6F8078);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(13));
            canvas.drawText("video".equals(type) ? "视频封面加载中" : "图片加载中", frame.centerX(), frame.centerY(), paint);
        }
        // The video badge checks the layer's stored type, not the substituted one, so
        // original-avatar layers do not get it unless stored as video.
        if (!previewOnly && "video".equals(layer.optString("type"))) {
            paint.setColor(0xCC101010);
            canvas.drawRoundRect(
                new RectF(frame.left + dp(8), frame.top + dp(8), frame.left + dp(62), frame.top + dp(30)),
                dp(6), dp(6), paint
            );
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(dp(11));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("▶ 视频", frame.left + dp(35), frame.top + dp(23), paint);
        }
    }

    /**
     * Draft materials are always fitted whole and centred, and nothing is drawn until their bitmap
     * is loaded.
     */
    private void drawDraftMaterial(Canvas canvas, JSONObject layer, RectF frame) {
        Bitmap media = mediaBitmaps.get(NativeTemplateDraft.mediaKey(scene, layer));
        if (media == null || media.isRecycled()) return;
        float scale = Math.min(frame.width() / media.getWidth(), frame.height() / media.getHeight());
        float width = media.getWidth() * scale;
        float height = media.getHeight() * scale;
        RectF destination = new RectF(
            frame.centerX() - width / 2F,
            frame.centerY() - height / 2F,
            frame.centerX() + width / 2F,
            frame.centerY() + height / 2F
        );
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(media, null, destination, paint);
    }

    /**
     * The bitmap is looked up under a key built from the product id and image key. In the editor a
     * missing bitmap shows the stored error for the product, or the loading text.
     */
    private void drawCommerceProduct(Canvas canvas, JSONObject layer, RectF frame) {
        JSONObject properties = NativeApi.object(layer.opt("properties"));
        String mediaKey = NativeProductImages.mediaKey(
            properties.optString("productId"),
            properties.optString("productImageKey")
        );
        Bitmap media = mediaBitmaps.get(mediaKey);
        if (media != null && !media.isRecycled()) {
            NativeCommerceProductView.draw(
                canvas,
                frame,
                media,
                paint,
                properties.optBoolean("preserveImagePadding")
            );
            return;
        }
        if (previewOnly) return;
        paint.setShader(null);
        paint.setColor(0x18FFFFFF);
        canvas.drawRoundRect(frame, dp(8), dp(8), paint);
        paint.setColor(0xFF6F8078);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(12));
        canvas.drawText(
            productErrors.getOrDefault(
                "product:" + properties.optString("productId"),
                "商品图片加载中"
            ),
            frame.centerX(),
            frame.centerY(),
            paint
        );
    }

    /**
     * Preview boards draw nothing for an avatar layer until a bitmap exists. The editor draws a
     * placeholder, or loading or error text.
     */
    private void drawAvatar(
        Canvas canvas,
        RectF frame,
        boolean chromaEnabled,
        JSONObject properties
    ) {
        if (previewOnly && (avatarBitmap == null || avatarBitmap.isRecycled())) return;
        if (chromaEnabled && avatarBitmap != null && !avatarBitmap.isRecycled()) {
            int color = NativeChromaKey.parseColor(
                properties.optString("chromaColor", "#00FF00")
            );
            int tolerance = Math.max(0, Math.min(
                100,
                properties.optInt("chromaTolerance", 50)
            ));
            boolean black = "black".equals(properties.optString("chromaMode"));
            // A new keyed copy is made when the settings differ from the cached ones. Preview
            // boards also check source identity and recycling, because their bitmap can change
            // without setAvatarBitmap keying it. Preview boards key through the shared preview
            // cache, and the editor keys directly.
            if (keyedAvatarBitmap == null
                || keyedAvatarColor != color
                || keyedAvatarTolerance != tolerance
                || keyedAvatarBlack != black
                || (previewOnly && (keyedAvatarSource != avatarBitmap
                || keyedAvatarBitmap.isRecycled()))) {
                keyedAvatarColor = color;
                keyedAvatarTolerance = tolerance;
                keyedAvatarBlack = black;
                keyedAvatarBitmap = previewOnly
                    ? keyedPreviewAvatar(avatarBitmap, color, tolerance, black)
                    : NativeChromaKey.keyPoster(
                        avatarBitmap,
                        color,
                        tolerance,
                        black
                    );
                keyedAvatarSource = avatarBitmap;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        // With chroma on, only the keyed copy is drawn, never the raw bitmap. The dark backing is
        // painted only behind unkeyed pictures that are missing, recycled or fully opaque, so
        // transparent pictures show the scene behind them.
        Bitmap picture = chromaEnabled ? keyedAvatarBitmap : avatarBitmap;
        if (!chromaEnabled && (picture == null
            || picture.isRecycled()
            || !picture.hasAlpha())) {
            paint.setColor(0xFF17353A);
            canvas.drawRoundRect(frame, dp(12), dp(12), paint);
        }
        canvas.save(); canvas.clipRect(frame);
        if (picture != null && !picture.isRecycled()) {
            float pictureWidth = picture.getWidth(), pictureHeight = picture.getHeight();
            if ("contain".equals(properties.optString("fit"))) {
                float fitScale = Math.min(
                    frame.width() / pictureWidth,
                    frame.height() / pictureHeight
                );
                float width = pictureWidth * fitScale,
                    height = pictureHeight * fitScale;
                RectF destination = new RectF(
                    frame.centerX() - width / 2F,
                    frame.centerY() - height / 2F,
                    frame.centerX() + width / 2F,
                    frame.centerY() + height / 2F
                );
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(picture, null, destination, paint);
                canvas.restore(); return;
            }
            // Cover crop, with optional zoom (clamped 1..2) and vertical anchor (clamped 0..1) for
            // preview-only layers. Example: picture 1000×2000, frame 300×300, zoom 1.5, anchor 0.2
            // → scale 0.45, crop ≈666.7, top ≈266.7, source (167, 267, 833, 933).
            float fillScale = Math.max(
                frame.width() / pictureWidth,
                frame.height() / pictureHeight
            );
            if (previewOnly && properties.optBoolean("previewOnly")) {
                fillScale *= Math.max(1F, Math.min(2F, (float) properties.optDouble(
                    "previewFrameZoom",
                    1
                )));
            }
            float cropWidth = frame.width() / fillScale,
                cropHeight = frame.height() / fillScale;
            float verticalBias = previewOnly && properties.optBoolean("previewOnly")
                ? Math.max(0F, Math.min(1F, (float) properties.optDouble(
                    "previewFrameAnchorY",
                    0.5D
                )))
                : 0.5F;
            float sourceTop = (pictureHeight - cropHeight) * verticalBias;
            Rect source = new Rect(
                Math.round((pictureWidth - cropWidth) / 2),
                Math.round(sourceTop),
                Math.round((pictureWidth + cropWidth) / 2),
                Math.round(sourceTop + cropHeight)
            );
            paint.setColor(0xFFFFFFFF);
            canvas.drawBitmap(picture, source, frame, paint);
            canvas.restore(); return;
        }
        // Reached only when there is no picture. The idle state draws a simple figure and label;
        // otherwise the loading text or the stored failure message is shown. Every branch restores
        // the clip saved above.
        float centerX = frame.centerX(), centerY = frame.centerY();
        if (!avatarPosterLoading && !avatarPosterFailed) {
            float size = Math.min(frame.width(), frame.height()) * 0.095F;
            paint.setColor(0xFF7AA9A5); canvas.drawCircle(centerX, centerY - 1.4F * size, size, paint);
            float bodyWidth = 1.8F * size;
            canvas.drawRoundRect(new RectF(centerX - bodyWidth, centerY - 0.1F * size, centerX + bodyWidth, centerY + 3.2F * size), size, size, paint);
            paint.setColor(0xFFFFFFFF); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(12));
            canvas.drawText("主播预览", centerX, frame.top + dp(22), paint); canvas.restore(); return;
        }
        paint.setColor(0xFF17353A); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(14));
        canvas.drawText(avatarPosterLoading ? "正在加载主播画面…" : avatarPosterMessage, centerX, centerY, paint); canvas.restore();
    }

    /**
     * Skipped for frames smaller than 96×76dp. The fill fraction is progress/100, clamped to
     * 0.04..1, so 2% still shows a 4% sliver; negative progress shows 20%.
     */
    private void drawAvatarLoading(Canvas canvas, RectF frame) {
        if (!avatarLoading || frame.width() < dp(96) || frame.height() < dp(76)) return;
        float inset = Math.min(dp(14), frame.width() * 0.07F);
        RectF card = new RectF(
            frame.left + inset,
            frame.bottom - dp(64),
            frame.right - inset,
            frame.bottom - dp(12)
        );
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE60D2023);
        canvas.drawRoundRect(card, dp(9), dp(9), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(dp(11));
        String label = avatarProgress < 0
            ? "数字人加载中"
            : "数字人加载中 · " + avatarProgress + "%";
        canvas.drawText(label, card.left + dp(10), card.top + dp(20), paint);

        float barLeft = card.left + dp(10), barRight = card.right - dp(10);
        float barTop = card.bottom - dp(15);
        paint.setColor(0xFF406369);
        canvas.drawRoundRect(
            new RectF(barLeft, barTop, barRight, barTop + dp(4)),
            dp(2), dp(2), paint
        );
        paint.setColor(0xFF46AAA7);
        float fillWidth = (barRight - barLeft) * (
            avatarProgress < 0
                ? 0.2F
                : Math.max(0.04F, Math.min(1F, avatarProgress / 100F))
        );
        canvas.drawRoundRect(
            new RectF(barLeft, barTop, barLeft + fillWidth, barTop + dp(4)),
            dp(2), dp(2), paint
        );
    }

    /**
     * Text and logo layers go through their per-layer NativeTextRenderer. Other types get a panel
     * with sample text: at most three lines, since the split limit leaves any further newlines in
     * the third element.
     */
    private void drawOverlay(Canvas canvas, JSONObject layer, RectF frame) {
        String type = layer.optString("type");
        if ("text".equals(type) || "logo".equals(type)) {
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            textRenderers.computeIfAbsent(
                layer.optString("id"),
                id -> new NativeTextRenderer(getContext())
            ).draw(
                canvas,
                frame,
                properties.optString("text"),
                properties,
                getWidth(),
                (float) layer.optDouble("width", 84)
            );
            return;
        }
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xAA0D2023);
        canvas.drawRoundRect(frame, dp(7), dp(7), paint);
        JSONObject properties = NativeApi.object(layer.opt("properties"));
        String sample = properties.optString("text", "");
        if (sample.isEmpty()) sample = switch (layer.optString("type")) {
            case "captions" -> "这里显示实时口播字幕";
            case "logo" -> "品牌文字";
            case "product" -> "商品名称  ·  价格";
            default -> "编辑文字";
        };
        // Each line is cut one character at a time until it fits within the frame width less 8dp,
        // keeping at least one character. The block is centred vertically: with 36px text (gap
        // 43.92) and three lines, the first baseline sits at centreY − 43.92 + 12.6.
        String[] lines = sample.split("\\n", 3);
        paint.setColor(0xFFFFFFFF); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp("product".equals(layer.optString("type")) ? 13 : 12));
        canvas.save(); canvas.clipRect(frame);
        float lineGap = paint.getTextSize() * 1.22F;
        float firstBaseline = frame.centerY()
            - (lines.length - 1) * lineGap / 2
            + paint.getTextSize() * 0.35F;
        for (int line = 0; line < lines.length; line++) {
            String value = lines[line];
            while (value.length() > 1 && paint.measureText(value) > frame.width() - dp(8)) {
                value = value.substring(0, value.length() - 1);
            }
            canvas.drawText(
                value, frame.centerX(), firstBaseline + line * lineGap, paint
            );
        }
        canvas.restore();
    }

    /**
     * Corner badges are laid out top-left ×, top-right ↻, bottom-left ✎, bottom-right ↘, the same
     * 0..3 order cornerAt returns. labelIndex advances on every path so labels stay on their
     * corners.
     */
    private void drawSelection(Canvas canvas, RectF frame) {
        if (previewOnly) return;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xFF68BBB5); canvas.drawRoundRect(frame, dp(7), dp(7), paint);
        paint.setStyle(Paint.Style.FILL); String[] labels = {"×", "↻", "✎", "↘"};
        float[] yValues = {frame.top, frame.bottom}; int labelIndex = 0;
        for (float y : yValues) for (float x : new float[]{frame.left, frame.right}) {
            // Corners more than 12dp outside the view get no badge. Visible ones are clamped 12dp
            // inside the edges so a frame partly off screen keeps reachable handles.
            if (x < -dp(12) || x > getWidth() + dp(12)
                || y < -dp(12) || y > getHeight() + dp(12)) {
                labelIndex++;
                continue;
            }
            x = Math.max(dp(12), Math.min(getWidth() - dp(12), x));
            y = Math.max(dp(12), Math.min(getHeight() - dp(12), y));
            // Camera layers hide the rotation badge, and the touch code ignores that handle for
            // them.
            if (selected != null && "camera".equals(selected.optString("type"))
                && labelIndex == 1) {
                labelIndex++;
                continue;
            }
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, dp(11), paint); paint.setColor(0xFF323038); paint.setTextSize(dp(13)); paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(labels[labelIndex], x, y + dp(4), paint);
            labelIndex++;
        }
    }

    /**
     * Converts percent geometry to pixels without applying rotation. Example: view 1000×500 with x
     * 10, y 20, width 30, height 40 → (100, 100, 400, 300). Missing width or height defaults to
     * 100, i.e. the full view.
     */
    private RectF rect(JSONObject layer) {
        float width = getWidth(), height = getHeight(); float left = (float) layer.optDouble("x") / 100 * width;
        float top = (float) layer.optDouble("y") / 100 * height; return new RectF(left, top, left + (float) layer.optDouble("width", 100) / 100 * width, top + (float) layer.optDouble("height", 100) / 100 * height);
    }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    /**
     * Same identity-based scheme as PreviewAvatarKey, plus the asset id. A null id is stored as
     * empty so equals and hashCode can call methods on it; discardKeyedMedia matches on that
     * field.
     */
    private static final class PreviewMediaKey {
        private final String assetId;
        private final Bitmap source;
        private final int color;
        private final int tolerance;
        private final boolean black;

        PreviewMediaKey(
            String assetId,
            Bitmap source,
            int color,
            int tolerance,
            boolean black
        ) {
            this.assetId = assetId == null ? "" : assetId;
            this.source = source;
            this.color = color;
            this.tolerance = tolerance;
            this.black = black;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PreviewMediaKey)) return false;
            PreviewMediaKey target = (PreviewMediaKey) other;
            return assetId.equals(target.assetId)
                && source == target.source
                && color == target.color
                && tolerance == target.tolerance
                && black == target.black;
        }

        @Override
        public int hashCode() {
            int result = assetId.hashCode();
            result = 31 * result + System.identityHashCode(source);
            result = 31 * result + color;
            result = 31 * result + tolerance;
            return 31 * result + (black ? 1 : 0);
        }
    }
    /**
     * Distance between the first two pointers, used as the pinch baseline and the current pinch
     * span.
     */
    private static float distance(MotionEvent event) { return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)); }
    /**
     * Takes a point already mapped by unrotate. Each corner has a 24dp radius; on small frames
     * where radii overlap, the lowest index wins in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    private int cornerAt(RectF rect, float x, float y) {
        float tolerance = dp(24);
        float[][] corners = {{rect.left, rect.top}, {rect.right, rect.top}, {rect.left, rect.bottom}, {rect.right, rect.bottom}};
        for (int i = 0; i < corners.length; i++) if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= tolerance) return i; return -1;
    }
    /**
     * Rotates the point by minus the layer rotation about the frame centre, mapping a screen touch
     * into the unrotated frame. Example: rotation 90, centre (0,0), touch (0,10) → (10,0), which
     * canvas.rotate(90) draws at (0,10).
     */
    private float[] unrotate(JSONObject item, RectF rect, float x, float y) {
        double radians = Math.toRadians(-item.optDouble("rotation", 0));
        float dx = x - rect.centerX(), dy = y - rect.centerY();
        return new float[]{rect.centerX() + (float) (dx * Math.cos(radians) - dy * Math.sin(radians)), rect.centerY() + (float) (dx * Math.sin(radians) + dy * Math.cos(radians))};
    }
    /**
     * Searches from the top-most layer down, skipping hidden and background layers. Locked layers
     * can still be hit and selected.
     */
    private int hitLayerAt(float x, float y) {
        JSONArray layers = NativeApi.array(scene.opt("layers"));
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null || !layer.optBoolean("visible", true)
                || "background".equals(layer.optString("type"))) continue;
            RectF rect = rect(layer);
            float[] local = unrotate(layer, rect, x, y);
            if (rect.contains(local[0], local[1])) return i;
        }
        return -1;
    }
    private void cancelPendingContextMenu() {
        if (pendingLongPress != null) removeCallbacks(pendingLongPress);
        pendingLongPress = null;
    }

    /**
     * Always notifies gestureStarted; finishEditingGesture below notifies only once and only when
     * a gesture is open.
     */
    private void beginEditingGesture() {
        editingGesture = true;
        if (listener != null) listener.gestureStarted();
    }

    private void finishEditingGesture() {
        if (!editingGesture) return;
        editingGesture = false;
        if (listener != null) listener.gestureFinished();
    }

    /**
     * Resets gesture state without calling gestureFinished; callers needing that callback call
     * finishEditingGesture first. It also lets the parent intercept touches again.
     */
    void cancelEditingGesture() {
        cancelPendingContextMenu();
        editingGesture = false;
        resizeCorner = -1;
        pinchDistance = 0;
        moved = false;
        longPressTriggered = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Closes any open gesture with its callback, then empties the keyed media cache.
     */
    @Override
    protected void onDetachedFromWindow() {
        finishEditingGesture();
        cancelEditingGesture();
        keyedMediaBitmaps.clear();
        super.onDetachedFromWindow();
    }
    /**
     * Ends the editing gesture first, so the listener sees it close before the menu.
     * longPressTriggered makes onTouchEvent swallow the rest of the touch stream until up or
     * cancel.
     */
    private void openContextMenu() {
        finishEditingGesture();
        if (selectedIndex < 0 || listener == null) return;
        cancelPendingContextMenu();
        resizeCorner = -1;
        pinchDistance = 0;
        longPressTriggered = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        listener.contextMenu(selectedIndex);
    }

    /**
     * Selects the layer under the point before opening the menu, so the menu refers to it. Returns
     * false on empty canvas.
     */
    private boolean openContextMenuAt(float x, float y) {
        if (previewOnly || listener == null) return false;
        int index = hitLayerAt(x, y);
        if (index < 0) return false;
        select(index);
        openContextMenu();
        return true;
    }

    @Override public boolean performContextClick(float x, float y) {
        return openContextMenuAt(x, y);
    }

    /**
     * The keyboard or accessibility path without coordinates uses the current selection.
     */
    @Override public boolean performContextClick() {
        if (previewOnly || listener == null || selectedIndex < 0) return false;
        openContextMenu();
        return true;
    }
    /**
     * Deltas are percent of the view measured from the down point. Left or top corners grow as the
     * pointer moves left or up, and x or y shifts so the opposite edge stays put. Example: corner
     * 0, startX 10, startWidth 30, deltaX −10 → width 40, x 0. Sizes are clamped to 4..300.
     */
    private void applyResize(float x, float y) throws JSONException {
        double deltaX = (x - downX) / getWidth() * 100, deltaY = (y - downY) / getHeight() * 100;
        boolean left = resizeCorner == 0 || resizeCorner == 2, top = resizeCorner == 0 || resizeCorner == 1;
        double width = Math.max(4, Math.min(300, startWidth + (left ? -deltaX : deltaX)));
        double height = Math.max(4, Math.min(300, startHeight + (top ? -deltaY : deltaY)));
        selected.put("width", width).put("height", height);
        selected.put("x", left ? startX + startWidth - width : startX); selected.put("y", top ? startY + startHeight - height : startY);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (previewOnly) {
            return false;
        }
        int action = event.getActionMasked();
        // A new press first closes any earlier gesture and drops a pending long press.
        if (action == MotionEvent.ACTION_DOWN) {
            finishEditingGesture();
            cancelPendingContextMenu();
            longPressTriggered = false;
            // A secondary-button press opens the menu at once, and longPressTriggered swallows the
            // rest of the stream.
            if (NativeSceneContextInput.opensMenu(
                action,
                event.getButtonState(),
                0
            )) {
                resizeCorner = -1;
                moved = false;
                pinchDistance = 0;
                openContextMenuAt(event.getX(), event.getY());
                longPressTriggered = true;
                return true;
            }
            // A corner handle of the current selection takes priority over hit testing, so a
            // handle over another layer still grabs the selected one. Otherwise the top-most layer
            // under the finger becomes the selection, or none.
            beginEditingGesture();
            resizeCorner = -1;
            int handleIndex = -1;
            if (selected != null && selected.optBoolean("visible", true)) {
                RectF rect = rect(selected);
                float[] local = unrotate(selected, rect, event.getX(), event.getY());
                resizeCorner = cornerAt(rect, local[0], local[1]);
                if (resizeCorner >= 0) handleIndex = selectedIndex;
            }
            select(handleIndex < 0 ? hitLayerAt(event.getX(), event.getY()) : handleIndex);
            // Snapshots the down point and the selected geometry. Rotation and resize measure from
            // these; dragging moves from lastX and lastY step by step.
            downX = lastX = event.getX(); downY = lastY = event.getY(); pinchDistance = 0; moved = false;
            if (selected != null) {
                startX = selected.optDouble("x"); startY = selected.optDouble("y");
                startWidth = selected.optDouble("width"); startHeight = selected.optDouble("height");
                startRotation = selected.optDouble("rotation", 0);
            }
            // Stops a scrolling parent from taking over while a layer is held.
            if (selected != null && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Long press waits at least 750ms, or the system timeout if longer. It is not armed on
            // handles and only opens the menu if nothing moved.
            if (selected != null && resizeCorner < 0) {
                pendingLongPress = () -> {
                    if (!moved && selectedIndex >= 0) openContextMenu();
                };
                postDelayed(pendingLongPress, Math.max(
                    750,
                    ViewConfiguration.getLongPressTimeout()
                ));
            }
            return true;
        }
        if (longPressTriggered) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                cancelPendingContextMenu();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
        // After cancelEditingGesture, the rest of the stream is consumed without editing.
        if (!editingGesture) return true;
        // Locked layers ignore drags and second fingers but still reach the up handling, so taps
        // and handle taps work. Camera layers stay movable even when locked.
        if (selected != null && selected.optBoolean("locked", false)
            && !"camera".equals(selected.optString("type"))
            && (action == MotionEvent.ACTION_MOVE
            || action == MotionEvent.ACTION_POINTER_DOWN)) return true;
        if (selected != null && action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            // Starting a pinch cancels the long press and any handle mode, and takes fresh
            // snapshots for scaling.
            cancelPendingContextMenu();
            pinchDistance = distance(event); pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
            pinchCenterY = (event.getY(0) + event.getY(1)) / 2; startX = selected.optDouble("x"); startY = selected.optDouble("y");
            startWidth = selected.optDouble("width"); startHeight = selected.optDouble("height"); resizeCorner = -1; return true;
        }
        // Within touch slop a single finger does nothing until the first real move, which stops
        // jitter from turning a tap into an edit. Once moved is set, slop no longer gates moves.
        if (selected != null && action == MotionEvent.ACTION_MOVE) {
            if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                cancelPendingContextMenu();
            } else if (event.getPointerCount() == 1 && !moved) return true;
            try {
                // Both sizes scale by the ratio of finger spans, and the centre follows the
                // midpoint drift. Example: start 20×10 with the span doubled → 40×20, each clamped
                // to 4..300.
                if (event.getPointerCount() >= 2 && pinchDistance > 0) {
                    float scale = distance(event) / pinchDistance;
                    double centerX = startX + startWidth / 2 + ((event.getX(0) + event.getX(1)) / 2 - pinchCenterX) / getWidth() * 100;
                    double centerY = startY + startHeight / 2 + ((event.getY(0) + event.getY(1)) / 2 - pinchCenterY) / getHeight() * 100;
                    double width = Math.max(4, Math.min(300, startWidth * scale)), height = Math.max(4, Math.min(300, startHeight * scale));
                    selected.put("width", width).put("height", height); selected.put("x", centerX - width / 2).put("y", centerY - height / 2);
                } else {
                    if (resizeCorner == 1 && "camera".equals(selected.optString("type"))) {
                        return true;
                    }
                    // Handle 1 rotates by the angle swept around the frame centre since the down
                    // point; rotation does not move the frame, so the centre stays fixed. The
                    // result is wrapped into 0..360: start 350 plus 30 gives 20. Handle 3 resizes.
                    // Handles 0 and 2 only report taps.
                    if (resizeCorner == 1) {
                        RectF rect = rect(selected);
                        double before = Math.atan2(downY - rect.centerY(), downX - rect.centerX());
                        double after = Math.atan2(event.getY() - rect.centerY(), event.getX() - rect.centerX());
                        selected.put("rotation", (startRotation + Math.toDegrees(after - before) + 360) % 360);
                    } else if (resizeCorner == 3) applyResize(event.getX(), event.getY());
                    else if (resizeCorner >= 0) return true;
                    else if (pinchDistance == 0) {
                        // Dragging adds the pointer step since the last event, converted to
                        // percent.
                        selected.put("x", selected.optDouble("x") + (event.getX() - lastX) / getWidth() * 100);
                        selected.put("y", selected.optDouble("y") + (event.getY() - lastY) / getHeight() * 100);
                        lastX = event.getX(); lastY = event.getY();
                    }
                }
                // Every edit step is normalised by NativeSceneModel.fit, redrawn and reported, and
                // marks the gesture as moved so the finger lift is not treated as a tap.
                NativeSceneModel.fit(selected); invalidate(); moved = true; if (listener != null) listener.changed();
            } catch (JSONException ignored) {}
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            cancelPendingContextMenu();
            // During ACTION_POINTER_UP the lifted pointer is still in the event. If index 0
            // lifted, index 1 remains, else index 0. Resetting lastX and lastY and pinchDistance
            // lets the remaining finger continue dragging without a jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining); lastY = event.getY(remaining); pinchDistance = 0; return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            cancelPendingContextMenu();
            pinchDistance = 0;
            int tappedHandle = resizeCorner;
            resizeCorner = -1; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            finishEditingGesture();
            // A handle tap is reported only for an up without movement, with the corner index
            // captured before the reset.
            if (action == MotionEvent.ACTION_UP && !moved && tappedHandle >= 0 && selectedIndex >= 0 && listener != null) listener.handle(selectedIndex, tappedHandle);
            if (action == MotionEvent.ACTION_UP && !moved) {
                performClick();
                // performClick serves accessibility. A tap that selected nothing on a scene
                // without visible content is reported as emptyTapped.
                if (selectedIndex < 0 && isEmpty() && listener != null) listener.emptyTapped();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (previewOnly) {
            return false;
        }
        int action = event.getActionMasked();
        // The action button matters only for button-press events; other events pass 0, so only the
        // button state is checked.
        int actionButton = action == MotionEvent.ACTION_BUTTON_PRESS
            ? event.getActionButton()
            : 0;
        if (NativeSceneContextInput.opensMenu(
            action,
            event.getButtonState(),
            actionButton
        )) {
            return openContextMenuAt(event.getX(), event.getY());
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
