/*
 * Describes one error detail, pairing an optional path with its message.
 */
package ir.lannetor.barberowner.data

internal data class ApiErrorDetail(
    val path: String? = null,
    val message: String? = null,
)
