/*
 * Tracks one voice-session launch: a single create request, recording the created session ID, a
 * single start request, then either hand-off through complete() or up to three stop attempts.
 * Stopping is a take/finish pair: takeSessionToStop() marks a stop in flight and finishStop()
 * records the outcome, after which shouldRetryStop() or stopFailed() decide the next step.
 */
package net.dratevik.livecanvas;

import java.util.UUID;

final class NativeVoiceLaunch {
  static final int MAX_STOP_ATTEMPTS = 3;
  /**
   * Thirty minutes in milliseconds; 30 * 60 is int, then the 1000L factor makes the product long.
   */
  static final long CAPACITY_TIMEOUT_MS = 30 * 60 * 1000L;

  final int owner;
  final String workspaceId;
  final String campaignId;
  final String accountId;
  final String authentication;
  final NativeVoiceCapacityIntent capacity =
      new NativeVoiceCapacityIntent(UUID.randomUUID().toString());
  private boolean active = true;
  private boolean createRequested;
  private boolean startRequested;
  private String createdSessionId = "";
  private boolean handedOff;
  private int stopAttempts;
  private boolean stopInFlight;
  private boolean stopConfirmed;
  private boolean creationRejected;
  /**
   * A value of -1 means the capacity wait clock has not started yet; the first capacityTimedOut
   * call sets it.
   */
  private long capacityWaitStartedAt = -1L;

  NativeVoiceLaunch(int owner, String workspaceId, String campaignId) {
    this(owner, workspaceId, campaignId, "", "");
  }

  NativeVoiceLaunch(
      int owner,
      String workspaceId,
      String campaignId,
      String accountId,
      String authentication) {
    if (workspaceId == null || workspaceId.isEmpty()
        || campaignId == null || campaignId.isEmpty()) {
      throw new IllegalArgumentException("Voice launch scope is required");
    }
    this.owner = owner;
    this.workspaceId = workspaceId;
    this.campaignId = campaignId;
    this.accountId = accountId;
    this.authentication = authentication;
  }

  boolean isCurrent(
      NativeVoiceLaunch current,
      int currentOwner,
      boolean fullscreen,
      boolean switching,
      String currentWorkspaceId) {
    return this == current
        && active
        && owner == currentOwner
        && !fullscreen
        && !switching
        && workspaceId.equals(currentWorkspaceId);
  }

  boolean requestSessionOnce() {
    if (!active || createRequested) return false;
    createRequested = true;
    return true;
  }

  boolean createdSession(String id) {
    if (!createRequested || id == null || id.isEmpty()) return false;
    // A repeated report of the same ID is accepted again, while a different ID is rejected and the
    // first one is kept.
    if (!createdSessionId.isEmpty()) return createdSessionId.equals(id);
    createdSessionId = id;
    return true;
  }

  boolean requestStartOnce(String id) {
    if (!active || startRequested || !owns(id)) return false;
    startRequested = true;
    return true;
  }

  private boolean owns(String id) {
    return id != null && !id.isEmpty() && createdSessionId.equals(id);
  }

  /**
   * Returns an empty string when there is nothing to stop; each non-empty return counts as one
   * attempt, so after three attempts this stays empty.
   */
  String takeSessionToStop() {
    if (handedOff || stopConfirmed || stopInFlight
        || createdSessionId.isEmpty() || stopAttempts >= MAX_STOP_ATTEMPTS) {
      return "";
    }
    stopInFlight = true;
    stopAttempts++;
    return createdSessionId;
  }

  void finishStop(boolean succeeded) {
    // An outcome without a matching take is ignored, so a duplicate callback cannot clear the
    // in-flight flag of a later attempt.
    if (!stopInFlight) return;
    stopInFlight = false;
    stopConfirmed = succeeded;
  }

  boolean shouldRetryStop() {
    return !handedOff && !stopConfirmed && !stopInFlight
        && !createdSessionId.isEmpty() && stopAttempts < MAX_STOP_ATTEMPTS;
  }

  boolean stopFailed() {
    // True once all three attempts are used up with no confirmed stop and none still pending.
    return !handedOff && !stopConfirmed && !stopInFlight
        && stopAttempts >= MAX_STOP_ATTEMPTS;
  }

  void creationRejected() {
    // Rejection counts only before an ID arrives; once an ID is recorded, the session is still
    // treated as possibly active.
    if (createdSessionId.isEmpty()) creationRejected = true;
  }

  boolean sessionMayBeActive() {
    return createRequested && !creationRejected && !stopConfirmed;
  }

  boolean capacityTimedOut(long nowMs) {
    // The first call starts the clock and returns false; e.g. started at 1000, a call at 1801000
    // is exactly 1,800,000 ms later and returns true.
    if (capacityWaitStartedAt < 0) capacityWaitStartedAt = nowMs;
    return nowMs - capacityWaitStartedAt >= CAPACITY_TIMEOUT_MS;
  }

  void cancel() {
    active = false;
    capacity.cancel();
  }

  void complete() {
    active = false;
    handedOff = true;
    capacity.complete();
  }
}
