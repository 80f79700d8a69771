// Stand-in for RootEncoder's GenericStream (the real RTMP library is not available here). It keeps
// the video/audio settings it is given and encodes nothing. startStream(url) checks the rtmp/rtmps
// URL, opens a plain TCP connection to its host and port (default 1935, no TLS, no RTMP handshake)
// on a background thread and reports through ConnectChecker on the main looper:
// onConnectionStarted, then onConnectionSuccess or onConnectionFailed(reason); a connection the
// peer closes later gives onDisconnect. stopStream()/release() close it and call onDisconnect.
package com.pedro.library.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.view.GlStreamInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class GenericStream {
    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private final Context context;
    private final ConnectChecker checker;
    private final VideoSource videoSource;
    private final AudioSource audioSource;
    private final GlStreamInterface glInterface = new GlStreamInterface();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int width, height, videoBitrate, fps, iFrameInterval, rotation;
    private int sampleRate, audioBitrate;
    private boolean stereo;
    /** The running connection; null when not streaming. */
    private Connection current;

    public GenericStream(Context context, ConnectChecker checker, VideoSource videoSource, AudioSource audioSource) {
        this.context = context;
        this.checker = checker;
        this.videoSource = videoSource;
        this.audioSource = audioSource;
    }

    public GlStreamInterface getGlInterface() {
        return glInterface;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        this.width = width;
        this.height = height;
        this.videoBitrate = bitrate;
        this.fps = fps;
        this.iFrameInterval = iFrameInterval;
        this.rotation = rotation;
        return true;
    }

    /**
     * Likewise, this only stores the values and always answers true, and no audio encoder is
     * prepared, unlike the library.
     */
    public boolean prepareAudio(int sampleRate, boolean stereo, int bitrate) {
        this.sampleRate = sampleRate;
        this.stereo = stereo;
        this.audioBitrate = bitrate;
        return true;
    }

    public synchronized void startStream(String url) {
        if (current != null) {
            throw new IllegalStateException("Stream already started");
        }
        Connection connection = new Connection(url);
        current = connection;
        report(connection, () -> checker.onConnectionStarted(url));
        Thread thread = new Thread(connection, "rootencoder-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopStream() {
        synchronized (this) {
            if (current == null) {
                return;
            }
            current.cancelled = true;
            end(current);
        }
        checker.onDisconnect();
    }

    public void release() {
        stopStream();
    }

    /** Ends the connection if it is still the current one; true when this call ended it. */
    private synchronized boolean end(Connection connection) {
        if (current != connection) {
            return false;
        }
        current = null;
        if (connection.socket != null) {
            try { connection.socket.close(); } catch (IOException ignored) { }
        }
        return true;
    }

    private void report(Connection connection, Runnable callback) {
        main.post(() -> {
            if (!connection.cancelled) {
                callback.run();
            }
        });
    }

    private final class Connection implements Runnable {
        final String url;
        volatile boolean cancelled;
        Socket socket;

        Connection(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            Object[] target = target(url);
            if (target == null) {
                if (end(this)) {
                    report(this, () -> checker.onConnectionFailed(
                            "Endpoint malformed, expected rtmp://host[:port]/app/stream or rtmps://…"));
                }
                return;
            }
            Socket s = new Socket();
            synchronized (GenericStream.this) {
                if (current != this) {
                    return;
                }
                socket = s;
            }
            try {
                s.connect(new InetSocketAddress((String) target[0], (Integer) target[1]), CONNECT_TIMEOUT_MS);
            } catch (IOException | RuntimeException e) {
                if (end(this)) {
                    report(this, () -> checker.onConnectionFailed("Connection failed: " + e));
                }
                return;
            }
            report(this, checker::onConnectionSuccess);
            // Whatever the peer sends is discarded; end of stream or an error means the link is gone.
            try {
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[4096];
                while (in.read(buffer) >= 0) { }
            } catch (IOException ignored) { }
            if (end(this)) {
                report(this, checker::onDisconnect);
            }
        }
    }

    /** {host, port} of an rtmp:// or rtmps:// URL, or null when it is not one. */
    private static Object[] target(String url) {
        int sep = url == null ? -1 : url.indexOf("://");
        if (sep < 0) {
            return null;
        }
        String scheme = url.substring(0, sep).toLowerCase(Locale.ROOT);
        if (!scheme.equals("rtmp") && !scheme.equals("rtmps")) {
            return null;
        }
        String authority = url.substring(sep + 3);
        for (char stop : new char[] {'/', '?', '#'}) {
            int at = authority.indexOf(stop);
            if (at >= 0) {
                authority = authority.substring(0, at);
            }
        }
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        String host = authority;
        String port = null;
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            if (close < 0) {
                return null;
            }
            host = authority.substring(1, close);
            String tail = authority.substring(close + 1);
            if (!tail.isEmpty()) {
                if (!tail.startsWith(":")) {
                    return null;
                }
                port = tail.substring(1);
            }
        } else {
            int colon = authority.lastIndexOf(':');
            if (colon >= 0) {
                host = authority.substring(0, colon);
                port = authority.substring(colon + 1);
            }
        }
        int number = DEFAULT_PORT;
        if (port != null) {
            try {
                number = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (host.isEmpty() || number < 1 || number > 65535) {
            return null;
        }
        return new Object[] {host, number};
    }
}
