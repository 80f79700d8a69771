/*
 * Opens HTTPS connections for media and resolves an authorized media address by reading a single
 * 302 redirect. Every address, including the redirect target, passes through directUrl. The
 * Connections factory lets callers supply their own connections, while the two-argument overloads
 * use URL.openConnection.
 */
package net.dratevik.livecanvas;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

final class NativeMediaRead {
  private static final Connections NETWORK = url -> (HttpURLConnection) url.openConnection();

  static String resolve(String url, String authorization) throws IOException {
    return resolve(url, authorization, NETWORK);
  }

  static String resolve(String url, String authorization, Connections connections)
      throws IOException {
    HttpURLConnection connection = connections.open(directUrl(url));
    try {
      // Redirects are not followed automatically, so the Location target is returned only after
      // directUrl has checked it.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      if (authorization != null && !authorization.isEmpty())
        connection.setRequestProperty("Cookie", authorization);
      int status = connection.getResponseCode();
      // Only a 302 counts as success; any other status, including 200, surfaces as
      // ResponseException carrying that code.
      if (status != HttpURLConnection.HTTP_MOVED_TEMP) throw new ResponseException(status);
      return directUrl(connection.getHeaderField("Location")).toString();
    } finally {
      // The connection is disconnected on both the success and the failure path.
      connection.disconnect();
    }
  }

  static HttpURLConnection openObject(String url, int timeoutMillis) throws IOException {
    return openObject(url, timeoutMillis, NETWORK);
  }

  static HttpURLConnection openObject(String url, int timeoutMillis, Connections connections)
      throws IOException {
    HttpURLConnection connection = connections.open(directUrl(url));
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(timeoutMillis);
    // This connection is not disconnected here, so the caller owns it; only the read timeout is
    // chosen by the caller.
    return connection;
  }

  static URL directUrl(String raw) throws IOException {
    try {
      URI uri = URI.create(raw);
      // Rejects schemes other than https, a missing host, embedded credentials and fragments. A
      // null address, such as an absent Location header, reaches the catch as
      // NullPointerException.
      if (!"https".equals(uri.getScheme())
          || uri.getHost() == null
          || uri.getUserInfo() != null
          || uri.getFragment() != null) throw new IOException();
      return uri.toURL();
    } catch (IllegalArgumentException | NullPointerException error) {
      throw new IOException("Invalid media address");
    }
  }

  interface Connections {
    HttpURLConnection open(URL url) throws IOException;
  }

  static final class ResponseException extends IOException {
    final int status;

    ResponseException(int status) {
      super("Media authorization failed");
      this.status = status;
    }
  }
}
