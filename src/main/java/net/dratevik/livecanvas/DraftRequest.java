package net.dratevik.livecanvas;

import java.util.UUID;

/** Reuses one request id while the inputs stay the same; a new id is made when they change. */
final class DraftRequest {
    private String signature;
    private String value;

    String id(String saltVersion, String payload) {
        // The NUL separator keeps ("a","bc") and ("ab","c") from producing the same signature.
        String next = saltVersion + '\0' + payload;
        if (!next.equals(signature)) {
            signature = next;
            value = UUID.randomUUID().toString();
        }
        return value;
    }

    void reset() {
        signature = null;
        value = null;
    }
}
