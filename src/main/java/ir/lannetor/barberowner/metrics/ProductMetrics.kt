/*
 * Logs product journey events (started, completed, failed) as one JSON line each to the Android
 * log. Callers map an operation key to a journey with journeyForOperation, keep the timestamp
 * returned by start, and pass it to complete or fail so record can add the elapsed duration.
 */
package ir.lannetor.barberowner.metrics

import android.os.SystemClock
import android.util.Log
import ir.lannetor.barberowner.data.ApiException
import org.json.JSONObject

object ProductMetrics {
    private const val TAG = "BarberProductMetric"

    /**
     * Null means the key belongs to no tracked journey; any key with the payment prefix, e.g.
     * "write:payment:refund", maps to "checkout".
     */
    fun journeyForOperation(key: String): String? = when {
        key == "write:appointment-create" -> "booking"
        key == "write:walk-in-sale-create" -> "walk_in"
        key.startsWith("write:payment:") -> "checkout"
        else -> null
    }

    fun start(journey: String): Long {
        // elapsedRealtime is monotonic, so durations are unaffected by wall-clock changes.
        val startedAt = SystemClock.elapsedRealtime()
        record(journey, "journey_started")
        return startedAt
    }

    fun complete(journey: String, startedAt: Long) {
        record(journey, "journey_completed", startedAt)
    }

    fun fail(journey: String, startedAt: Long, error: Throwable) {
        // Order matters: 401/403 and 429 are matched before the wider 400..499 range, so 404 gives
        // "validation", 503 gives "server", 302 gives "unknown", and any non-ApiException error
        // gives "network".
        val failureClass = when {
            error is ApiException && (error.httpStatus == 401 || error.httpStatus == 403) -> "unauthorized"
            error is ApiException && error.httpStatus == 429 -> "rate_limited"
            error is ApiException && error.httpStatus in 400..499 -> "validation"
            error is ApiException && error.httpStatus >= 500 -> "server"
            error is ApiException -> "unknown"
            else -> "network"
        }
        record(journey, "journey_failed", startedAt, failureClass)
    }

    private fun record(
        journey: String,
        event: String,
        startedAt: Long? = null,
        failureClass: String? = null
    ) {
        val attrs = JSONObject()
            .put("event", event)
            .put("journey", journey)
            .put("outcome", when (event) {
                "journey_started" -> "started"
                "journey_completed" -> "success"
                else -> "failure"
            })
            .put("platform", "android")
        if (startedAt != null) {
            // A startedAt later than now yields 0 rather than a negative duration.
            attrs.put("durationMs", (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0))
        }
        failureClass?.let { attrs.put("failureClass", it) }
        Log.i(TAG, attrs.toString())
    }
}
