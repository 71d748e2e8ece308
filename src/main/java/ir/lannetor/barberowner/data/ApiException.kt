/*
 * Carries an API error code, the HTTP status and an optional request id, and passes the message to
 * IllegalStateException.
 */
package ir.lannetor.barberowner.data

internal class ApiException(
    val code: String,
    val httpStatus: Int,
    override val message: String,
    val requestId: String? = null,
) : IllegalStateException(message)
