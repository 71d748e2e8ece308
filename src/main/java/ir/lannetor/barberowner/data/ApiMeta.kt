/*
 * Response metadata, holding only an optional request id.
 */
package ir.lannetor.barberowner.data

internal data class ApiMeta(
    val requestId: String? = null,
)
