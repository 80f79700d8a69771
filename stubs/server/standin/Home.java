// Stand-in, not production code: the home page's live activity list: the workspace's sessions that still run (Sessions),
// and the sample media of its 直播案例 carousel on the three outside hosts that NativeHomeDemos names: any path there is
// answered with plain generated media by its extension (.png Assets' PNG, .gif a two-frame looping GIF, .mp4 Assets' MP4;
// anything else 404).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public final class Home {
    /** The carousel's videos and animated pictures. */
    public static final String CASE_MEDIA_HOST = "dwg-aigc-paas.oss-cn-hangzhou.aliyuncs.com";
    /** The carousel's posters. */
    public static final String CASE_POSTER_HOST = "www.senseavatar.com";
    /** The last case's video and poster. */
    public static final String LECTURE_CASE_HOST = "s3.cn-north-1.jdcloud-oss.com";
    private static final byte[] GIF = gif(96, 0xFF1A8F60, 0xFFF2C94C);

    private final StandIn standIn;

    Home(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/activity", req -> standIn.sessions.activity(Live.workspace(req, req.query("workspaceId"))));
        for (String host : new String[] {CASE_MEDIA_HOST, CASE_POSTER_HOST, LECTURE_CASE_HOST}) {
            standIn.route(host, "GET", "/{path*}", req -> sample(req.param("path").toLowerCase()));
        }
    }

    private static Object sample(String path) {
        if (path.endsWith(".png")) return new StandIn.Reply(200, "image/png", Assets.PNG);
        if (path.endsWith(".gif")) return new StandIn.Reply(200, "image/gif", GIF);
        if (path.endsWith(".mp4")) return new StandIn.Reply(200, "video/mp4", Assets.MP4);
        return StandIn.error(404, "NOT_FOUND", "Not found");
    }

    /** A square GIF of two frames, each a plain colour shown for half a second, looping forever. */
    private static byte[] gif(int size, int... colours) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.prepareWriteSequence(null);
                for (int i = 0; i < colours.length; i++) {
                    BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) frame.setRGB(x, y, colours[i]);
                    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                    String format = metadata.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                    IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                    control.setAttribute("disposalMethod", "none");
                    control.setAttribute("userInputFlag", "FALSE");
                    control.setAttribute("transparentColorFlag", "FALSE");
                    control.setAttribute("delayTime", "50");
                    control.setAttribute("transparentColorIndex", "0");
                    root.appendChild(control);
                    if (i == 0) {
                        // The NETSCAPE2.0 block before the first frame, loop count 0: repeat forever.
                        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                        loop.setAttribute("applicationID", "NETSCAPE");
                        loop.setAttribute("authenticationCode", "2.0");
                        loop.setUserObject(new byte[] {1, 0, 0});
                        IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                        extensions.appendChild(loop);
                        root.appendChild(extensions);
                    }
                    metadata.setFromTree(format, root);
                    writer.writeToSequence(new IIOImage(frame, null, metadata), null);
                }
                writer.endWriteSequence();
            }
            writer.dispose();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
