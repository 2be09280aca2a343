/*
 * Turns a time-ordered stream of position fixes into a MOVING, DWELL, STOPPED or UNKNOWN state and
 * adds up walked and transit distance. Callers pass each fix to onSample and call tick between
 * fixes; both store evaluate's result in state. onSample drops repeated and inaccurate fixes, sets
 * or refines the anchor, and buffers fixes outside the anchor radius in candidate. maybePromote
 * turns a buffer whose mean has moved far enough into an advance. evaluate then reads advances,
 * the fix timestamps and lastAdvanceAt to choose the state.
 */
package ca.pelberex.app.movement

import ca.pelberex.app.shift.Geo
import ca.pelberex.app.shift.NativePosition
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Stateful anchor + displacement movement detector. Samples inside an accuracy-scaled radius
 * around the anchor keep it; samples outside collect in a candidate buffer that promotes a new
 * anchor once its mean is displaced far enough. The distance of recent promotions (rolling
 * window) decides MOVING, otherwise DWELL, or STOPPED once no advance happened for
 * [Config.stoppedAfterMs]; UNKNOWN when fixes are stale.
 *
 * All logic operates on caller-supplied epoch-ms timestamps (see [onSample]/[tick]) and never
 * reads a device clock.
 */
class MovementDetector(
  private val cfg: Config = Config(),
  startedAtMs: Long = 0L,
) {
  /**
   * Detector tuning. `vehicleSpeedMps` and `minWalkSpeedMps` are the speed-plausibility
   * gates (see [maybePromote]).
   */
  data class Config(
    /** Accuracy at or below this is "usable" (not dropped-for-accuracy). */
    val usableMaxAccM: Double = 40.0,
    /** Samples at or below this accuracy establish the first anchor immediately. */
    val firstAnchorMaxAccM: Double = 25.0,
    /**
     * While no anchor is established, once this many ms have passed since the first usable
     * sample, the most accurate sample so far becomes the anchor.
     */
    val anchorGraceMs: Long = 30_000L,
    /** An inside sample replaces the anchor when its accuracy is below this factor times the anchor's. */
    val anchorRefineFactor: Double = 0.8,
    /** Minimum radius around the anchor counted as "inside". */
    val insideMinM: Double = 10.0,
    /** Factor on the combined anchor/sample accuracy for the inside radius. */
    val insideSigmaK: Double = 0.8,
    /** Minimum displacement of the candidate mean from the anchor required to promote. */
    val departMinM: Double = 12.0,
    /** Factor on the combined anchor/candidate accuracy for the move threshold. */
    val departSigmaK: Double = 1.5,
    /** Candidate buffer needs at least this many samples ... */
    val candidateMinSamples: Int = 4,
    /** ... spanning at least this many ms, before a promotion. */
    val candidateMinSpanMs: Long = 15_000L,
    /** Candidate buffer entries older than this are dropped. */
    val candidateMaxAgeMs: Long = 45_000L,
    /** Rolling-window length for recent advances. */
    val windowMs: Long = 60_000L,
    /** Rolling-window distance gate for MOVING. */
    val movingWindowM: Double = 15.0,
    /** Time since the last advance after which the state is STOPPED. */
    val stoppedAfterMs: Long = 180_000L,
    /** Freshness stamp: "no usable fix lately" → UNKNOWN. */
    val staleFixMs: Long = 120_000L,
    /** A usable fix re-anchors if it arrives this long after the previous usable fix. */
    val gapReanchorMs: Long = 120_000L,
    /**
     * A promoted leg whose anchor→sample speed exceeds this many meters/second is counted as
     * transit rather than distance.
     */
    val vehicleSpeedMps: Double = 8.0,
    /**
     * A promotion is vetoed when at least half of the candidates report a speed, the median of
     * those speeds is below this, and the displacement is under twice the move threshold.
     */
    val minWalkSpeedMps: Double = 0.4,
    /** The longest single inter-sample gap that may be credited as `movingMs`. */
    val maxSampleGapForMovingMs: Long = 30_000L,
  )

  /** Latest evaluated movement state. */
  var state: MovementState = MovementState.UNKNOWN
    private set

  /**
   * Reference position that displacement is measured from; null until the first anchor is chosen,
   * which is the only time onSample takes the grace-window branch.
   */
  private var anchor: NativePosition? = null
  /** Accumulated distance of promoted legs below vehicle speed. */
  var distanceM: Double = 0.0
    private set
  /** Accumulated transit (vehicle-speed) distance. */
  var transitM: Double = 0.0
    private set

  /** Accumulated time spent in MOVING across contiguous usable samples. */
  var movingMs: Long = 0L
    private set

  /**
   * Outside fixes in arrival order. onSample rejects timestamps that do not increase, so index 0
   * is always the oldest, and both the age trim and the span check rely on that.
   */
  private val candidate = ArrayList<NativePosition>(16)
  /**
   * Promotions only, oldest first. A gap re-anchor moves lastAdvanceAt but adds nothing here, so
   * it never counts toward MOVING.
   */
  private val advances = ArrayDeque<Advance>()

  private var bestSoFar: NativePosition? = null // best unanchored sample during the grace window

  private var firstUsableAt: Long? = null
  private var lastFixAt: Long? = null
  private var lastUsableAt: Long? = null

  /**
   * Fallback for evaluate's STOPPED timer before any advance exists, so a session with no movement
   * reports STOPPED stoppedAfterMs after this time.
   */
  private var startedAtMs: Long = startedAtMs
  /** Epoch-ms of the most recent advance (promotion or gap re-anchor). */
  val lastMovementAt: Long? get() = lastAdvanceAt
  private var lastAdvanceAt: Long? = null

  fun diagnostics(): Map<String, Any> = linkedMapOf(
    "promotions" to promotions,
    "speedVetoes" to speedVetoes,
    "droppedForAccuracy" to droppedForAccuracy,
    "transitM" to transitM,
    "state" to state.name,
  )

  // Funnel counters (diagnostics only).
  private var promotions = 0
  private var speedVetoes = 0
  private var droppedForAccuracy = 0

  /** Restore the session start, accumulated distance, moving time and last movement time. */
  fun restore(
    startedAtMs: Long,
    distanceM: Double,
    movingMs: Long,
    lastMovementAt: Long?,
  ) {
    // Only these four values are replaced; anchor, candidate, advances, transitM and the counters
    // keep their current contents.
    this.startedAtMs = startedAtMs
    this.distanceM = distanceM
    this.movingMs = movingMs
    this.lastAdvanceAt = lastMovementAt
  }

  /**
   * Both accuracies combine in quadrature, with a floor. Anchor 10 m and sample 10 m give 0.8·√200
   * ≈ 11.3 m; 5 m and 5 m give 5.7 m, so the 10 m floor applies.
   */
  private fun insideRadius(a: NativePosition, s: NativePosition): Double =
    max(cfg.insideMinM, cfg.insideSigmaK * sqrt(a.accuracyM * a.accuracyM + s.accuracyM * s.accuracyM))

  /**
   * Fold one sample into anchor establishment / inside-outside classification. This class
   * assumes `lat`/`lng` are correct as given.
   */
  fun onSample(s: NativePosition): MovementState {
    // A fix that is not newer than the last one returns the previous state without re-evaluating
    // it.
    lastFixAt?.let { if (s.at <= it) return state }
    lastFixAt = s.at

    // lastFixAt has already moved on, so a run of inaccurate fixes keeps the fix fresh; only the
    // lastUsableAt check in evaluate can still yield UNKNOWN.
    if (s.accuracyM > cfg.usableMaxAccM) {
      droppedForAccuracy++
      state = evaluate(s.at)
      return state // unusable accuracy: no anchor work
    }
    // While MOVING, credit the gap since the previous usable sample as moving time, capped at
    // [Config.maxSampleGapForMovingMs].
    lastUsableAt?.let { prev -> if (state == MovementState.MOVING) movingMs += (s.at - prev).coerceIn(0L, cfg.maxSampleGapForMovingMs) }
    // Set once and never cleared, so the grace period counts from the first usable fix of the
    // detector's lifetime.
    if (firstUsableAt == null) firstUsableAt = s.at

    val a = anchor
    if (a == null) {
      // grace window: track the best unanchored sample
      if (bestSoFar == null || s.accuracyM < bestSoFar!!.accuracyM) {
        bestSoFar = s
      }
      // An accurate enough fix anchors at once; otherwise the best fix so far anchors once
      // the grace period since the first usable sample has passed.
      val sinceFirstUsable = s.at - (firstUsableAt ?: s.at)
      val graceExpired = sinceFirstUsable >= cfg.anchorGraceMs
      if (s.accuracyM <= cfg.firstAnchorMaxAccM) {
        anchor = s
      } else if (graceExpired) {
        anchor = bestSoFar
      }
      lastUsableAt = s.at
      state = evaluate(s.at)
      return state
    }

    // re-anchor gap: don't let a stale delta-move calculation leak across a fix gap
    lastUsableAt?.let { prevAt ->
      if (s.at - prevAt > cfg.gapReanchorMs) {
        // More than gapReanchorMs without a usable fix: the new fix becomes the anchor directly,
        // and no distance is added for the jump.
        anchor = s
        candidate.clear()
        lastUsableAt = s.at
        // This restarts the STOPPED timer even though no advance is recorded.
        lastAdvanceAt = s.at // resuming movement: don't age across the gap
        state = evaluate(s.at)
        return state
      }
    }
    lastUsableAt = s.at

    // A single inside fix discards the whole outside buffer, so a promotion needs outside fixes
    // with no inside fix between them.
    if (Geo.haversineM(a, s) <= insideRadius(a, s)) {
      candidate.clear()
      // Example: an anchor with 20 m accuracy is replaced by an inside fix of 15 m, because 15 <
      // 0.8·20 = 16.
      if (s.accuracyM < cfg.anchorRefineFactor * a.accuracyM) anchor = s
    } else {
      candidate.add(s)
      // The trim is measured against the newest fix, so the buffer covers at most
      // candidateMaxAgeMs.
      while (candidate.isNotEmpty() && s.at - candidate[0].at > cfg.candidateMaxAgeMs) {
        candidate.removeAt(0)
      }
      maybePromote(a, s)
    }
    state = evaluate(s.at)
    return state
  }

  private data class Advance(val at: Long, val distM: Double)

  private fun maybePromote(a: NativePosition, s: NativePosition) {
    val n = candidate.size
    // Promotion needs at least candidateMinSamples fixes spanning candidateMinSpanMs from the
    // oldest to the newest.
    if (n < cfg.candidateMinSamples) return
    if (s.at - candidate[0].at < cfg.candidateMinSpanMs) return

    var latSum = 0.0
    var lngSum = 0.0
    var accSum = 0.0
    for (p in candidate) {
      latSum += p.lat
      lngSum += p.lng
      accSum += p.accuracyM
    }
    val latMean = latSum / n
    val lngMean = lngSum / n
    // The mean accuracy is divided by √n, so more samples tighten the threshold. Four candidates
    // at 20 m give 10 m; with a 10 m anchor the threshold is max(12, 1.5·√200 ≈ 21.2) = 21.2 m.
    val accMean = accSum / n / sqrt(n.toDouble())
    val moveThreshold = max(cfg.departMinM, cfg.departSigmaK * sqrt(a.accuracyM * a.accuracyM + accMean * accMean))
    val dist = Geo.haversineM(a.lat, a.lng, latMean, lngMean)
    if (dist < moveThreshold) return // candidate mean still within the move threshold

    // Speed-plausibility veto (see [Config.minWalkSpeedMps]): a displacement near the threshold
    // whose reported speeds show no walking is treated as jitter; the anchor slides to the most
    // accurate candidate instead of advancing.
    val speeds = candidate.mapNotNull { it.speedMps }.sorted()
    // When this holds, speeds has at least n/2 entries, and n is at least candidateMinSamples, so
    // the median lookup has an element to read. For an even count, index size/2 is the upper
    // middle value.
    if (speeds.size * 2 >= n && dist < 2 * moveThreshold && speeds[speeds.size / 2] < cfg.minWalkSpeedMps) {
      speedVetoes++
      anchor = candidate.minByOrNull { it.accuracyM }
      candidate.clear()
      return
    }

    // Anchor→sample speed above the vehicle threshold counts the leg as transit.
    val promotedLegM = Geo.haversineM(a, s)
    val promotedLegS = (s.at - a.at) / 1000.0
    // A leg with zero duration is treated as infinitely fast and therefore counts as transit.
    // Example: 50 m over 20 s is 2.5 m/s, which goes to distanceM; 50 m over 5 s is 10 m/s, which
    // goes to transitM.
    val promotedLegSpeed = if (promotedLegS > 0.0) promotedLegM / promotedLegS else Double.MAX_VALUE
    if (promotedLegSpeed > cfg.vehicleSpeedMps) transitM += promotedLegM else distanceM += promotedLegM
    // Transit legs are recorded too, so vehicle travel still counts toward MOVING.
    advances.addLast(Advance(s.at, promotedLegM))
    lastAdvanceAt = s.at
    promotions++
    anchor = s
    candidate.clear()
  }

  /**
   * Resolve MOVING / DWELL / STOPPED / UNKNOWN as of [nowMs]: MOVING when the advances in the
   * rolling window add up to [Config.movingWindowM], STOPPED once no advance happened for
   * [Config.stoppedAfterMs], otherwise DWELL; UNKNOWN when no fix or usable fix is fresh enough.
   */
  fun evaluate(nowMs: Long): MovementState {
    // An advance exactly windowMs old is kept. Because evaluate trims this shared deque, each call
    // changes what later calls can see.
    while (advances.isNotEmpty() && nowMs - advances.first().at > cfg.windowMs) advances.removeFirst()
    var rolling = 0.0
    for (a in advances) rolling += a.distM
    val last = lastFixAt
    val lastUsable = lastUsableAt
      ?: return MovementState.UNKNOWN
    if (last == null || nowMs - last > cfg.staleFixMs || nowMs - lastUsable > cfg.staleFixMs) {
      return MovementState.UNKNOWN // no usable fix recently: freshness gate
    }
    // Example: advances of 8 m and 9 m within the last 60 s add up to 17 m ≥ 15 m, giving MOVING.
    if (rolling >= cfg.movingWindowM) return MovementState.MOVING
    val since = lastAdvanceAt ?: startedAtMs
    return if (nowMs - since >= cfg.stoppedAfterMs) MovementState.STOPPED else MovementState.DWELL
  }

  /** Periodic fold: re-evaluate the state as of [nowMs] without a sample. */
  fun tick(nowMs: Long): MovementState {
    state = evaluate(nowMs)
    return state
  }
}
