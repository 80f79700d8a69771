/*
 * Limits voice playback to one owner at a time, identified by account, workspace, session and a
 * fingerprint of the session-token cookies. claim() installs an owner only when none exists, and
 * release() clears it only for a matching owner. An account transition refuses new claims until it
 * ends but leaves the current owner in place. All shared state is read and changed through
 * synchronized methods on the guard instance.
 */
package net.dratevik.livecanvas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Allows a single playback owner at a time, blocked during account transitions. */
final class NativeVoicePlaybackGuard {
  static final class Owner {
    final String accountId;
    final String workspaceId;
    final String sessionId;
    final String authentication;

    Owner(
        String accountId,
        String workspaceId,
        String sessionId,
        String authentication) {
      // All four parts must be non-empty, so matches() can call equals on this side without null
      // checks.
      if (empty(accountId)
          || empty(workspaceId)
          || empty(sessionId)
          || empty(authentication)) {
        throw new IllegalArgumentException("Voice playback identity is required");
      }
      this.accountId = accountId;
      this.workspaceId = workspaceId;
      this.sessionId = sessionId;
      this.authentication = authentication;
    }

    boolean matches(Owner candidate) {
      return candidate != null
          && accountId.equals(candidate.accountId)
          && workspaceId.equals(candidate.workspaceId)
          && sessionId.equals(candidate.sessionId)
          && authentication.equals(candidate.authentication);
    }

    /**
     * Unlike matches, this ignores workspace and session and checks only that the same login still
     * holds.
     */
    boolean authenticatedAs(String candidateAccountId, String candidateAuthentication) {
      return accountId.equals(candidateAccountId)
          && authentication.equals(candidateAuthentication);
    }

    /**
     * True only when this owner's session in this workspace has reached ended or failed.
     */
    boolean stoppedBy(String stoppedSessionId, String stoppedWorkspaceId, String state) {
      return sessionId.equals(stoppedSessionId)
          && workspaceId.equals(stoppedWorkspaceId)
          && NativeVoiceSessionState.terminal(state);
    }
  }

  private Owner active;
  private boolean accountTransition;

  synchronized Start claim(Owner candidate) {
    // The transition check comes first, so even a repeat claim by the current owner is refused
    // during a transition.
    if (accountTransition) return Start.ACCOUNT_TRANSITION;
    if (active != null) {
      // An identical owner claiming again gets ALREADY_ACTIVE instead of CONFLICT, and the owner
      // stays unchanged.
      return active.matches(candidate)
          ? Start.ALREADY_ACTIVE
          : Start.CONFLICT;
    }
    active = candidate;
    return Start.ACCEPTED;
  }

  synchronized Owner active() {
    return active;
  }

  synchronized boolean release(Owner candidate) {
    // Releasing with no owner counts as success, so a second release of the same owner also
    // returns true.
    if (active == null) return true;
    if (active.matches(candidate)) {
      active = null;
      return true;
    }
    return false;
  }

  synchronized void beginAccountTransition() {
    accountTransition = true;
  }

  synchronized void endAccountTransition() {
    accountTransition = false;
  }

  /** Hashes the sorted session-token cookies into a hex SHA-256 fingerprint. */
  static String authentication(String cookieHeader) {
    if (empty(cookieHeader)) return "";
    List<String> tokenCookies = new ArrayList<>();
    // Example: "a=1; app.session_token=xyz; b.session_token=" keeps only "app.session_token=xyz",
    // because both the name and the value must be non-empty.
    for (String rawCookie : cookieHeader.split(";")) {
      String cookie = rawCookie.trim();
      int separator = cookie.indexOf('=');
      String name = separator > 0 ? cookie.substring(0, separator) : "";
      if (name.endsWith(".session_token") && separator < cookie.length() - 1) {
        tokenCookies.add(cookie);
      }
    }
    if (tokenCookies.isEmpty()) return "";
    // Sorting makes the fingerprint independent of the order of cookies in the header.
    Collections.sort(tokenCookies);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(String.join(";", tokenCookies).getBytes(StandardCharsets.UTF_8));
      StringBuilder value = new StringBuilder();
      // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
      for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return value.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  private static boolean empty(String value) {
    return value == null || value.isEmpty();
  }

  enum Start {
    ACCEPTED,
    ALREADY_ACTIVE,
    CONFLICT,
    ACCOUNT_TRANSITION
  }
}
