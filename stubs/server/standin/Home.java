// Stand-in, not production code: the home page's live activity list: the workspace's sessions that still run (Sessions),
// and the sample media of its 直播案例 carousel on the three outside hosts that NativeHomeDemos names: any path there is
// answered with plain generated media by its extension (.png an opaque 9:16 PNG of one colour, .gif a two-frame looping
// GIF of that shape, .mp4 Assets' MP4; anything else 404).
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
    /** Posters and animated pictures have the cards' 9:16 shape and are opaque, so each fills its card. */
    private static final int WIDTH = 90, HEIGHT = 160;
    private static final byte[] POSTER = poster(0xFF1A8F60);
    private static final byte[] GIF = gif(0xFF1A8F60, 0xFFF2C94C);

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
        if (path.endsWith(".png")) return new StandIn.Reply(200, "image/png", POSTER);
        if (path.endsWith(".gif")) return new StandIn.Reply(200, "image/gif", GIF);
        if (path.endsWith(".mp4")) return new StandIn.Reply(200, "video/mp4", Assets.MP4);
        return StandIn.error(404, "NOT_FOUND", "Not found");
    }

    /** A frame of one plain colour. */
    private static BufferedImage plain(int colour) {
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < WIDTH; x++) frame.setRGB(x, y, colour);
        return frame;
    }

    /** A PNG poster of one plain colour. */
    private static byte[] poster(int colour) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(plain(colour), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GIF of frames of these plain colours, each shown for half a second, looping forever. */
    private static byte[] gif(int... colours) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.prepareWriteSequence(null);
                for (int i = 0; i < colours.length; i++) {
                    BufferedImage frame = plain(colours[i]);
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
