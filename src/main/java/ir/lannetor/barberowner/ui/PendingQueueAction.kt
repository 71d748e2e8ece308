package ir.lannetor.barberowner.ui

/**
 * A queue change that waits for the owner's confirmation; entryId and nextStatus may be omitted.
 */
internal data class PendingQueueAction(
    val type: String,
    val title: String,
    val message: String,
    val entryId: String? = null,
    val nextStatus: String? = null
)
