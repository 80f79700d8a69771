package net.dratevik.livecanvas;

import java.util.Objects;

/** Tracks one cancellable create -> delete chain for a voice-only capacity request. */
final class NativeVoiceCapacityIntent {
  /**
   * Status checks allowed after cancellation before cleanupFailed reports.
   */
  static final int MAX_OBSERVATIONS = 3;

  /** Identity fields of one capacity cycle as exchanged with the server. */
  static final class Cycle {
    final String capacityId;
    final long requestedAt;
    final String workerId;
    final String mode;
    final String sharedPoolInstanceId;

    Cycle(String capacityId, long requestedAt, String workerId) {
      this(capacityId, requestedAt, workerId, "voice_only", null);
    }

    Cycle(String capacityId, long requestedAt, String workerId, String mode, String sharedPoolInstanceId) {
      // Everything but sharedPoolInstanceId is required; read turns this exception into null.
      if (empty(capacityId) || requestedAt <= 0 || empty(workerId) || empty(mode))
        throw new IllegalArgumentException("Capacity cycle identity is required");
      this.capacityId = capacityId;
      this.requestedAt = requestedAt;
      this.workerId = workerId;
      this.mode = mode;
      this.sharedPoolInstanceId = sharedPoolInstanceId;
    }

    boolean matches(Cycle other) {
      return other != null
          && capacityId.equals(other.capacityId)
          && requestedAt == other.requestedAt
          && workerId.equals(other.workerId)
          && mode.equals(other.mode)
          && Objects.equals(sharedPoolInstanceId, other.sharedPoolInstanceId);
    }

    org.json.JSONObject json() {
      try {
        return new org.json.JSONObject()
            .put("rowId", capacityId).put("requestedAt", requestedAt).put("workerId", workerId)
            .put("mode", mode).put("sharedPoolInstanceId", sharedPoolInstanceId == null ? org.json.JSONObject.NULL : sharedPoolInstanceId);
      } catch (org.json.JSONException error) { throw new IllegalStateException(error); }
    }

    static Cycle read(org.json.JSONObject object) {
      if (object == null) return null;
      try {
        Object requestedAt = object.opt("requestedAt");
        // requestedAt must be a whole JSON number; strings and fractions are rejected.
        if (!(requestedAt instanceof Number) || ((Number) requestedAt).doubleValue() != ((Number) requestedAt).longValue()) return null;
        return new Cycle(
            object.optString("rowId"), ((Number) requestedAt).longValue(), object.optString("workerId"),
            object.optString("mode"), object.isNull("sharedPoolInstanceId") ? null : object.optString("sharedPoolInstanceId"));
      } catch (IllegalArgumentException error) {
        return null;
      }
    }
  }

  final String clientIntentId;
  private boolean cancelled;
  private boolean requested;
  private boolean postInFlight;
  private boolean resolved;
  private boolean handedOff;
  private boolean deleteInFlight;
  private boolean deleteIssued;
  private boolean observationInFlight;
  private int observations;
  private Cycle owned;
  private int revision;

  NativeVoiceCapacityIntent(String clientIntentId) {
    if (empty(clientIntentId)) throw new IllegalArgumentException("Capacity intent is required");
    this.clientIntentId = clientIntentId;
  }

  /**
   * At most one create request per intent, even after it settles.
   */
  boolean requestOnce() {
    if (requested || cancelled || handedOff) return false;
    postInFlight = true;
    requested = true;
    return true;
  }

  void requestSettled() { postInFlight = false; }
  boolean recordOwned(String requestedIntentId, Cycle returnedCycle) {
    return recordOwned(requestedIntentId, returnedCycle, 1, false, null);
  }

  private boolean recordOwned(
      String requestedIntentId, Cycle returnedCycle, int version, boolean advancing, Cycle advancedFrom) {
    // Only voice_only cycles for this intent's own id, after a request and before resolution or
    // handoff.
    if (!requested || resolved || handedOff || !clientIntentId.equals(requestedIntentId)
        || returnedCycle == null || !"voice_only".equals(returnedCycle.mode) || version < 1) return false;
    if (owned != null) {
      // Same revision is an idempotent repeat, accepted only for the identical cycle.
      if (revision == version) return owned.matches(returnedCycle);
      // Replacing needs advancing, a strictly higher revision and advancedFrom equal to the cycle
      // owned now.
      if (!advancing || version <= revision || !owned.matches(advancedFrom)) return false;
      // A replacement cycle gets its own delete and observation budget.
      deleteInFlight = false;
      deleteIssued = false;
      observations = 0;
    }
    owned = returnedCycle;
    revision = version;
    observations = 0;
    return true;
  }

