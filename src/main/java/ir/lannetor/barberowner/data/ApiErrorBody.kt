/*
 * Error part of a response: an optional code, an optional message and per-path details, empty by
 * default.
 */
package ir.lannetor.barberowner.data

internal data class ApiErrorBody(
    val code: String? = null,
    val message: String? = null,
    val details: List<ApiErrorDetail> = emptyList(),
)
