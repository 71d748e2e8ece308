/*
 * Defines the walk-in queue lifecycle WAITING → CALLED → IN_SERVICE → COMPLETED, with CANCELLED as
 * an end. It also says which statuses are active or assignable and gives each its Persian label.
 */
package ir.lannetor.barberowner.ui

/** Statuses of an entry still in the queue; only these can be cancelled. */
val activeQueueStatuses = setOf("WAITING", "CALLED", "IN_SERVICE")

/** A barber can be chosen or changed only before the service starts. */
val assignableQueueStatuses = setOf("WAITING", "CALLED")

/** The status an entry moves to next, or null once it is completed or cancelled. */
fun nextQueueStatus(status: String): String? = when (status) {
    "WAITING" -> "CALLED"
    "CALLED" -> "IN_SERVICE"
    "IN_SERVICE" -> "COMPLETED"
    else -> null
}

/**
 * Unknown statuses are shown as sent.
 */
fun queueStatusLabel(status: String): String = when (status) {
    "WAITING" -> "در انتظار"
    "CALLED" -> "فراخوانی شده"
    "IN_SERVICE" -> "در حال خدمت"
    "COMPLETED" -> "پایان خدمت"
    "CANCELLED" -> "لغو شده"
    else -> status
}