  /**
   * Accepts only responses for this intent whose revision is not lower than the current one.
   *
   * <p>Reused, released and superseded statuses resolve the intent. An owned status records
   * the cycle only when this intent created it; an existing owned cycle can change only with
   * a strictly higher revision plus the exact previous cycle already owned locally.</p>
   */
  boolean recordResponse(org.json.JSONObject response) { return recordResponse(response, false); }

  /**
   * @param advanceOwned whether an already owned cycle may be replaced by a higher revision
   */
  boolean recordResponse(org.json.JSONObject response, boolean advanceOwned) {
    if (!requested || response == null || !clientIntentId.equals(response.optString("clientIntentId"))) return false;
    // A missing revision counts as 1. Lower revisions are stale and dropped; an equal one is
    // allowed.
    int version = response.optInt("revision", 1);
    if (version < 1 || version < revision) return false;
    String status = response.optString("intentStatus");
    if ("reused".equals(status) || "released".equals(status) || "superseded".equals(status)) {
      // Resolution is terminal; unresolved stays false afterwards.
      resolved = true;
      return true;
    }
    // Owned responses not created by this intent are ignored.
    return "owned".equals(status) && response.optBoolean("createdByThisIntent")
        && recordOwned(
            response.optString("clientIntentId"), Cycle.read(response.optJSONObject("ownedCycle")),
            version, advanceOwned, Cycle.read(response.optJSONObject("previousCycle")));
  }
  void cancel() { cancelled = true; }
  /**
   * After handoff no cleanup, observation or new request is allowed.
   */
  void complete() { resolved = true; handedOff = true; }

  /**
   * Reserves the owned cycle for a single delete request after cancellation. Nothing is
   * returned while the deadline may still be unconfirmed.
   */
  Cycle takeCleanup(boolean deadlineMayBeUnconfirmed) {
    if (!cancelled || handedOff || resolved) return null;
    if (owned == null) return null;
    // deleteIssued stays set, so each owned cycle gets a single delete until a higher revision
    // replaces it.
    if (deleteIssued || deadlineMayBeUnconfirmed) return null;
    deleteInFlight = true;
    deleteIssued = true;
    return owned;
  }

  /**
   * @param resolved whether the finished delete resolved the intent
   */
  void finishCleanup(boolean resolved) {
    // Calls with no delete reserved do nothing, so duplicate completions are harmless.
    if (!deleteInFlight) return;
    deleteInFlight = false;
    if (resolved) this.resolved = true;
  }
  /** Finishes cleanup only for a response matching the current revision and owned cycle. */
  boolean finishCleanup(Cycle returnedCycle, int returnedRevision, boolean serverConfirmedResolved) {
    // A response for an older revision or another cycle is ignored and leaves the delete in
    // flight.
    if (revision != returnedRevision || owned == null || !owned.matches(returnedCycle)) return false;
    finishCleanup(serverConfirmedResolved);
    return true;
  }
  boolean takeObservation() {
    // Observations are allowed only before a cycle is owned or after its delete was issued.
    if (!cancelled || !requested || handedOff || resolved || deleteInFlight || observationInFlight ||
        observations >= MAX_OBSERVATIONS || owned != null && !deleteIssued) return false;
    observationInFlight = true;
    observations++;
    return true;
  }
  void finishObservation() { observationInFlight = false; }
  /**
   * True only when nothing is in flight and the observation budget is spent while still
   * unresolved.
   */
  boolean cleanupFailed() { return cancelled && unresolved() && !postInFlight &&
      !deleteInFlight && !observationInFlight && observations >= MAX_OBSERVATIONS; }
  boolean unresolved() { return requested && !handedOff && !resolved; }
  int revision() { return revision; }
  private static boolean empty(String value) { return value == null || value.isEmpty(); }
}
