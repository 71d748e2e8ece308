package ir.lannetor.barberowner.ui

/**
 * Visible only in this file; id and status may be omitted.
 */
private data class PendingQueueAction(
    val kind: String,
    val title: String,
    val description: String,
    val id: String? = null,
    val status: String? = null
)
