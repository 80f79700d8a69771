/*
 * Robolectric tests for the media-only output. openRoom creates a campaign over the API, adds an
 * image layer to its scene canvas and opens the canvas room. startOutput then taps 开始直播, takes the
 * intent the room started and runs NativeMediaOutputActivity from it until the ready text appears.
 * The output field holds that activity, so inOutput and awaitOutput search its window. The
 * channels test saves an RTMP address pointing at a local socket, answers the capture request with
 * projectionGrant and runs the broadcast service by hand, so it can watch the push connect and
 * then lose its link.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Going live without a presenter: the media-only output opened from the canvas room, and its 视频号 push. */
public class OutputTest extends AppTest {
    /**
     * Set by startOutput. inOutput and awaitOutput read it, so they can only run after startOutput
     * has returned.
     */
    private NativeMediaOutputActivity output;

    /** Signs in, makes a campaign for this platform with an image on its canvas and opens its canvas room. */
    private void openRoom(String platform) throws Exception {
        launch();
        signIn();
        String ws = activity.workspaceId;
        // The platform string is stored as the campaign's outputKind; the douyin test expects 抖音录屏
        // in the output it opens.
        JSONObject campaign = call("POST", "/api/live/campaigns", new JSONObject().put("workspaceId", ws)
                .put("name", "春季新品").put("outputKind", platform));
        JSONObject asset = call("POST", "/api/live/assets", new JSONObject().put("workspaceId", ws).put("name", "主图")
                .put("kind", "image").put("url", "https://" + standin.StandIn.MEDIA_HOST + "/objects/stock/poster.png"));
        String scene = "/api/live/scenes/" + campaign.getString("sceneId");
        // The canvas as the server holds it now; it is left untouched so it can go back as
        // expectedCanvas in the PATCH.
        JSONObject before = NativeSceneModel.parse(call("GET", scene + "?workspaceId=" + ws, null).opt("canvas"));
        JSONObject image = NativeSceneModel.layer("image", "主图");
        image.getJSONObject("properties").put("assetId", asset.getString("id"));
        // Copies before by reparsing its text, so putting the image layer into this copy leaves
        // before unchanged.
        JSONObject canvas = new JSONObject(before.toString());
        canvas.getJSONArray("layers").put(image);
        call("PATCH", scene, new JSONObject().put("workspaceId", ws).put("canvas", canvas).put("expectedCanvas", before));
        activity.openCampaign(campaign);
        // Opening the campaign is asynchronous; the room counts as open once activity.editor is
        // set.
        await("editor", () -> activity.editor != null);
    }

    /** Taps 开始直播 in the room and runs the media-only output it starts until its canvas is ready. */
    private void startOutput() {
        tap("开始直播");
        // A one-element array lets the polling lambda keep the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        await("the output started", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName().endsWith("NativeMediaOutputActivity"));
        // Robolectric only records the started intent, so the test builds and sets up the output
        // activity from that intent itself.
        output = Robolectric.buildActivity(NativeMediaOutputActivity.class, started[0]).setup().get();
        awaitOutput("本机画布已就绪");
    }

    private TextView inOutput(String text) {
        // Searches the output's window, not the room's; the first match is returned, and null
        // means the text is not shown.
        List<TextView> found = texts(output.getWindow().getDecorView(), text, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    private void awaitOutput(String text) {
        await("output shows \"" + text + "\"", () -> inOutput(text) != null);
    }

    @Test
    public void mediaOnlyOutputShowsTheCanvas() throws Exception {
        openRoom("douyin");
        startOutput();
        List<android.widget.ImageView> images = collect(output.getWindow().getDecorView(), android.widget.ImageView.class, new ArrayList<>());
        // At least one ImageView must hold a drawable, showing that the canvas image was drawn.
        assertTrue(images.stream().anyMatch(view -> view.getDrawable() != null));
        assertTrue(inOutput("抖音录屏") != null);
        // 返回画布编辑 must finish the output activity rather than open another screen.
        inOutput("返回画布编辑").performClick();
        assertTrue(output.isFinishing());
    }

    @Test
    public void unsavedImageIsSavedBeforeTheOutputReadsTheCanvas() throws Exception {
        // No assertion follows: the test passes once startOutput sees 本机画布已就绪 after an image was
        // added through the 素材 panel.
        openRoom();
        call("POST", "/api/live/assets", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "主图")
                .put("kind", "image").put("url", "https://" + standin.StandIn.MEDIA_HOST + "/objects/stock/poster.png"));
        tap("素材");
        tapDescribed("添加图片");
        tap("主图");
        startOutput();
    }

    @Test
    public void channelsPushConnectsThenReportsTheLostLink() throws Exception {
        openRoom("channels");
        // Port 0 takes a free port, and a backlog of 1 lets one connection queue;
        // try-with-resources closes the socket when the test ends.
        try (ServerSocket ingest = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            ArrayList<View> title = new ArrayList<>();
            root().findViewsWithText(title, "画布设置：名称、背景颜色与本场状态", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            title.get(0).performClick();
            tap("本场状态");
            List<EditText> fields = collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
            fields.get(0).setText("rtmp://127.0.0.1:" + ingest.getLocalPort() + "/push");
            fields.get(1).setText("stream-key-1");
            tap("保存推流设置");
            waitFor("推流设置已保存");
            startOutput();
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            inOutput("连接视频号推流").performClick();
            // Connecting asks for screen capture through an activity for result; the test answers
            // it with projectionGrant's data.
            Intent capture = shadowOf(output).getNextStartedActivityForResult().intent;
            shadowOf(output).receiveResult(capture, Activity.RESULT_OK, projectionGrant());
            // The accepted capture makes the output start the broadcast service, whose intent
            // carries the endpoint.
            Intent start = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals("rtmp://127.0.0.1:" + ingest.getLocalPort() + "/push/stream-key-1", start.getStringExtra("endpoint"));
            // Started services do not run on their own here, so the test creates the service and
            // delivers one start command to begin the push.
            Robolectric.buildService(ChannelsBroadcastService.class, start).create().startCommand(0, 1);
            // The panel hides for the capture; a tap on the canvas shows it again.
            ((android.view.ViewGroup) output.findViewById(android.R.id.content)).getChildAt(0).performClick();
            // The status can appear before accept below, because the TCP connection completes in
            // the socket's backlog.
            awaitOutput("推流服务器已连接");
            // Without a timeout, accept would block for good if the service never connected. With
            // it, a SocketTimeoutException fails the test after ten seconds.
            ingest.setSoTimeout(10_000);
            // Accepting and at once closing the connection drops the service's link, which the
            // output must report as 推流连接已中断.
            ingest.accept().close();
            awaitOutput("推流连接已中断");
        }
    }

    /** The capture grant as the system hands it back: its projection token in the result data. */
    private static Intent projectionGrant() throws Exception {
        // The projection interface is loaded by name because it is a hidden platform type.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder();
        // The proxy answers asBinder with the token, any boolean method with true, any int method
        // with 0 and every other method with null.
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        // Attaching the proxy makes the token's queryLocalInterface return it, so code that turns
        // the binder back into an IMediaProjection gets this proxy within the process.
        token.attachInterface((IInterface) projection, type.getName());
        Bundle extras = new Bundle();
        // The binder goes under the extra key that the platform's capture result uses.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }
}
