/*
 * Data holder pairing an operation string with an optional expiry text.
 */
package ir.lannetor.barberowner.data

data class PendingConfirmation(
    val operation: String = "",
    val expiresAt: String? = null,
)
