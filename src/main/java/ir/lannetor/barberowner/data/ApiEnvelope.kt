/*
 * Wraps an API response with an ok flag that defaults to false, optional data, an optional error
 * and metadata.
 */
package ir.lannetor.barberowner.data

internal data class ApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: ApiErrorBody? = null,
    val meta: ApiMeta = ApiMeta(),
)
