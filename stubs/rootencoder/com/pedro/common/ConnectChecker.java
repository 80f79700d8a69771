// Stand-in for RootEncoder's ConnectChecker (the real library is not available here): the
// callbacks a stream reports its connection state through. Written from ChannelsBroadcastService's use.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onNewBitrate(long bitrate);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
